package ch.horizon.ui.util;

import com.vaadin.flow.component.Component;

import java.util.Locale;

public interface I18nSupport {
    String getI18nPrefix();

    default I18nBuilder i18n() {
        // Implementors must be Components, otherwise this cast throws ClassCastException.
        return new I18nBuilder((Component) this, getI18nPrefix());
    }

    default I18nBuilder i18n(String key) {
        // Every call creates a fresh builder, so settings are never shared between calls.
        return i18n().key(key);
    }

    /**
     * Safely translates a key, returning the key itself if the translation is missing.
     *
     * @param key    the translation key
     * @param params parameters
     * @return translated string, the key if missing, or empty if the key is empty
     */
    default String getSafeTranslation(String key, Object... params) {
        return ComponentTranslator.getSafeTranslation((Component) this, key, params);
    }

    default String getSafeTranslation(Locale locale, String key, Object... params) {
        return ComponentTranslator.getSafeTranslation((Component) this, locale, key, params);
    }
}
