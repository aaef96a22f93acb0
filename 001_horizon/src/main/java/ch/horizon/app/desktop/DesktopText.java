/*
 * Formats launcher messages from the i18n.messages-finflow bundle under keys prefixed with
 * finavita.desktop.launcher. The locale is narrowed to German for any German-language locale and
 * to English for everything else.
 */
package ch.horizon.app.desktop;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Looks up localized launcher messages in German or English. */
final class DesktopText {
    /**
     * Volatile, so a locale set on one thread is seen by get on others.
     */
    private volatile Locale locale;

    DesktopText(Locale locale) {
        setLocale(locale);
    }

    void setLocale(Locale value) {
        locale = "de".equals(value.getLanguage()) ? Locale.GERMAN : Locale.ENGLISH;
    }

    Locale locale() {
        return locale;
    }

    String get(String key, Object... arguments) {
        var pattern = ResourceBundle.getBundle("i18n.messages-finflow", locale)
                .getString("finavita.desktop.launcher." + key);
        return new MessageFormat(pattern, locale).format(arguments);
    }
}
