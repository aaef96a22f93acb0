/*
 * Draws the language combo box with a custom arrow button and a flat value area in two fixed
 * colours.
 */
package ch.horizon.app.desktop;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/** Flat combo box look for the language selector: a plain background and a small chevron. */
final class DesktopLanguageSelectorUi extends BasicComboBoxUI {

    private final Color background;
    private final Color arrow;

    DesktopLanguageSelectorUi(Color background, Color arrow) {
        this.background = background;
        this.arrow = arrow;
    }

    @Override
    protected JButton createArrowButton() {
        // Called by BasicComboBoxUI when it installs the combo box.
        return new DesktopLanguageArrow(background, arrow);
    }

    @Override
    public void paintCurrentValueBackground(Graphics graphics, Rectangle bounds, boolean hasFocus) {
        // Ignores hasFocus, so the value area is never painted in a focus colour.
        graphics.setColor(background);
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
