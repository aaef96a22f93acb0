/*
 * Shows a label and a value in a status region whose colour class reflects the sign of a
 * performance number. Both spans are created once; update rewrites their text and replaces the
 * colour class.
 */
package ch.horizon.ui.finance.components.portfolio;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

import java.math.BigDecimal;

/**
 * Accessible portfolio-performance status region.
 */
public class PortfolioPerformanceMetric extends Div {

    private final Span label = new Span();
    private final Span value = new Span();

    public PortfolioPerformanceMetric() {
        addClassName("portfolio-performance-metric");
        // Status role with aria-atomic makes screen readers announce the whole region when it
        // changes.
        getElement().setAttribute("role", "status");
        getElement().setAttribute("aria-atomic", "true");
        label.addClassName("portfolio-performance-metric-label");
        value.addClassNames("portfolio-performance-metric-value", "sensitive-data");
        add(label, value);
    }

    /**
     * Updates the label, value, and color state.
     */
    public void update(String labelText,
                       String valueText,
                       BigDecimal performance,
                       boolean available) {
        label.setText(labelText);
        value.setText(valueText);
        // All three classes are removed first, so exactly one is present after each update.
        value.removeClassNames("text-success", "text-error", "text-muted");
        // Null counts as zero: unavailable or zero gives text-muted, positive gives text-success,
        // negative gives text-error, so -0.5 with available true is text-error.
        BigDecimal normalizedPerformance = performance != null ? performance : BigDecimal.ZERO;
        value.addClassName(available && normalizedPerformance.signum() != 0
                ? (normalizedPerformance.signum() > 0 ? "text-success" : "text-error")
                : "text-muted");
    }
}
