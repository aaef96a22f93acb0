package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.ColorScheme;

import java.util.Objects;

/**
 * Applies the current theme preference to the Vaadin page and persists it.
 */
public final class ThemePreferenceApplier {

    public static final String STORAGE_KEY = "horizon.theme.preference";
    public static final String JARVIS_THEME_NAME = "jarvis";
    /**
     * All reads and writes go through this single store, which also supplies the early script.
     */
    private static final ThemePreferenceStore PREFERENCE_STORE =
            LocalStorageThemePreferenceStore.INSTANCE;

    private ThemePreferenceApplier() {
    }

    public static String earlyInitializationScript() {
        return PREFERENCE_STORE.earlyInitializationScript();
    }

    /**
     * Applies the fallback immediately and then asynchronously restores any persisted
     * choice for the current UI.
     */
    public static void bootstrap(UI ui, ThemePreference fallbackPreference) {
        // The loaded preference only restyles the page. It is neither written back nor recorded in
        // ThemeContext state.
        bootstrap(ui, fallbackPreference, preference -> applyTheme(ui, preference));
    }

    /**
     * Applies the fallback immediately, reads the persisted choice, and hands the loaded
     * preference to the caller.
     */
    public static void bootstrap(
            UI ui,
            ThemePreference fallbackPreference,
            ThemePreferenceStore.Callback loadedPreferenceCallback
    ) {
        Objects.requireNonNull(ui, "ui must not be null");
        Objects.requireNonNull(loadedPreferenceCallback, "loadedPreferenceCallback must not be null");
        ThemePreference fallback = effective(fallbackPreference);
        // The fallback is applied before the asynchronous read so the page has a defined scheme in
        // the meantime. The callback also receives the fallback when nothing is stored.
        applyTheme(ui, fallback);
        PREFERENCE_STORE.read(ui, fallback, loadedPreferenceCallback);
    }

    /**
     * Applies the requested preference immediately and persists it.
     */
    public static void applyPreference(UI ui, ThemePreference preference) {
        Objects.requireNonNull(ui, "ui must not be null");
        ThemePreference effectivePreference = effective(preference);

        applyTheme(ui, effectivePreference);
        // Persisting is what distinguishes this method from applyLoadedPreference.
        PREFERENCE_STORE.store(ui, effectivePreference);
    }

    /**
     * Applies a preference that was already loaded from the current preference store.
     */
    public static void applyLoadedPreference(UI ui, ThemePreference preference) {
        Objects.requireNonNull(ui, "ui must not be null");

        // Not stored again, because the value already came from storage.
        applyTheme(ui, effective(preference));
    }

    static ColorScheme.Value colorSchemeFor(ThemePreference preference) {
        // JARVIS shares the dark color scheme. Its own look comes from the jarvis theme name set
        // in applyTheme, and null maps to SYSTEM.
        return switch (effective(preference)) {
            case LIGHT -> ColorScheme.Value.LIGHT;
            case DARK, JARVIS -> ColorScheme.Value.DARK;
            case SYSTEM -> ColorScheme.Value.SYSTEM;
        };
    }

    private static void applyTheme(UI ui, ThemePreference preference) {
        ui.getPage().setColorScheme(colorSchemeFor(preference));
        // The jarvis theme name is set only for JARVIS and removed for every other preference, so
        // switching away clears it.
        ui.getElement().getThemeList().set(JARVIS_THEME_NAME, preference == ThemePreference.JARVIS);
    }

    private static ThemePreference effective(ThemePreference preference) {
        return preference == null ? ThemePreference.SYSTEM : preference;
    }
}
