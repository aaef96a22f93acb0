package ch.horizon.ui.base.theme;

/**
 * Base application component for the user-facing theme preference selector.
 */
public class ThemePreferenceSelectorBase extends ThemePreferenceSelector {

    /**
     * Creates a selector with the default segmented presentation.
     */
    public ThemePreferenceSelectorBase() {
    }

    /**
     * Creates a selector with the requested presentation.
     *
     * @param presentation selector presentation
     */
    public ThemePreferenceSelectorBase(Presentation presentation) {
        // Passes the presentation through unchanged; the parent constructor rejects null.
        super(presentation);
    }
}
