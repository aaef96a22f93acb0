/*
 * Unfocusable, borderless Swing button that paints a small downward chevron in place of text, with
 * "Sprache / Language" as its accessible name.
 */
package ch.horizon.app.desktop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

final class DesktopLanguageArrow extends JButton {
    DesktopLanguageArrow(Color background, Color foreground) {
        setBackground(background);
        setForeground(foreground);
        setFocusable(false);
        setBorderPainted(false);
        setPreferredSize(new Dimension(24, 32));
        getAccessibleContext().setAccessibleName("Sprache / Language");
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Paints on a copy of the graphics, so the stroke and antialiasing settings do not leak
        // into other painting; the copy is disposed in finally.
        Graphics2D canvas = (Graphics2D) graphics.create();
        try {
            canvas.setColor(getBackground());
            canvas.fillRect(0, 0, getWidth(), getHeight());
            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            canvas.setColor(getForeground());
            canvas.setStroke(new BasicStroke(1.5f));
            // The chevron is centred: at 24 by 32, x=12 and y=16, giving lines from (8,14) to
            // (12,18) and on to (16,14).
            int x = getWidth() / 2;
            int y = getHeight() / 2;
            canvas.drawLine(x - 4, y - 2, x, y + 2);
            canvas.drawLine(x, y + 2, x + 4, y - 2);
        } finally {
            canvas.dispose();
        }
    }
}
