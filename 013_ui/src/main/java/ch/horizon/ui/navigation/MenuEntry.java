/*
 * Annotates a view type, at runtime and for its subclasses, with its menu icon, title key, sort
 * order (100 if unset), feature keys, optional parent title key and target menu.
 */
package ch.horizon.ui.navigation;

import com.vaadin.flow.component.icon.VaadinIcon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface MenuEntry {

    VaadinIcon icon();
    String titleKey();
    int order() default 100;
    String featureKey() default "";
    String[] featureKeys() default {};
    String parentTitleKey() default "";
    MenuType type() default MenuType.MAIN;

}
