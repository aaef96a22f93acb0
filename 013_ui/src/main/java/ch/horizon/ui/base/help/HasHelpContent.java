/*
 * Lets a component supply help content, an optional title and whether a header help button
 * appears.
 */
package ch.horizon.ui.base.help;

import com.vaadin.flow.component.Component;

public interface HasHelpContent {
    default boolean showHeaderHelpButton() {
        return true;
    }

    default String getHelpTitle() {
        return null;
    }

    Component getHelpContent();
}
