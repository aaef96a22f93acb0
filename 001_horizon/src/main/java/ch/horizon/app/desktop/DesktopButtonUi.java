/*
 * Paints Swing buttons as rounded rectangles with an accent outline, a hover color on rollover or
 * press, and a focus ring. After that it lets BasicButtonUI draw the icon and label through the
 * overridden paintText. Each instance holds only its colors and a primary flag. The flag decides
 * whether the idle background is the button's own or its parent's, and whether hover text uses
 * hoverText.
 */
package ch.horizon.app.desktop;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

final class DesktopButtonUi extends BasicButtonUI {
  private final Color accent;
  private final Color hover;
  private final Color hoverText;
  private final boolean primary;

  DesktopButtonUi(Color accent, Color hover, Color hoverText, boolean primary) {
    this.accent = accent;
    this.hover = hover;
    this.hoverText = hoverText;
    this.primary = primary;
  }

  @Override
  public void paint(Graphics graphics, JComponent component) {
    AbstractButton button = (AbstractButton) component;
    // Works on a copy of the graphics so the antialiasing hint, alpha composite and stroke set
    // below don't leak into other painting; the finally block disposes the copy.
    Graphics2D canvas = (Graphics2D) graphics.create();
    try {
      canvas.setRenderingHint(
          RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      boolean highlighted =
          button.isEnabled() && (button.getModel().isRollover() || button.getModel().isPressed());
      Color background =
          highlighted
              ? hover
              : primary ? button.getBackground() : component.getParent().getBackground();
      canvas.setColor(background);
      // The fill is one pixel narrower than the outline width passed below, so both cover the same
      // pixels: for a 100-pixel-wide button the fill spans x 1 to 98, and the outline drawn with
      // width 97 also spans x 1 to 98.
      canvas.fillRoundRect(
          1, 1, component.getWidth() - 2, component.getHeight() - 2, 8, 8);
      if (!button.isEnabled()) {
        // This is set after the fill, so a disabled button keeps a solid background while its
        // outline, focus ring and label are drawn at 45 percent opacity.
        canvas.setComposite(AlphaComposite.SrcOver.derive(0.45F));
      }
      canvas.setColor(accent);
      canvas.drawRoundRect(
          1, 1, component.getWidth() - 3, component.getHeight() - 3, 8, 8);
      if (button.isFocusOwner()) {
        canvas.setStroke(new BasicStroke(2F));
        canvas.drawRoundRect(
            4, 4, component.getWidth() - 9, component.getHeight() - 9, 5, 5);
      }
      super.paint(canvas, component);
    } finally {
      canvas.dispose();
    }
  }

  @Override
  protected void paintText(
      Graphics graphics, AbstractButton button, Rectangle rectangle, String value) {
    boolean highlighted =
        button.getModel().isRollover() || button.getModel().isPressed();
    // The hover text color applies only to primary buttons; other buttons keep their foreground
    // while hovered or pressed.
    graphics.setColor(highlighted && primary ? hoverText : button.getForeground());
    // The baseline is the top of the text rectangle plus the font ascent, and the mnemonic
    // character is underlined.
    BasicGraphicsUtils.drawStringUnderlineCharAt(
        graphics,
        value,
        button.getDisplayedMnemonicIndex(),
        rectangle.x,
        rectangle.y + graphics.getFontMetrics().getAscent());
  }

  /**
   * Left empty so the basic pressed fill doesn't paint over the hover background drawn in paint.
   */
  @Override
  protected void paintButtonPressed(Graphics graphics, AbstractButton button) {}
}
