// Stands for PermissionsDispatcher's @RuntimePermissions, marking a class that asks for
// permissions. Annotation only: the app's permission helpers are hand-written, no processor runs.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
