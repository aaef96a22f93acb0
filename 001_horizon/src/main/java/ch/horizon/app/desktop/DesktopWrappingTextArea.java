/*
 * Keeps a text area from widening its container to fit its longest line.
 */
package ch.horizon.app.desktop;

import java.awt.Dimension;

import javax.swing.JTextArea;

/**
 * A text area that wraps its words to the width the layout gives it, instead of asking for the
 * width of its longest line. Its height follows the wrapped lines at the current width.
 */
final class DesktopWrappingTextArea extends JTextArea {

    @Override
    public Dimension getPreferredSize() {
        // A preferred width of 1 leaves the width to the layout, while the height stays the one
        // the superclass computes.
        return new Dimension(1, super.getPreferredSize().height);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, super.getPreferredSize().height);
    }
}
