/*
 * Dashboard status made of a kind and the number of items it concerns. The compact constructor
 * raises negative counts to zero.
 */
package ch.horizon.ui.finance.dashboard;

record PortfolioDashboardStatus(Kind kind, int affectedCount) {

    PortfolioDashboardStatus {
        affectedCount = Math.max(0, affectedCount);
    }

    enum Kind {
        CURRENT,
        EMPTY,
        MISSING_VALUES,
        STALE_VALUES,
        ALLOCATION_REVIEW,
        ALLOCATION_INCOMPLETE,
        PERFORMANCE_NO_DATA,
        PERFORMANCE_MISSING_BASELINE,
        PERFORMANCE_INSUFFICIENT_HISTORY,
        PERFORMANCE_NON_POSITIVE_CAPITAL_BASE,
        PERFORMANCE_INCOMPLETE_COVERAGE,
        MIXED_CURRENCIES
    }
}
