// Stands for PermissionsDispatcher's @OnNeverAskAgain, marking the method run when they are denied
// for good. Annotation only: the app's permission helpers are hand-written, no processor runs.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnNeverAskAgain {
    String[] value();
}
