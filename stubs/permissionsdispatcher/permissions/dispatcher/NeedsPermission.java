// Stands for PermissionsDispatcher's @NeedsPermission, marking the method that needs the
// permissions. Annotation only: the app's permission helpers are hand-written, no processor runs.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NeedsPermission {
    String[] value();
}
