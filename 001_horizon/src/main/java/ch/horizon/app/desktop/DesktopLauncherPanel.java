/*
 * Builds the vertically stacked launcher window: logo and language selector, setup steps, status
 * text, a primary action, maintenance buttons, stop and quit, and a diagnostics area that a toggle
 * shows or hides. Callers push state through state() and busy(). Each of those stores its values,
 * and state() then calls translate(), which redraws every text, heading and visibility from the
 * stored fields and the current locale of the shared DesktopText. Button clicks never run their
 * action directly; they pass it to the submit consumer given to the constructor. The Scrollable
 * methods make the panel follow the viewport width and scroll vertically once the content is
 * taller than the viewport.
 */
package ch.horizon.app.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.Scrollable;

final class DesktopLauncherPanel extends JPanel implements Scrollable {

    private final DesktopText text;
    private final JTextArea heading = copy();
    private final JTextArea status = copy();
    private final JLabel onlineTitle = new JLabel();
    private final JTextArea onlineCopy = copy();
    private final DesktopSetupSteps steps;
    /**
     * Once true, this flag stays on while the status moves to "starting", so the setup view does
     * not vanish halfway through the setup.
     */
    private boolean setupJourney;
    private final JLabel maintenanceTitle = new JLabel();
    private final JTextArea maintenanceCopy = copy();
    private final JTextArea browserHint = copy();
    private final JTextArea diagnostics = copy();
    private final JToggleButton information = new JToggleButton();
    private final JLabel internal = new JLabel();
    private final JButton primary;
    private final JButton stop;
    /**
     * Maps each action button to its text key so translate() can relabel them all and busy() can
     * enable or disable them all. Insertion order is kept.
     */
    private final Map<JButton, String> labels = new LinkedHashMap<>();
    private final boolean dark;
    private boolean running;
    private boolean fresh;
    private boolean busy;
    /**
     * The status key and its arguments are stored so translate() can render the status again after
     * a locale change.
     */
    private String statusKey = "stopped";
    private Object[] statusArguments = new Object[0];

    DesktopLauncherPanel(DesktopText text, Consumer<Runnable> submit, Runnable start, Runnable stopAction,
            Runnable backup, Runnable restore, Runnable quit, Runnable localeChanged) {
        this.text = text;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(24, 28, 24, 28));

