package ch.horizon.ui.base.tour;

/**
 * Lets a guided tour control a navigation drawer.
 */
public interface GuidedTourDrawerController {

    /**
     * Begins a tour-driven drawer presentation.
     */
    void beginGuidedTourDrawerPresentation();

    /**
     * Shows or hides the drawer controlled by the tour.
     */
    void setGuidedTourDrawerVisible(boolean target);

    /**
     * Ends a tour-driven drawer presentation.
     */
    void endGuidedTourDrawerPresentation();
}
