/*
 * Keeps the theme preference and a hydrated flag as local value signals and hands them out
 * read-only, so only this class's methods change them. Setting null stores SYSTEM, and reads fall
 * back to SYSTEM. beginHydration returns true only on its first call, and completeHydration sets
 * the flag.
 */
package ch.horizon.ui.base.theme;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;

final class ThemePreferenceState implements Serializable {

    private final ValueSignal<ThemePreference> themePreference = new ValueSignal<>(ThemePreference.SYSTEM);
    private final ValueSignal<Boolean> hydrated = new ValueSignal<>(false);
    private boolean hydrationStarted;

    ThemePreference getThemePreference() {
        // peek reads without registering a signal dependency.
        ThemePreference preference = themePreference.peek();
        return preference == null ? ThemePreference.SYSTEM : preference;
    }

    Signal<ThemePreference> themePreferenceSignal() {
        return themePreference.asReadonly();
    }

    Signal<Boolean> hydratedSignal() {
        return hydrated.asReadonly();
    }

    boolean beginHydration() {
        if (hydrationStarted) {
            return false;
        }
        hydrationStarted = true;
        return true;
    }

    void completeHydration() {
        hydrated.set(true);
    }

    void setThemePreference(ThemePreference preference) {
        themePreference.set(preference == null ? ThemePreference.SYSTEM : preference);
    }
}
