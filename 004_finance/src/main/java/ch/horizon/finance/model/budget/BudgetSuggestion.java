/*
 * Resolves a localized label for a suggestion from a resource bundle and checks whether a
 * user-entered name equals either the German or the English label.
 */
package ch.horizon.finance.model.budget;

import java.text.Normalizer;
import java.util.Locale;
import java.util.ResourceBundle;

public interface BudgetSuggestion {

    String bundleName();

    String translationKey();

    default String label(Locale locale) {
        // Only the language en yields English; a null locale or any other language falls back to
        // German.
        var resolved = locale != null && "en".equals(locale.getLanguage()) ? Locale.ENGLISH : Locale.GERMAN;
        return ResourceBundle.getBundle(bundleName(), resolved).getString(translationKey());
    }

    default boolean matches(String name) {
        return normalize(label(Locale.GERMAN)).equals(normalize(name))
                || normalize(label(Locale.ENGLISH)).equals(normalize(name));
    }

    /**
     * Null becomes an empty string; otherwise, for example, "  Rent \t Costs " becomes "rent
     * costs".
     */
    static String normalize(String value) {
        return value == null
                ? ""
                : Normalizer.normalize(value, Normalizer.Form.NFKC)
                .strip()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }
}
