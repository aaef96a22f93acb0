package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.UI;

import java.io.Serializable;

/**
 * Storage backend for explicit light, dark or Jarvis preferences.
 */
public interface ThemePreferenceStore {

    /**
     * Returns the browser storage key used by this store.
     *
     * @return storage key
     */
    String storageKey();

    /**
     * Persists the selected preference.
     *
     * @param ui active Vaadin UI
     * @param preference preference to persist
     */
    void store(UI ui, ThemePreference preference);

    /**
     * Reads a persisted preference asynchronously.
     *
     * @param ui active Vaadin UI
     * @param fallback fallback preference to use when storage has no valid value
     * @param callback callback receiving the effective preference
     */
    void read(UI ui, ThemePreference fallback, Callback callback);

    /**
     * Returns a script that can initialize the surrounding layout before hydration.
     *
     * @return early initialization script
     */
    String earlyInitializationScript();

    /**
     * Callback receiving a restored theme preference.
     */
    @FunctionalInterface
    interface Callback extends Serializable {

        /**
         * Accepts the effective theme preference.
         *
         * @param preference restored or fallback preference
         */
        void accept(ThemePreference preference);
    }
}
