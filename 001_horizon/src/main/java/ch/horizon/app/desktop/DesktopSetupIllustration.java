/*
 * Paints one of three 40×40 line icons for the setup steps: a rounded background in the surface
 * colour, then a drawing in the ink colour chosen by step 1, 2 or 3. The drawings are a screen
 * with a bar chart, a document with an arrow, and a window with a person. Painting uses a copy of
 * the Graphics object, so the caller's transform, stroke and rendering hints stay unchanged.
 */
package ch.horizon.app.desktop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Vector-drawn icons for the three setup steps.
 */
final class DesktopSetupIllustration implements Icon {

    /**
     * One-based step number; the constructor accepts any value, but anything outside 1 to 3 makes
     * paintIcon throw.
     */
    private final int step;
    private final Color ink;
    private final Color surface;

    DesktopSetupIllustration(int step, Color ink, Color surface) {
        this.step = step;
        this.ink = ink;
        this.surface = surface;
    }

    @Override
    public int getIconWidth() {
        return 40;
    }

    @Override
    public int getIconHeight() {
        return 40;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // create() returns an independent copy whose translate and stroke do not leak to the
        // caller; the finally block disposes of it even when the default branch throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // Shifts the origin so every coordinate below is relative to the icon's top-left
            // corner.
            g.translate(x, y);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(surface);
            // The background spans 1 to 39 inside the 40-pixel box, leaving a one-pixel margin
            // with 12-pixel corner arcs.
            g.fillRoundRect(1, 1, 38, 38, 12, 12);
            g.setColor(ink);
            switch (step) {
                case 1 -> {
                    // Screen on a stand showing a bar chart.
                    g.drawRoundRect(6, 7, 28, 21, 3, 3);
                    g.drawLine(20, 28, 20, 33);
                    g.drawLine(13, 33, 27, 33);
                    // The four bars share the baseline y = 22 and rise to 18, 14, 11 and 16,
                    // giving heights 4, 8, 11 and 6.
                    g.drawLine(11, 22, 11, 18);
                    g.drawLine(17, 22, 17, 14);
                    g.drawLine(23, 22, 23, 11);
                    g.drawLine(29, 22, 29, 16);
                }
                case 2 -> {
                    // Document with a heading line, a grid of dots and an arrow.
                    g.drawRoundRect(8, 5, 23, 29, 3, 3);
                    g.drawLine(13, 12, 25, 12);
                    for (int row = 0; row < 2; row++) {
                        for (int column = 0; column < 4; column++) {
                            // Two rows of four 2-pixel dots at x = 12, 16, 20, 24 and y = 19, 25.
                            g.fillOval(12 + column * 4, 19 + row * 6, 2, 2);
                        }
                    }
                    // The arrow runs right along y = 30, then up to (35, 24); the stroke from (32,
                    // 27) forms its head.
                    g.drawLine(28, 30, 35, 30);
                    g.drawLine(35, 30, 35, 24);
                    g.drawLine(32, 27, 35, 24);
                }
                case 3 -> {
                    // Window frame with a person symbol.
                    g.drawRoundRect(5, 7, 30, 26, 4, 4);
                    g.drawOval(16, 11, 8, 8);
                    // Upper half of an ellipse (0 to 180 degrees) drawn below the head circle
                    // forms the shoulders.
                    g.drawArc(11, 21, 18, 16, 0, 180);
                    g.drawLine(15, 29, 25, 29);
                }
                // An unknown step fails while painting, not at construction.
                default -> throw new IllegalStateException("Unbekannter Einrichtungsschritt.");
            }
        } finally {
            g.dispose();
        }
    }
}
