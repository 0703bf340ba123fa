/*
 * Marks a type with one int that reflection can read at run time.
 */
package custom.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 布局
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface ContentView {
    // No default, so each use must supply it.
    int value();
}
