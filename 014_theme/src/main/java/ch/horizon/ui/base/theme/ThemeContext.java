/*
 * Keeps one ThemePreferenceState per Vaadin UI, attached lazily through ComponentUtil, and routes
 * preference changes from UI code to ThemePreferenceApplier. Bootstrapping applies the in-memory
 * preference, reads the stored one, then synchronizes it and marks hydration complete.
 * setThemePreference applies and persists a value. Synchronization only applies a value, because
 * it came from storage. Methods without a UI parameter act on UI.getCurrent() and do nothing when
 * there is none, while the signal accessors throw instead.
 */
package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.signals.Signal;

/**
 * Minimal Horizon-specific theme context/state surface exposed to UI code.
 *
 * <p>Theme preference state remains UI-scoped and page-local. Vaadin color scheme and variant
 * application remain internal responsibilities in {@link ThemePreferenceApplier}.
 */
public final class ThemeContext {

    private ThemeContext() {
    }

    public static ThemePreference getThemePreference() {
        UI ui = UI.getCurrent();
        // With no current UI there is no state to consult, so SYSTEM is reported.
        return ui == null ? ThemePreference.SYSTEM : getState(ui).getThemePreference();
    }

    public static Signal<ThemePreference> themePreferenceSignal() {
        return getState(UI.getCurrentOrThrow()).themePreferenceSignal();
    }

    public static Signal<Boolean> themePreferenceHydratedSignal() {
        return getState(UI.getCurrentOrThrow()).hydratedSignal();
    }

    public static void bootstrapThemePreference() {
        UI ui = UI.getCurrent();
        if (ui == null) {
            return;
        }

        ThemePreferenceState state = getState(ui);
        // A false result from beginHydration ends the call without touching storage.
        if (!state.beginHydration()) {
            return;
        }

        // The in-memory preference is applied at once and also serves as the value delivered when
        // storage holds nothing.
        ThemePreference fallbackPreference = state.getThemePreference();
        // The callback runs later, once the browser answers. It therefore captures ui and state
        // instead of relying on UI.getCurrent().
        ThemePreferenceApplier.bootstrap(ui, fallbackPreference, preference -> {
            synchronizeThemePreference(ui, preference);
            // Hydration is marked complete only after the loaded value is stored in state and
            // applied.
            state.completeHydration();
        });
    }

    public static void setThemePreference(ThemePreference preference) {
        UI ui = UI.getCurrent();
        if (ui == null) {
            return;
        }

        ThemePreference effectivePreference = effective(preference);
        getState(ui).setThemePreference(effectivePreference);
        ThemePreferenceApplier.applyPreference(ui, effectivePreference);
    }

    public static void synchronizeThemePreference(ThemePreference preference) {
        UI ui = UI.getCurrent();
        if (ui != null) {
            synchronizeThemePreference(ui, preference);
        }
    }

    private static void synchronizeThemePreference(UI ui, ThemePreference preference) {
        ThemePreference effectivePreference = effective(preference);
        getState(ui).setThemePreference(effectivePreference);
        // Unlike setThemePreference, nothing is written back to storage.
        ThemePreferenceApplier.applyLoadedPreference(ui, effectivePreference);
    }

    private static ThemePreference effective(ThemePreference preference) {
        return preference == null ? ThemePreference.SYSTEM : preference;
    }

    /**
     * Creates the state on first access and stores it on the UI keyed by its class, so later calls
     * for the same UI share one object.
     */
    private static ThemePreferenceState getState(UI ui) {
        ThemePreferenceState state = ComponentUtil.getData(ui, ThemePreferenceState.class);
        if (state == null) {
            state = new ThemePreferenceState();
            ComponentUtil.setData(ui, ThemePreferenceState.class, state);
        }

        return state;
    }
}
