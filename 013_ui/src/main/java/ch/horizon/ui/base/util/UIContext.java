package ch.horizon.ui.base.util;

import ch.horizon.ui.base.theme.ThemeContext;
import ch.horizon.ui.base.theme.ThemePreference;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.signals.Signal;

import java.util.Locale;

/**
 * Provides access to UI-level state (locale, theme, privacy).
 *
 * <p>Use this class when you need UI-related settings from a component.
 * Theme methods delegate to ThemeContext; the others handle
 * the UI.getCurrent() lookup.
 */
public final class UIContext {

    private UIContext() {}

    /**
     * Returns whether privacy mode is enabled for the current UI.
     */
    public static boolean isPrivacyMode() {
        // Returns false without a current UI instead of throwing, unlike privacyModeSignal.
        var ui = UI.getCurrent();
        return ui != null && getPresentationState(ui).isPrivacyMode();
    }

    /**
     * Exposes a reactive view of the current UI privacy mode.
     */
    public static Signal<Boolean> privacyModeSignal() {
        // getCurrentOrThrow makes this fail when called with no current UI.
        return getPresentationState(currentUi()).privacyModeSignal();
    }

    /**
     * Returns the current locale from the UI or session, or the JVM default when neither is set.
     */
    public static Locale getLocale() {
        // Lookup order is UI, then session, then the JVM default, so this never returns null.
        var ui = UI.getCurrent();
        if (ui != null && ui.getLocale() != null) {
            return ui.getLocale();
        }
        var session = VaadinSession.getCurrent();
        if (session != null && session.getLocale() != null) {
            return session.getLocale();
        }
        return Locale.getDefault();
    }

    /**
     * Exposes a reactive view of the current session/UI locale.
     */
    public static Signal<Locale> localeSignal() {
        return currentUi().localeSignal();
    }

    /**
     * Sets the locale on the current session and UI.
     */
    public static void setLocale(Locale locale) {
        var ui = UI.getCurrent();
        if (ui == null || locale == null) {
            // A null locale or a missing UI leaves every locale unchanged.
            return;
        }

        // The session locale is set first. The UI is updated only when its locale differs,
        // avoiding a redundant locale change.
        if (ui.getSession() != null) {
            ui.getSession().setLocale(locale);
            if (!locale.equals(ui.getLocale())) {
                ui.setLocale(locale);
            }
            return;
        }

        // Without a session only the UI locale is changed.
        ui.setLocale(locale);
    }

    /**
     * Enables or disables privacy mode for the current UI.
     */
    public static void setPrivacyMode(boolean active) {
        var ui = UI.getCurrent();
        if (ui == null) {
            return;
        }

        getPresentationState(ui).setPrivacyMode(active);
        // The state signal and the "privacy-mode" theme on the UI root are updated together.
        // Changing one alone would put them out of sync.
        ui.getElement().getThemeList().set("privacy-mode", active);
    }

    /**
     * Returns the current session theme preference.
     */
    public static ThemePreference getThemePreference() {
        return ThemeContext.getThemePreference();
    }

    /**
     * Exposes a reactive view of the current session theme preference.
     */
    public static Signal<ThemePreference> themePreferenceSignal() {
        return ThemeContext.themePreferenceSignal();
    }

    /**
     * Bootstraps the session theme preference.
     */
    public static void bootstrapThemePreference() {
        ThemeContext.bootstrapThemePreference();
    }

    /**
     * Sets the session theme preference.
     */
    public static void setThemePreference(ThemePreference preference) {
        ThemeContext.setThemePreference(preference);
    }

    /**
     * Synchronizes the given theme preference.
     */
    public static void synchronizeThemePreference(ThemePreference preference) {
        ThemeContext.synchronizeThemePreference(preference);
    }

    /**
     * Toggles the privacy mode.
     */
    public static void togglePrivacyMode() {
        // Reads and then writes without any lock, so two concurrent toggles can cancel out.
        setPrivacyMode(!isPrivacyMode());
    }

    private static UI currentUi() {
        return UI.getCurrentOrThrow();
    }

    private static UiPresentationState getPresentationState(UI ui) {
        // Created lazily and stored on the UI keyed by class, so each UI has its own privacy mode,
        // starting at false.
        var state = ComponentUtil.getData(ui, UiPresentationState.class);
        if (state == null) {
            state = new UiPresentationState();
            ComponentUtil.setData(ui, UiPresentationState.class, state);
        }
        return state;
    }

}
