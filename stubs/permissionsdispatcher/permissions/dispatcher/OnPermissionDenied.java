// Stands for PermissionsDispatcher's @OnPermissionDenied, marking the method run when they are
// denied. Annotation only: the app's permission helpers are hand-written, no processor runs.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnPermissionDenied {
    String[] value();
}
