/*
 * Immutable view model for the portfolio dashboard. The compact constructor turns a null status
 * into an EMPTY status with count zero and null lists into empty ones. It copies non-null lists,
 * so later changes to the caller's lists do not show through. Each has-method shows its chart only
 * when monetary aggregation is available.
 */
package ch.horizon.ui.finance.dashboard;

import ch.horizon.core.model.Currency;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

record PortfolioDashboardPresentation(
        BigDecimal totalValue,
        Currency currency,
        boolean monetaryAggregationAvailable,
        int portfolioCount,
        BigDecimal weightedPerformanceYtd,
        boolean ytdPerformanceAvailable,
        PortfolioDashboardStatus status,
        List<TrendPoint> performanceHistory,
        List<BreakdownSlice> portfolioBreakdown,
        List<BreakdownSlice> assetBreakdown) {

    PortfolioDashboardPresentation {
        status = status == null ? new PortfolioDashboardStatus(PortfolioDashboardStatus.Kind.EMPTY, 0) : status;
        performanceHistory = performanceHistory == null ? List.of() : List.copyOf(performanceHistory);
        portfolioBreakdown = portfolioBreakdown == null ? List.of() : List.copyOf(portfolioBreakdown);
        assetBreakdown = assetBreakdown == null ? List.of() : List.copyOf(assetBreakdown);
    }

    boolean hasPerformanceHistory() {
        // A trend line needs at least two points, so a single point reports false.
        return monetaryAggregationAvailable && performanceHistory.size() >= 2;
    }

    boolean hasPortfolioBreakdown() {
        return monetaryAggregationAvailable && !portfolioBreakdown.isEmpty();
    }

    boolean hasAssetBreakdown() {
        return monetaryAggregationAvailable && !assetBreakdown.isEmpty();
    }

    record TrendPoint(LocalDate date, BigDecimal value) {
    }

    record BreakdownSlice(String label, BigDecimal value, String colorKey) {
        BreakdownSlice(String label, BigDecimal value) {
            // The two-argument form reuses the label as the color key.
            this(label, value, label);
        }
    }
}
