/*
 * Defines four work categories for portfolio overview items and a parser for them. matches tests
 * one item against its category, and fromQuery maps a query value to a constant by
 * case-insensitive name, returning null for null or unknown input.
 */
package ch.horizon.ui.finance.view.portfolio;

import java.math.BigDecimal;

enum PortfolioTask {
    MISSING_VALUE, STALE_VALUE, ALLOCATION, MISSING_DETAILS;

    boolean matches(PortfolioOverviewPresentation.Item item) {
        return switch (this) {
            case MISSING_VALUE -> item.currentValue() == null;
            case STALE_VALUE -> item.currentValue() != null && item.stale();
            case ALLOCATION -> needsAllocation(item.allocationMissing(),
                    item.allocationReviewRequired(), item.allocationTotalPercentage());
            case MISSING_DETAILS -> item.name() == null || item.name().isBlank() || item.type() == null
                    || item.currency() == null;
        };
    }

    static PortfolioTask fromQuery(String value) {
        if (value == null) {
            return null;
        }
        for (var task : values()) {
            if (task.name().equalsIgnoreCase(value)) {
                return task;
            }
        }
        return null;
    }

    static boolean needsAllocation(boolean missing, boolean review, BigDecimal total) {
        // compareTo is used instead of equals so that 100.00 counts as complete; a total of 99.5,
        // a null total, or either flag set means the allocation still needs work.
        return review || missing || total == null || total.compareTo(BigDecimal.valueOf(100)) != 0;
    }
}
