/*
 * Marks a field with one int that reflection can read at run time.
 */
package custom.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入view
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface ViewInject {
    // No default, so each use must supply it.
    int value();
}
