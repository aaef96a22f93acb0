/*
 * Immutable data for one composition block: its title, total text, optional notice, a flag for
 * drawing the chart, and its items. The compact constructor turns a null key and null total texts
 * into empty strings, builds a missing aria label and stores an unmodifiable copy of the items;
 * title and notice may stay null.
 */
package ch.horizon.ui.finance.components.portfolio;

import java.util.List;
import java.util.Objects;

/**
 * A labeled portfolio composition group.
 */
public record PortfolioCompositionGroup(String key,
                                        String title,
                                        String totalLabel,
                                        String totalValue,
                                        String chartAriaLabel,
                                        String notice,
                                        boolean chartVisible,
                                        List<PortfolioCompositionItem> items) {

    public PortfolioCompositionGroup {
        key = Objects.requireNonNullElse(key, "");
        totalLabel = Objects.requireNonNullElse(totalLabel, "");
        totalValue = Objects.requireNonNullElse(totalValue, "");
        // This runs after both total fields have been defaulted, so the derived label never
        // contains null.
        chartAriaLabel = Objects.requireNonNullElse(chartAriaLabel, totalLabel + " " + totalValue);
        items = items == null ? List.of() : List.copyOf(items);
    }
}