        JLabel logo = new JLabel();
        var background = javax.swing.UIManager.getColor("Panel.background");
        // Treats the look and feel as dark when the red, green and blue channels add up to less
        // than 384, an average below 128. For example, (40, 40, 40) sums to 120, so it counts as
        // dark. A missing background counts as light.
        dark = background != null && background.getRed() + background.getGreen() + background.getBlue() < 384;
        var logoUrl = DesktopLauncherPanel.class
                .getResource("/META-INF/resources/images/logo_finavita" + (dark ? "_dark" : "") + ".png");
        // If the logo resource is missing, the label stays empty instead of failing.
        if (logoUrl != null) {
            var image = new ImageIcon(logoUrl).getImage().getScaledInstance(176, 60, java.awt.Image.SCALE_SMOOTH);
            logo.setIcon(new ImageIcon(image));
        }
        logo.getAccessibleContext().setAccessibleName("Finavita");
        JComboBox<String> language = new JComboBox<>(new String[] { "Deutsch", "English" });
        var selectorBackground = background == null ? new Color(0xF7F8F4) : background;
        var foreground = dark ? new Color(0xEDF6EF) : new Color(0x1D2B36);
        var accent = dark ? new Color(0x55B87E) : new Color(0x2F7A57);
        var border = dark ? new Color(0x425148) : new Color(0xC9D0CB);
        var arrow = dark ? new Color(0xA9BAAD) : new Color(0x667684);
        language.setUI(new DesktopLanguageSelectorUi(selectorBackground, arrow));
        language.setBackground(selectorBackground);
        language.setForeground(foreground);
        language.setBorder(BorderFactory.createLineBorder(border, 1, true));
        // On focus the border becomes a 2-pixel accent line, and it goes back to the 1-pixel
        // border when focus leaves.
        language.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                language.setBorder(BorderFactory.createLineBorder(accent, 2, true));
            }

            @Override
            public void focusLost(FocusEvent event) {
                language.setBorder(BorderFactory.createLineBorder(border, 1, true));
            }
        });
        language.setRenderer((list, value, row, selected, focus) -> {
            var label = new JLabel(value);
            label.setOpaque(true);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 13f));
            label.setForeground(foreground);
            label.setBackground(selected ? (dark ? new Color(0x2C3831) : new Color(0xE3E8E3)) : selectorBackground);
            label.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            return label;
        });
        language.setFont(language.getFont().deriveFont(Font.PLAIN, 13f));
        language.setPreferredSize(new Dimension(120, 32));
        // Index 0 means German and any other locale maps to English. This must match the item
        // order in the array and the mapping in the listener below. The selection is set before
        // the listener is added, so it does not trigger a locale change.
        language.setSelectedIndex("de".equals(text.locale().getLanguage()) ? 0 : 1);
        language.getAccessibleContext().setAccessibleName(text.get("language"));
        // After switching the locale it relabels the whole panel and then notifies the owner
        // through localeChanged.
        language.addActionListener(event -> {
            text.setLocale(language.getSelectedIndex() == 0 ? Locale.GERMAN : Locale.ENGLISH);
            language.getAccessibleContext().setAccessibleName(text.get("language"));
            translate();
            localeChanged.run();
        });
        JPanel brand = new JPanel(new BorderLayout(16, 0));
        brand.add(logo, BorderLayout.WEST);
        JPanel languageContainer = new JPanel(new GridBagLayout());
        languageContainer.add(language);
        brand.add(languageContainer, BorderLayout.EAST);
        append(brand, 22);
        steps = new DesktopSetupSteps(dark);
        append(steps, 20);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 24f));
        append(heading, 10);
        status.getAccessibleContext().setAccessibleName(text.get("statusLabel"));
        append(status, 20);
        onlineTitle.setFont(onlineTitle.getFont().deriveFont(Font.BOLD));
        append(onlineTitle, 5);
        onlineCopy.setRows(7);
        append(onlineCopy, 20);
        // The primary button is registered under "start", but translate() overwrites its text
        // after the labels loop, choosing between setup, open and start.
        primary = action("start", start, submit);
        primary.setBackground(dark ? new Color(0x2F7A57) : new Color(0x8DC63F));
        primary.setForeground(dark ? Color.WHITE : new Color(0x1D2B36));
        primary.setUI(new DesktopButtonUi(dark ? new Color(0x2F7A57) : new Color(0x8DC63F), dark ? new Color(0x3F9C68) : new Color(0x6BAB3E), new Color(0x07100A), true));
        append(row(primary), 12);
        append(browserHint, 20);
        maintenanceTitle.setFont(maintenanceTitle.getFont().deriveFont(Font.BOLD));
        append(maintenanceTitle, 5);
        append(maintenanceCopy, 10);
        append(row(action("backup", backup, submit), action("restore", restore, submit)),
                20);
        // Kept as a field so busy() can enable it only while the app is running.
        stop = action("stop", stopAction, submit);
        append(row(stop, action("quit", quit, submit)), 12);
        information.setFont(information.getFont().deriveFont(Font.PLAIN, 14f));
        information.setPreferredSize(new Dimension(320, 44));
        information.setOpaque(false);
        information.setContentAreaFilled(false);
        information.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));
        information.setForeground(accent);
        information.setUI(new DesktopButtonUi(accent, dark ? new Color(0x1F3A2C) : new Color(0xDFF3EA), accent, false));
        // revalidate() is needed because getPreferredSize() counts only visible children, so
        // hiding or showing the diagnostics changes the panel height.
        information.addActionListener(event -> {
            diagnostics.setVisible(information.isSelected());
            revalidate();
        });
        append(row(information), 6);
        diagnostics.setRows(6);
        diagnostics.setVisible(false);
        append(diagnostics, 10);
        internal.setFont(internal.getFont().deriveFont(11f));
        append(internal, 0);
        // Runs once after every component exists, to fill in all texts and visibility from the
        // initial state.
        translate();
    }

    /**
     * Creates a read-only, non-focusable, transparent wrapping text area that acts as a multi-line
     * label.
     */
    private static JTextArea copy() {
        var area = new DesktopWrappingTextArea();
        area.setRows(3);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setOpaque(false);
        area.setFocusable(false);
        area.setFont(javax.swing.UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 14f));
        return area;
    }

    /**
     * Lays the components out in one grid row of equal-width cells with 12-pixel gaps.
     */
    private JPanel row(Component... components) {
        JPanel row = new JPanel(new java.awt.GridLayout(1, components.length, 12, 0));
        for (Component component : components) {
            row.add(component);
        }
        return row;
    }

    /**
     * Caps each child's height so BoxLayout does not stretch it. Grid rows are capped at their
     * preferred height, and other components get 30 extra pixels, so a text area that prefers 60
     * may grow to 90. A gap of 0 adds no strut.
     */
    private void append(JComponent component, int gap) {
        component.setAlignmentX(LEFT_ALIGNMENT);
        int extra = component instanceof JPanel row && row.getLayout() instanceof java.awt.GridLayout ? 0 : 30;
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, component.getPreferredSize().height + extra));
        add(component);
        if (gap > 0) {
            add(Box.createVerticalStrut(gap));
        }
    }

    /**
     * Creates an accent-styled button 44 pixels high that hands its action to submit when clicked
     * and records its text key in labels.
     */
    private JButton action(String key, Runnable action, Consumer<Runnable> submit) {
        JButton button = new JButton();
        button.setText(text.get(key));
        button.setFont(button.getFont().deriveFont(Font.PLAIN, 14f));
        button.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setRolloverEnabled(true);
        var accent = dark ? new Color(0x55B87E) : new Color(0x2F7A57);
        button.setForeground(accent);
        button.setUI(new DesktopButtonUi(accent, dark ? new Color(0x1F3A2C) : new Color(0xDFF3EA), accent, false));
        button.setPreferredSize(new Dimension(button.getPreferredSize().width, 44));
        labels.put(button, key);
        button.addActionListener(event -> submit.accept(action));
        return button;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * Stretches to the viewport height only when the viewport is at least as tall as the content.
     * Otherwise the panel keeps its preferred height and scrolls.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return getParent() instanceof JViewport viewport
                && viewport.getExtentSize().height >= getPreferredSize().height;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 24;
    }

    /**
     * Scrolls by the visible extent minus 24 pixels of overlap, with a minimum of 24. A visible
     * height of 400 scrolls by 376, and a height of 30 scrolls by 24.
     */
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return Math.max(24, (orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height
                : visibleRect.width) - 24);
    }

    JButton primary() {
        return primary;
    }

    /**
     * setupJourney is always false while running. Otherwise it is true when the state is fresh or
     * the key is "codePending" or "codeSaving", and on "starting" it keeps whatever it was. The
     * arguments are cloned so later changes to the caller's array do not alter the stored status.
     */
    void state(boolean running, boolean fresh, String key, Object... arguments) {
        this.running = running;
        this.fresh = fresh;
        setupJourney = !running
                && (fresh || "codePending".equals(key) || "codeSaving".equals(key)
                        || setupJourney && "starting".equals(key));
        statusKey = key;
        statusArguments = arguments.clone();
        translate();
    }

    /**
     * Disables or enables every labelled button, the primary button included. Stop is enabled only
     * when not busy and running.
     */
    void busy(boolean value) {
        busy = value;
        labels.keySet().forEach(button -> button.setEnabled(!busy));
        stop.setEnabled(!busy && running);
    }

    void diagnostics(String value) {
        diagnostics.setText(value);
    }

    /**
     * The width is fixed at 560. The height is the insets plus the preferred heights of the
     * visible children. Struts stay visible, so a gap after a hidden component still counts.
     */
    @Override
    public Dimension getPreferredSize() {
        int height = getInsets().top + getInsets().bottom;
        for (Component component : getComponents()) {
            if (component.isVisible()) {
                height += component.getPreferredSize().height;
            }
        }
        return new Dimension(560, height);
    }

    @Override
    public void doLayout() {
        ((BoxLayout) getLayout()).invalidateLayout(this);
        super.doLayout();
    }

    private void translate() {
        labels.forEach((button, key) -> button.setText(text.get(key)));
        // A fresh state takes precedence over running when choosing the heading and the primary
        // label.
        heading.setText(text.get(fresh ? "setupTitle" : running ? "readyTitle" : "stoppedTitle"));
        primary.setText(text.get(fresh ? "setup" : running ? "open" : "start"));
        steps.setVisible(setupJourney);
        onlineTitle.setVisible(setupJourney);
        onlineCopy.setVisible(setupJourney);
        // The key "codeSaving" or "codePending" gives step 2. Otherwise, running or the key
        // "starting" gives step 3, and anything else gives step 1. For example, a stopped,
        // non-running state gives step 1.
        int setupStep = "codeSaving".equals(statusKey) || "codePending".equals(statusKey)
                ? 2
                : running || "starting".equals(statusKey) ? 3 : 1;
        steps.translate(text, setupStep);
        status.setText(text.get(statusKey, statusArguments));
        onlineTitle.setText(text.get("onlineTitle"));
        onlineCopy.setText(text.get("onlineCopy"));
        status.getAccessibleContext().setAccessibleName(text.get("statusLabel"));
        maintenanceTitle.setText(text.get("maintenanceTitle"));
        maintenanceCopy.setText(text.get("maintenanceCopy"));
        browserHint.setText(text.get("browserHint"));
        information.setText(text.get("information"));
        internal.setText(text.get("internal"));
        // Applies the enabled state again, because state() may have changed running, which decides
        // whether stop is enabled.
        busy(busy);
        revalidate();
        repaint();
    }
}
