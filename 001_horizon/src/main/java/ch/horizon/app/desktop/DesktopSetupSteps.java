/*
 * Lays out three setup steps side by side in Swing, each a numbered mark and its illustration
 * above a caption. The constructor only picks dark or light colours and leaves captions blank.
 * translate fills captions and accessible names from DesktopText and marks the current step. It
 * must run again whenever the language or the current step changes.
 */
package ch.horizon.app.desktop;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class DesktopSetupSteps extends JPanel {

    /**
     * numbers and labels are parallel: index i belongs to step i + 1.
     */
    private final DesktopStepNumber[] numbers = new DesktopStepNumber[3];
    private final JLabel[] labels = new JLabel[3];

    DesktopSetupSteps(boolean dark) {
        super(new GridLayout(1, 3, 16, 0));
        for (int i = 0; i < numbers.length; i++) {
            JPanel item = new JPanel();
            item.setLayout(new BoxLayout(item, BoxLayout.Y_AXIS));
            numbers[i] = new DesktopStepNumber(i + 1,
                    new Color(0x2F7A57),
                    dark ? new Color(0x1F3A2C) : new Color(0xDFF3EA),
                    dark ? new Color(0xA8E3C1) : new Color(0x1F5A43));
            numbers[i].setAlignmentX(CENTER_ALIGNMENT);
            // A single space gives the label a text height before translate sets the real caption.
            labels[i] = new JLabel(" ");
            labels[i].setFont(labels[i].getFont().deriveFont(Font.PLAIN, 13f));
            labels[i].setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
            labels[i].setAlignmentX(CENTER_ALIGNMENT);
            JPanel markRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
            markRow.setOpaque(false);
            markRow.add(numbers[i]);
            JLabel illustration = new JLabel(new DesktopSetupIllustration(i + 1,
                    dark ? new Color(0xA8E3C1) : new Color(0x2F7A57),
                    dark ? new Color(0x1F3A2C) : new Color(0xDFF3EA)));
            illustration.setFocusable(false);
            markRow.add(illustration);
            item.add(markRow);
            item.add(labels[i]);
            add(item);
        }
    }

    void translate(DesktopText text, int currentStep) {
        for (int i = 0; i < labels.length; i++) {
            labels[i].setText(text.get("step" + (i + 1)));
            // Only the step equal to currentStep is marked; a value outside 1 to 3 leaves all
            // three unmarked.
            numbers[i].current(currentStep == i + 1);
            numbers[i].getAccessibleContext().setAccessibleName(
                    text.get("stepAccessible", i + 1, labels[i].getText()));
        }
        // revalidate because new captions can change label sizes; repaint redraws the current-step
        // marking.
        revalidate();
        repaint();
    }
}
