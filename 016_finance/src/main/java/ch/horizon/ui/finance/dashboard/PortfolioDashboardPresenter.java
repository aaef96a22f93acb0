/*
 * Turns a portfolio summary DTO into a PortfolioDashboardPresentation, treating a null summary as
 * a freshly constructed one. present copies the scalar fields and derives a single status, a
 * date-sorted trend and two breakdowns. Each breakdown passes through compactSlices, so a donut
 * gets at most MAX_DONUT_SEGMENTS slices. Total value and currency are set only when monetary
 * aggregation is available and are null otherwise. The presenter keeps no state between calls, and
 * the caller supplies the asset, unnamed-portfolio and remainder labels.
 */
package ch.horizon.ui.finance.dashboard;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceAvailability;
import ch.horizon.finance.dto.portfolio.PortfolioPerformancePointDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceSummaryDTO;
import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;
import ch.horizon.finance.model.market.AssetClass;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class PortfolioDashboardPresenter {

    /**
     * The limit counts the combined remainder slice, so at most five original slices keep their
     * own segment.
     */
    static final int MAX_DONUT_SEGMENTS = 6;

    PortfolioDashboardPresentation present(
            PortfolioSummaryDTO summary,
            Function<AssetClass, String> assetLabelResolver,
            String otherLabel,
            String unnamedPortfolioLabel) {
        PortfolioSummaryDTO source = summary == null ? new PortfolioSummaryDTO() : summary;
        boolean monetaryAggregationAvailable = source.isMonetaryAggregationAvailable();
        BigDecimal totalValue = monetaryAggregationAvailable ? valueOrZero(source.getTotalValue()) : null;
        // A missing aggregation currency falls back to CHF, but only when aggregation is
        // available.
        Currency currency = monetaryAggregationAvailable
                ? (source.getAggregationCurrency() == null ? Currency.CHF : source.getAggregationCurrency())
                : null;

        return new PortfolioDashboardPresentation(
                totalValue,
                currency,
                monetaryAggregationAvailable,
                Math.max(0, source.getPortfolioCount()),
                source.getWeightedPerformanceYtd(),
                monetaryAggregationAvailable && source.isYtdPerformanceAvailable(),
                dashboardStatus(source),
                performanceHistory(source.getPerformanceHistory()),
                compactSlices(portfolioBreakdown(source.getPortfolioPerformanceSummary(), unnamedPortfolioLabel), otherLabel),
                compactSlices(assetBreakdown(source.getAssetAllocation(), assetLabelResolver), otherLabel));
    }

    /**
     * Picks one status by fixed priority: empty, missing values, stale portfolios, allocation
     * review, incomplete allocation, unaggregatable currencies, and only then performance
     * availability. Only the missing, stale, review and incomplete checks report an affected
     * count; every other outcome passes zero.
     */
    private PortfolioDashboardStatus dashboardStatus(PortfolioSummaryDTO summary) {
        if (summary.getPortfolioCount() <= 0) {
            return status(PortfolioDashboardStatus.Kind.EMPTY, 0);
        }
        if (summary.getMissingValueCount() > 0) {
            return status(PortfolioDashboardStatus.Kind.MISSING_VALUES, summary.getMissingValueCount());
        }
        if (summary.getStalePortfolioCount() > 0) {
            return status(PortfolioDashboardStatus.Kind.STALE_VALUES, summary.getStalePortfolioCount());
        }
        if (summary.getAllocationReviewCount() > 0) {
            return status(PortfolioDashboardStatus.Kind.ALLOCATION_REVIEW, summary.getAllocationReviewCount());
        }
        if (summary.getIncompleteAllocationCount() > 0) {
            return status(PortfolioDashboardStatus.Kind.ALLOCATION_INCOMPLETE, summary.getIncompleteAllocationCount());
        }
        if (!summary.isMonetaryAggregationAvailable()) {
            return status(PortfolioDashboardStatus.Kind.MIXED_CURRENCIES, 0);
        }

        // A null availability is read as NO_DATA, so the switch never receives null.
        PortfolioPerformanceAvailability availability = summary.getPerformanceAvailability() == null
                ? PortfolioPerformanceAvailability.NO_DATA
                : summary.getPerformanceAvailability();
        return switch (availability) {
            case AVAILABLE -> status(PortfolioDashboardStatus.Kind.CURRENT, 0);
            case MIXED_CURRENCIES -> status(PortfolioDashboardStatus.Kind.MIXED_CURRENCIES, 0);
            case NO_DATA -> status(PortfolioDashboardStatus.Kind.PERFORMANCE_NO_DATA, 0);
            case MISSING_BASELINE -> status(PortfolioDashboardStatus.Kind.PERFORMANCE_MISSING_BASELINE, 0);
            // A stale end value reuses STALE_VALUES but with count zero, unlike the earlier
            // stale-portfolio check, which reports how many.
            case STALE_END_VALUE -> status(PortfolioDashboardStatus.Kind.STALE_VALUES, 0);
            case INSUFFICIENT_HISTORY -> status(PortfolioDashboardStatus.Kind.PERFORMANCE_INSUFFICIENT_HISTORY, 0);
            case NON_POSITIVE_CAPITAL_BASE -> status(PortfolioDashboardStatus.Kind.PERFORMANCE_NON_POSITIVE_CAPITAL_BASE, 0);
            case INCOMPLETE_COVERAGE -> status(PortfolioDashboardStatus.Kind.PERFORMANCE_INCOMPLETE_COVERAGE, 0);
        };
    }

    private PortfolioDashboardStatus status(PortfolioDashboardStatus.Kind kind, int affectedCount) {
        return new PortfolioDashboardStatus(kind, affectedCount);
    }

    /**
     * Drops null points and points without a date or value, then orders the rest by ascending
     * date. Points with equal dates keep their input order because sorting an ordered stream is
     * stable.
     */
    private List<PortfolioDashboardPresentation.TrendPoint> performanceHistory(List<PortfolioPerformancePointDTO> history) {
        if (history == null) {
            return List.of();
        }
        return history.stream()
                .filter(point -> point != null && point.getDate() != null && point.getValue() != null)
                .map(point -> new PortfolioDashboardPresentation.TrendPoint(point.getDate(), point.getValue()))
                .sorted(Comparator.comparing(PortfolioDashboardPresentation.TrendPoint::date))
                .toList();
    }

    /**
     * Keeps only portfolios with a positive current value and trims each name. The color key is
     * built from the id rather than the name.
     */
    private List<PortfolioDashboardPresentation.BreakdownSlice> portfolioBreakdown(
            List<PortfolioPerformanceSummaryDTO> summaries,
            String unnamedPortfolioLabel) {
        if (summaries == null) {
            return List.of();
        }
        List<PortfolioDashboardPresentation.BreakdownSlice> result = new ArrayList<>();
        int unnamedIndex = 1;
        for (PortfolioPerformanceSummaryDTO summary : summaries) {
            if (summary == null || !isPositive(summary.getCurrentValue())) {
                continue;
            }
            String name = summary.getName();
            if (name == null || name.isBlank()) {
                // The counter advances only for kept portfolios without a name, so the second such
                // portfolio becomes the label followed by " 2", whatever its position in the list.
                name = unnamedPortfolioLabel + " " + unnamedIndex++;
            }
            result.add(new PortfolioDashboardPresentation.BreakdownSlice(
                    name.trim(),
                    summary.getCurrentValue(),
                    "portfolio:" + summary.getId()));
        }
        return result;
    }

    /**
     * Keeps entries with a non-null class and a positive amount. The label comes from the caller's
     * resolver and the color key from the enum constant name. Order follows the map's iteration
     * until compactSlices sorts it.
     */
    private List<PortfolioDashboardPresentation.BreakdownSlice> assetBreakdown(
            Map<AssetClass, BigDecimal> allocation,
            Function<AssetClass, String> assetLabelResolver) {
        if (allocation == null) {
            return List.of();
        }
        return allocation.entrySet().stream()
                .filter(entry -> entry.getKey() != null && isPositive(entry.getValue()))
                .map(entry -> new PortfolioDashboardPresentation.BreakdownSlice(
                        assetLabelResolver.apply(entry.getKey()),
                        entry.getValue(),
                        "asset:" + entry.getKey().name()))
                .toList();
    }

    private List<PortfolioDashboardPresentation.BreakdownSlice> compactSlices(
            List<PortfolioDashboardPresentation.BreakdownSlice> slices,
            String otherLabel) {
        // Sorts by value descending using compareTo, so 1.0 and 1.00 tie. Ties are broken by
        // label, ignoring case.
        List<PortfolioDashboardPresentation.BreakdownSlice> sorted = slices.stream()
                .sorted(Comparator.comparing(PortfolioDashboardPresentation.BreakdownSlice::value).reversed()
                        .thenComparing(PortfolioDashboardPresentation.BreakdownSlice::label, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // Up to six slices come back sorted but not combined.
        if (sorted.size() <= MAX_DONUT_SEGMENTS) {
            return sorted;
        }
        // With eight slices, the five largest stay, and the values of the other three are summed
        // into one slice. That slice has the other label and color key "other", giving six slices
        // in total.
        List<PortfolioDashboardPresentation.BreakdownSlice> compact = new ArrayList<>(sorted.subList(0, MAX_DONUT_SEGMENTS - 1));
        BigDecimal remainder = sorted.subList(MAX_DONUT_SEGMENTS - 1, sorted.size()).stream()
                .map(PortfolioDashboardPresentation.BreakdownSlice::value)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        compact.add(new PortfolioDashboardPresentation.BreakdownSlice(otherLabel, remainder, "other"));
        return List.copyOf(compact);
    }

    private boolean isPositive(BigDecimal value) {
        // Null counts as not positive, so missing amounts drop out of both breakdowns.
        return value != null && value.signum() > 0;
    }

    private BigDecimal valueOrZero(BigDecimal value) {
        // Used only for the total, which shows zero rather than null when aggregation is available
        // but no total was supplied.
        return value == null ? BigDecimal.ZERO : value;
    }
}
