/*
 * Defers a lookup: each get() call asks the component to translate prefix plus key, so the result
 * uses the locale current at that moment.
 */
package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.Component;

final class ThemeTranslation {

    private final Component component;
    private final String prefix;
    private final String key;

    ThemeTranslation(Component component, String prefix, String key) {
        this.component = component;
        this.prefix = prefix;
        this.key = key;
    }

    String get() {
        return component.getTranslation(prefix + key);
    }
}
