/*
 * Draws a Swing step marker: a bold, centred number painted over a filled circle. current(boolean)
 * switches between the active colour with white text and the inactive colour with normalText, then
 * repaints.
 */
package ch.horizon.app.desktop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/** Numbered step marker drawn on a filled circle. */
final class DesktopStepNumber extends JLabel {

    private final Color active;
    private final Color inactive;
    private final Color normalText;
    /**
     * Starts false, so the circle is inactive. The text keeps the label's default foreground
     * rather than normalText until current is first called.
     */
    private boolean current;

    DesktopStepNumber(int number, Color active, Color inactive, Color normalText) {
        super(Integer.toString(number), SwingConstants.CENTER);
        this.active = active;
        this.inactive = inactive;
        this.normalText = normalText;
        setFont(getFont().deriveFont(Font.BOLD, 18));
        // Preferred, minimum and maximum sizes are all 40 by 40, so layouts keep the circle at
        // that size.
        setPreferredSize(new Dimension(40, 40));
        setMinimumSize(new Dimension(40, 40));
        setMaximumSize(new Dimension(40, 40));
        // Non-opaque, so no background rectangle is painted around the circle.
        setOpaque(false);
    }

    void current(boolean value) {
        current = value;
        setForeground(value ? Color.WHITE : normalText);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // The copy keeps the antialiasing hint and fill colour from reaching super.paintComponent;
        // it is disposed in finally.
        Graphics2D canvas = (Graphics2D) graphics.create();
        try {
            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            canvas.setColor(current ? active : inactive);
            // The smaller side sets the diameter, centred in the other: a 60 by 40 label gets a
            // 40-wide circle starting at x 10.
            int diameter = Math.min(getWidth(), getHeight());
            canvas.fillOval((getWidth() - diameter) / 2, (getHeight() - diameter) / 2,
                    diameter, diameter);
        } finally {
            canvas.dispose();
        }
        // The text is painted after the circle, so it sits on top.
        super.paintComponent(graphics);
    }
}
