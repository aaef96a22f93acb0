/*
 * A subclass of ThemePreferenceSelectorBase whose two constructors pass through to it, one with a
 * chosen presentation.
 */
package ch.horizon.shell.layout;

import ch.horizon.ui.base.theme.ThemePreferenceSelectorBase;

/** The application-owned variant of the shared theme selector. */
public final class ThemePreferenceSelector extends ThemePreferenceSelectorBase {

    public ThemePreferenceSelector() {
        super();
    }

    public ThemePreferenceSelector(
            ch.horizon.ui.base.theme.ThemePreferenceSelector.Presentation presentation) {
        super(presentation);
    }
}
