/*
 * One AVAILABLE state and seven other performance availability states.
 */
package ch.horizon.finance.dto.portfolio;

public enum PortfolioPerformanceAvailability {
    AVAILABLE,
    NO_DATA,
    MISSING_BASELINE,
    STALE_END_VALUE,
    INSUFFICIENT_HISTORY,
    NON_POSITIVE_CAPITAL_BASE,
    MIXED_CURRENCIES,
    INCOMPLETE_COVERAGE
}
