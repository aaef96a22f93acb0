package ch.horizon.ui.util;

import ch.horizon.ui.base.util.UIContext;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;

import java.io.Serializable;
import java.util.Locale;

/**
 * Builder for per-component i18n resolution.
 */
public class I18nBuilder {
    private final Component component;
    private String prefix;
    private String key;
    private String literal;
    private Object[] params = {};

    public I18nBuilder(Component component, String defaultPrefix) {
        this.component = component;
        this.prefix = defaultPrefix;
    }

    /** Set translation key, resolved after the prefix; clears any literal. */
    public I18nBuilder key(String key) {
        this.key = key;
        this.literal = null;
        return this;
    }

    /** Replace the translation key prefix. */
    public I18nBuilder prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    /** Provide a literal string; '#' keys and #{...} parts in it are still resolved. Clears any key. */
    public I18nBuilder literal(String literal) {
        this.literal = literal;
        this.key = null;
        return this;
    }

    /** Provide parameters for translation templates */
    public I18nBuilder params(Object... params) {
        this.params = params;
        return this;
    }

    /**
     * Returns the translated value.
     */
    @Override
    public String toString() {
        return get();
    }

    public String get() {
        // A literal takes precedence. The key and literal setters clear each other, so only one is
        // normally set.
        if (literal != null) {
            return ComponentTranslator.translateKey(component, prefix, literal, params);
        }
        var value = key;
        if (value == null) {
            return "";
        }
        // The key is forced into whole-key form, so "name" and "#name" resolve the same.
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        return ComponentTranslator.translateKey(component, prefix, value, params);
    }

    /** Initialize text and bind it to the current locale. */
    public void bindText(HasText target) {
        // setText shows the value at once; the binding then keeps it current after locale changes.
        target.setText(get());
        target.bindText(localizedValue());
    }

    /** Initialize property and bind it to the current locale. */
    public void bindProperty(Component target, String property) {
        target.getElement().setProperty(property, get());
        target.getElement().bindProperty(property, localizedValue(), null);
    }

    /** Re-render this snapshot when the current locale changes. */
    private Signal<String> localizedValue() {
        // The signal uses a copy, so later key, prefix or params calls on this builder do not
        // change text already bound. The params array is cloned, but not its elements.
        var snapshot = new I18nBuilder(component, prefix);
        snapshot.key = key;
        snapshot.literal = literal;
        snapshot.params = params == null ? null : params.clone();
        var locale = UIContext.localeSignal();
        // The intersection cast makes the lambda Serializable so it can be serialized with the
        // component's state.
        return Signal.computed((SignalComputation<String> & Serializable) () -> {
            // Reading the locale signal only registers a dependency so the value is recomputed on
            // a locale change; its value is not used.
            locale.get();
            return snapshot.get();
        });
    }

    /** Get the full key as '#' + prefix + key. */
    public String buildKey() {
        // Example: prefix "a." and key "#b" give "#a.b"; a null prefix counts as empty.
        if (key == null) {
            return "";
        }
        String cleanKey = key.startsWith("#") ? key.substring(1) : key;
        return "#" + (prefix != null ? prefix : "") + cleanKey;
    }
}
