/*
 * Immutable record of nine BigDecimal performance figures, from start and end values and cashflows
 * to several return measures.
 */
package ch.horizon.finance.dto.portfolio;

import java.math.BigDecimal;

public record PortfolioPerformanceResult(
        BigDecimal startValue,
        BigDecimal endValue,
        BigDecimal totalNetCashflow,
        BigDecimal absoluteReturn,
        BigDecimal simpleReturn,
        BigDecimal averageInvestedCapital,
        BigDecimal modifiedDietzReturn,
        BigDecimal cumulativeNetCashflow,
        BigDecimal performanceKurs
) {
}
