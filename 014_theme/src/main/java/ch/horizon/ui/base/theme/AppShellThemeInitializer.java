/*
 * Prepends the theme-preference script from ThemePreferenceApplier to the app shell as inline
 * JavaScript, so it runs ahead of the page's other content. configure rejects null settings with a
 * NullPointerException.
 */
package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.page.Inline;
import com.vaadin.flow.server.AppShellSettings;

import java.util.Objects;

/**
 * Registers Horizon's early theme-preference initialization before the first UI render.
 */
public final class AppShellThemeInitializer {

    private AppShellThemeInitializer() {
    }

    public static void configure(AppShellSettings settings) {
        Objects.requireNonNull(settings, "settings must not be null");
        settings.addInlineWithContents(
                Inline.Position.PREPEND,
                ThemePreferenceApplier.earlyInitializationScript(),
                Inline.Wrapping.JAVASCRIPT
        );
    }
}
