/*
 * Builds a dashboard KPI card: a root div holding a body column made of a header (icon wrapper
 * plus title), the value label and a secondary label that starts hidden. The with* methods return
 * the card so calls can be chained, and many of them only add or remove CSS classes on the root or
 * on one label, leaving the look to the stylesheet. Single-line mode is the one stored setting
 * that later withValueText calls act on, by recomputing a CSS character-count variable. Components
 * passed to add are placed at the end of the body.
 */
package ch.horizon.ui.base.components;

import ch.horizon.core.model.Currency;
import ch.horizon.ui.base.util.FormatUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.math.BigDecimal;

public class KpiCard extends Composite<Div> {

    private final Span titleLabel;
    private final Span valueLabel;
    private final Span secondaryLabel;
    private final Div iconContainer;
    private final VerticalLayout body;
    private final HorizontalLayout header;
    /**
     * Only read by applySensitiveValueClass; withSensitive and withSensitiveValue are the only
     * methods that set it.
     */
    private boolean sensitiveValue = false;
    /**
     * Once withSingleLineValue sets this it is never cleared, so every later withValueText call
     * recomputes the character variable.
     */
    private boolean singleLineValue;

    public KpiCard(VaadinIcon icon, String title, String value) {
        this(icon, title, value, null);
    }

    public KpiCard(VaadinIcon icon, String title, String value, String unit) {
        titleLabel = new Span();
        valueLabel = new Span();
        secondaryLabel = new Span();
        iconContainer = new Div();

        getContent().addClassName("kpi-card");
        getContent().addClassName("dashboard-card");

        titleLabel.setText(title);
        titleLabel.addClassName("kpi-title");

        // A null unit leaves the value alone, while value "42" with unit "%" shows "42 %". Sizing
        // is not updated here because single-line mode can only be switched on after construction.
        valueLabel.setText(value + (unit != null ? " " + unit : ""));
        valueLabel.addClassName("kpi-value");

        secondaryLabel.addClassName("estimated-label");
        // Stays hidden until withSecondaryText receives a non-empty string.
        secondaryLabel.setVisible(false);

        // With a null icon the wrapper stays empty but is still placed in the header, so setIcon
        // or withTextIcon can fill it later.
        if (icon != null) {
            setIcon(icon);
        }

        iconContainer.addClassName("kpi-icon-wrapper");

        header = new HorizontalLayout(iconContainer, titleLabel);
        header.addClassName("kpi-header");
        header.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, iconContainer, titleLabel);
        header.setSpacing(true);

        body = new VerticalLayout(header, valueLabel, secondaryLabel);
        body.setPadding(false);
        body.setSpacing(false);
        body.setAlignItems(FlexComponent.Alignment.START);
        body.addClassName("kpi-body");

