/*
 * Maps each theme choice to and from a lowercase string. fromStorageValue strips the value and
 * compares ignoring case, so " Dark " reads as DARK and anything that does not match reads as
 * SYSTEM.
 */
package ch.horizon.ui.base.theme;

import java.util.Arrays;
import java.util.Locale;

/**
 * The theme a user picks: follow the system, light, dark or the Jarvis theme.
 * <p>
 * The storage value is the lowercase name; it is kept in the browser's local storage and builds
 * translation keys and CSS class names.
 */
public enum ThemePreference {
    SYSTEM,
    LIGHT,
    DARK,
    JARVIS;

    public String storageValue() {
        // Locale.ROOT keeps the lowercase form the same under every default locale, so keys and
        // class names do not shift with the user's language.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Unknown values fall back to {@link #SYSTEM}.
     */
    public static ThemePreference fromStorageValue(String value) {
        return Arrays.stream(values())
                .filter(preference -> preference.storageValue().equalsIgnoreCase(value.strip()))
                .findFirst()
                .orElse(SYSTEM);
    }
}
