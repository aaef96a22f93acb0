/*
 * Implemented by views that take a button to wire up as their guided tour launcher.
 */
package ch.horizon.ui.base.tour;

import com.vaadin.flow.component.button.Button;

public interface HasGuidedTour {

    void attachGuidedTourLauncher(Button launcher);
}