        getContent().add(body);
    }

    /** Toggles the quiet card style. */
    public KpiCard withQuiet(boolean quiet) {
        getContent().getClassNames().set("kpi-card-quiet", quiet);
        return this;
    }

    /** Quiet style plus compact spacing. */
    public KpiCard withQuietCompact() {
        withQuiet(true);
        getContent().addClassName("kpi-card-quiet-compact");
        return this;
    }

    public KpiCard withLeadingIcon() {
        getContent().addClassName("kpi-card-leading-icon");
        header.setVerticalComponentAlignment(FlexComponent.Alignment.START, titleLabel);
        // The wrapper starts inside the header, and adding it to the root at index 0 moves it
        // ahead of the body. The parent check stops a second call from inserting it again.
        if (iconContainer.getParent().orElse(null) != getContent()) {
            getContent().addComponentAtIndex(0, iconContainer);
        }
        return this;
    }

    /** Keeps the value on one line; its character count is exposed as a CSS variable for sizing. */
    public KpiCard withSingleLineValue() {
        singleLineValue = true;
        getContent().addClassName("kpi-card-single-line-value");
        updateSingleLineSizing();
        return this;
    }

    private void updateSingleLineSizing() {
        if (singleLineValue) {
            // Counts code points rather than chars, so a surrogate pair counts once. For example,
            // "CHF 1'250" gives 9, and an empty value is raised to 1.
            valueLabel.getStyle().set("--kpi-value-characters",
                    String.valueOf(Math.max(1, valueLabel.getText().codePointCount(0, valueLabel.getText().length()))));
        }
    }

    /** Applies the flat surface style. */
    public KpiCard withFlatSurface() {
        getContent().addClassName("kpi-card-flat");
        return this;
    }

    public KpiCard withTitle(String title) {
        titleLabel.setText(title);
        return this;
    }

    /**
     * Switches the card into or out of compact layout.
     * 
     * @param compact whether to use compact layout
     */
    public KpiCard withCompact(boolean compact) {
        if (compact) {
            getContent().addClassName("compact");
        } else {
            getContent().removeClassName("compact");
        }
        return this;
    }

    public void setIcon(VaadinIcon icon) {
        // Clears any earlier icon or text icon first, so the wrapper holds at most one child; null
        // just leaves it empty.
        iconContainer.removeAll();
        if (icon != null) {
            Icon vaadinIcon = icon.create();
            vaadinIcon.addClassName("kpi-icon");
            iconContainer.add(vaadinIcon);
        }
    }

    public KpiCard withTextIcon(String text) {
        iconContainer.removeAll();
        if (text != null && !text.isEmpty()) {
            Span textIcon = new Span(text);
            textIcon.addClassName("kpi-text-icon");
            iconContainer.add(textIcon);
        }
        return this;
    }

    public KpiCard withSecondaryText(String text) {
        secondaryLabel.setText(text);
        // A null or empty string hides the label instead of leaving a blank line.
        secondaryLabel.setVisible(text != null && !text.isEmpty());
        return this;
    }

    public KpiCard withSensitiveSecondary(boolean sensitiveSecondary) {
        if (sensitiveSecondary) {
            secondaryLabel.addClassName("sensitive-data");
        } else {
            secondaryLabel.removeClassName("sensitive-data");
        }
        return this;
    }

    public KpiCard withValueText(String text) {
        // Null is shown as an empty label, and the single-line character variable is refreshed to
        // match the new text.
        valueLabel.setText(text != null ? text : "");
        updateSingleLineSizing();
        return this;
    }

    public KpiCard withInteractive(boolean interactive) {
        setInteractive(interactive);
        return this;
    }

    public void setInteractive(boolean interactive) {
        if (interactive) {
            getContent().addClassName("interactive");
        } else {
            getContent().removeClassName("interactive");
        }
    }

    public KpiCard withValueColorError(boolean error) {
        setValueColorError(error);
        return this;
    }

    /**
     * The class goes on the value label, not on the card root, so withVariant, which clears
     * "negative" and "positive" only on the root, does not affect it.
     */
    public void setValueColorError(boolean error) {
        if (error) {
            valueLabel.addClassName("negative");
        } else {
            valueLabel.removeClassName("negative");
        }
    }

    public KpiCard withValueColorSuccess(boolean success) {
        setValueColorSuccess(success);
        return this;
    }

    public void setValueColorSuccess(boolean success) {
        if (success) {
            valueLabel.addClassName("positive");
        } else {
            valueLabel.removeClassName("positive");
        }
    }

    public KpiCard withActive(boolean active) {
        if (active) {
            getContent().addClassName("active");
        } else {
            getContent().removeClassName("active");
        }
        return this;
    }

    public KpiCard withHero(boolean hero) {
        if (hero) {
            getContent().addClassName("hero-card");
        } else {
            getContent().removeClassName("hero-card");
        }
        return this;
    }

    public KpiCard withVariant(String variant) {
        // Only these five names are cleared before adding, so changing from "warning" to null
        // leaves no variant class. A name outside this list stays on the card after a later call.
        getContent().removeClassNames("positive", "warning", "critical", "negative", "muted");
        if (variant != null && !variant.trim().isEmpty()) {
            getContent().addClassName(variant);
        }
        return this;
    }

    public KpiCard withSensitive(boolean sensitive) {
        this.sensitiveValue = sensitive;
        applySensitiveValueClass();
        return this;
    }

    private void applySensitiveValueClass() {
        if (sensitiveValue) {
            valueLabel.addClassName("sensitive-data");
        } else {
            valueLabel.removeClassName("sensitive-data");
        }
    }

    public KpiCard withSensitiveValue(BigDecimal amount, Currency currency,
            String unit) {
        String formatted = FormatUtil.formatCurrency(amount, currency);
        // Goes through withValueText so the single-line character count is refreshed. Only the
        // value label gets the sensitive-data class; the secondary label keeps whatever
        // withSensitiveSecondary set.
        withValueText(formatted + (unit != null ? " " + unit : ""));
        return withSensitive(true);
    }

    public KpiCard withAlignItems(FlexComponent.Alignment alignment) {
        body.setAlignItems(alignment);
        return this;
    }

    public KpiCard withTitleClassName(String className) {
        titleLabel.addClassName(className);
        return this;
    }

    public KpiCard withValueClassName(String className) {
        valueLabel.addClassName(className);
        return this;
    }

    /**
     * Adds custom components to the body of the KPI card.
     */
    public void add(Component... components) {
        // Appended to the body after the secondary label, so custom content sits below the value.
        body.add(components);
    }
}
