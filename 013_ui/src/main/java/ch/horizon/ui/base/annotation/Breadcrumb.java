package ch.horizon.ui.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Macht eine {@code @Route}-View zum Breadcrumb-Item.
 *
 * <p>{@link #value()} ist der i18n-Key des Labels.</p>
 *
 * <p>{@link #parentKeys()} deklariert die strukturellen Eltern dieser Seite.</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Breadcrumb {
    String value();

    /**
     * Empty by default, so a page declares no structural parents unless keys are listed here.
     */
    String[] parentKeys() default {};
}
