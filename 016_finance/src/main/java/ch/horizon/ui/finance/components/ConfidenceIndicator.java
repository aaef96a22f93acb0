/*
 * Shows a probability as a small badge with a whole-number percentage and a colour variant chosen
 * from fixed thresholds, or a neutral dash for null. The constructor and every later call use
 * setValue, which first clears all variants it can add, so one badge can be reused for changing
 * values.
 */
package ch.horizon.ui.finance.components;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.shared.HasTooltip;

import java.math.BigDecimal;

/**
 * Displays a confidence value as compact badge text.
 */
public class ConfidenceIndicator extends Badge implements HasTooltip {

    public ConfidenceIndicator(BigDecimal probability) {
        setValue(probability);
    }

    /**
     * @param probability Probability between 0.0 and 1.0, or null if no value is available.
     */
    public void setValue(BigDecimal probability) {
        removeThemeVariants(BadgeVariant.CONTRAST,
                BadgeVariant.SUCCESS,
                BadgeVariant.WARNING,
                BadgeVariant.ERROR,
                BadgeVariant.SMALL);

        if (probability == null) {
            setText("-");
            addThemeVariants(BadgeVariant.CONTRAST, BadgeVariant.SMALL);
            return;
        }

        double val = probability.doubleValue();
        // The cast truncates toward zero instead of rounding, so 0.857 is shown as 85%.
        int percent = (int) (val * 100);
        setText(percent + "%");
        addThemeVariants(BadgeVariant.SMALL);

        // The colour follows the unrounded value, not the shown percent: 0.849 reads 84% with the
        // warning variant, 0.85 gets success, and anything below 0.50 gets error.
        if (val >= 0.85) {
            addThemeVariants(BadgeVariant.SUCCESS);
        } else if (val >= 0.70) {
            addThemeVariants(BadgeVariant.WARNING);
        } else if (val >= 0.50) {
            addThemeVariants(BadgeVariant.WARNING);
        } else {
            addThemeVariants(BadgeVariant.ERROR);
        }

        addClassName("sensitive-data");
    }
}
