/*
 * Turns a portfolio summary DTO plus per-portfolio overview rows into one presentation for the
 * summary view. present replaces a null summary and null allocation or exposure maps with empty
 * ones. It then builds the name-sorted portfolio item list, derives per-currency composition
 * groups from that same list, and adds performance series, asset and currency breakdowns. The task
 * list comes from the injected PortfolioSummaryTaskPresenter. Every percentage goes through
 * percentageShare, which rounds to two decimals and gives zero when the total is missing or not
 * positive; the class keeps no state besides the task presenter.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.portfolio.PortfolioOverviewItemDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPerformancePointDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceSeriesDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceSummaryDTO;
import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;
import ch.horizon.finance.model.market.AssetClass;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class PortfolioSummaryPresenter {
    /**
     * Number of portfolios listed one by one in each currency group; any further portfolios are
     * summed into one trailing aggregate entry.
     */
    private static final int COMPOSITION_VISIBLE_PORTFOLIO_LIMIT = 5;

    private final PortfolioSummaryTaskPresenter taskPresenter;

    PortfolioSummaryPresenter() {
        this(new PortfolioSummaryTaskPresenter());
    }

    /**
     * Lets the caller supply the task presenter; the no-argument constructor creates a fresh one.
     */
    PortfolioSummaryPresenter(PortfolioSummaryTaskPresenter taskPresenter) {
        this.taskPresenter = taskPresenter;
    }

    PortfolioSummaryPresentation present(PortfolioSummaryDTO summary,
                                         List<PortfolioOverviewItemDTO> overview,
                                         boolean loadFailed,
                                         boolean overviewLoadFailed) {
        // Only the original summary argument may be null; every helper below receives the non-null
        // safeSummary instead.
        var safeSummary = summary != null ? summary : new PortfolioSummaryDTO();
        Map<AssetClass, BigDecimal> assetAllocation = safeSummary.getAssetAllocation() != null
                ? safeSummary.getAssetAllocation()
                : Map.of();
        Map<Currency, BigDecimal> currencyExposure = safeSummary.getCurrencyExposure() != null
                ? safeSummary.getCurrencyExposure()
                : Map.of();
        // Computed once so the presentation and compositionGroups share the same sorted list with
        // persona labels already attached.
        var portfolioItems = portfolioItems(safeSummary, overview);
        return new PortfolioSummaryPresentation(
                summary(safeSummary, assetAllocation, currencyExposure),
                portfolioItems,
                compositionGroups(portfolioItems),
                performanceSeries(safeSummary),
                assetBreakdown(safeSummary, assetAllocation),
                currencyBreakdown(safeSummary, currencyExposure),
                taskPresenter.present(safeSummary, overview, loadFailed, overviewLoadFailed));
    }

    private PortfolioSummaryPresentation.Summary summary(PortfolioSummaryDTO summary,
                                                         Map<AssetClass, BigDecimal> assetAllocation,
                                                         Map<Currency, BigDecimal> currencyExposure) {
        var aggregationAvailable = summary.isMonetaryAggregationAvailable();
        return new PortfolioSummaryPresentation.Summary(
                summary.getTotalValue(),
                summary.getAggregationCurrency(),
                aggregationAvailable,
                summary.getPortfolioCount(),
                assetAllocation,
                currencyExposure,
                summary.getWeightedPerformanceYtd(),
                summary.isYtdPerformanceAvailable(),
                summary.getValuedPortfolioCount(),
                summary.getOldestValuationDate(),
                summary.getNewestValuationDate(),
                summary.getAllocationCoveragePct(),
                summary.getCurrentPortfolioCount(),
                summary.getStalePortfolioCount(),
                summary.getPerformanceAvailability());
    }

    /**
     * Returns an empty list when the summary has no performance summary list, whatever the
     * overview holds. Otherwise each non-null entry becomes an item carrying the persona labels of
     * its overview row, or an empty list when no row matches its id. Items sort case-insensitively
     * by name, and a null name sorts as "" so it comes first.
     */
    private List<PortfolioSummaryPresentation.PortfolioItem> portfolioItems(PortfolioSummaryDTO summary,
                                                                            List<PortfolioOverviewItemDTO> overview) {
        List<PortfolioPerformanceSummaryDTO> portfolios = summary.getPortfolioPerformanceSummary();
        if (portfolios == null) {
            return List.of();
        }
        Map<Long, List<String>> peopleByPortfolio = new LinkedHashMap<>();
        // A null overview counts as empty, so every item then gets empty persona labels; null rows
        // and rows without an id are skipped.
        for (var item : overview == null ? List.<PortfolioOverviewItemDTO>of() : overview) {
            if (item != null && item.portfolioId() != null) {
                // putIfAbsent keeps the labels of the first row when two rows share a portfolio
                // id.
                peopleByPortfolio.putIfAbsent(item.portfolioId(), item.personaLabels());
            }
        }
        return portfolios.stream()
                .filter(Objects::nonNull)
                .map(entry -> new PortfolioSummaryPresentation.PortfolioItem(
                        entry.getId(),
                        entry.getName(),
                        entry.getType(),
                        entry.getCurrency(),
                        entry.getCurrentValue(),
                        entry.getInvestedCapital(),
                        entry.getAbsReturn(),
                        entry.getReturnPct(),
                        entry.getYtdReturnPct(),
                        entry.getPerformanceStartDate(),
                        entry.getPerformanceEndDate(),
                        entry.getPerformanceAvailability(),
                        peopleByPortfolio.getOrDefault(entry.getId(), List.of())))
                .sorted(Comparator.comparing(
                        entry -> entry.getName() != null ? entry.getName() : "",
                        String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Only items with both a currency and a current value take part. Sorting by currency before
     * filling the LinkedHashMap makes the group order follow Currency's natural order, and each
     * bucket is then summarised by compositionGroup.
     */
    private List<PortfolioSummaryPresentation.CompositionGroup> compositionGroups(
            List<PortfolioSummaryPresentation.PortfolioItem> portfolios) {
        Map<Currency, List<PortfolioSummaryPresentation.PortfolioItem>> byCurrency =
                new LinkedHashMap<>();
        portfolios.stream()
                .filter(item -> item.getCurrency() != null && item.getCurrentValue() != null)
                .sorted(Comparator.comparing(PortfolioSummaryPresentation.PortfolioItem::getCurrency))
                .forEach(item -> byCurrency
                        .computeIfAbsent(item.getCurrency(), ignored -> new ArrayList<>())
                        .add(item));
        return byCurrency.entrySet().stream()
                .map(entry -> compositionGroup(entry.getKey(), entry.getValue()))
                .toList();
    }

    private PortfolioSummaryPresentation.CompositionGroup compositionGroup(
            Currency currency,
            List<PortfolioSummaryPresentation.PortfolioItem> portfolios) {
        // Largest value first, then name ignoring case, then id with null ids last; for values
        // 300, 500 "b" and 500 "A" the order is 500 A, 500 b, 300.
        var sorted = portfolios.stream()
                .sorted(Comparator
                        .comparing(PortfolioSummaryPresentation.PortfolioItem::getCurrentValue)
                        .reversed()
                        .thenComparing(
                                item -> item.getName() != null ? item.getName() : "",
                                String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(item -> item.getId() != null ? item.getId() : Long.MAX_VALUE))
                .toList();
        // Negative values are added in, so a group holding 100 and -40 has a total of 60.
        var total = sorted.stream()
                .map(PortfolioSummaryPresentation.PortfolioItem::getCurrentValue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // One negative value switches off every percentage share in the group and the chart.
        boolean containsNegative = sorted.stream()
                .anyMatch(item -> item.getCurrentValue().signum() < 0);
        boolean containsZero = sorted.stream()
                .anyMatch(item -> item.getCurrentValue().signum() == 0);
        var items = compositionItems(sorted, total, containsNegative);
        // The chart needs no negatives, a positive total and at least two entries, where the
        // aggregate counts as an entry; a single portfolio gives no chart, while six portfolios
        // give five entries plus the aggregate.
        boolean chartVisible = !containsNegative
                && total.signum() > 0
                && items.size() >= 2;
        return new PortfolioSummaryPresentation.CompositionGroup(
                currency, total, chartVisible, containsNegative, containsZero, items);
    }

    private List<PortfolioSummaryPresentation.CompositionItem> compositionItems(
            List<PortfolioSummaryPresentation.PortfolioItem> portfolios,
            BigDecimal total,
            boolean containsNegative) {
        List<PortfolioSummaryPresentation.CompositionItem> items = new ArrayList<>();
        portfolios.stream()
                .limit(COMPOSITION_VISIBLE_PORTFOLIO_LIMIT)
                .map(item -> compositionItem(item, total, containsNegative))
                .forEach(items::add);

        // Portfolios beyond the visible limit are folded into one aggregate entry
        if (portfolios.size() > COMPOSITION_VISIBLE_PORTFOLIO_LIMIT) {
            // Everything from the sixth portfolio on; with eight portfolios, the aggregate sums
            // the last three and records 3 as its count.
            var remaining = portfolios.stream()
                    .skip(COMPOSITION_VISIBLE_PORTFOLIO_LIMIT)
                    .toList();
            var remainingValue = remaining.stream()
                    .map(PortfolioSummaryPresentation.PortfolioItem::getCurrentValue)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The aggregate has no id, name or type, and its share is taken against the whole
            // group total.
            items.add(new PortfolioSummaryPresentation.CompositionItem(
                    null,
                    null,
                    null,
                    remainingValue,
                    containsNegative ? null : percentageShare(remainingValue, total),
                    remaining.size()));
        }
        // Returns an unmodifiable copy, so callers cannot change the group's items.
        return List.copyOf(items);
    }

    /**
     * Individual entry: passes 0 in the slot where the aggregate entry carries its number of
     * folded portfolios, and a null share when the group has a negative value.
     */
    private PortfolioSummaryPresentation.CompositionItem compositionItem(
            PortfolioSummaryPresentation.PortfolioItem item,
            BigDecimal total,
            boolean containsNegative) {
        return new PortfolioSummaryPresentation.CompositionItem(
                item.getId(),
                item.getName(),
                item.getType(),
                item.getCurrentValue(),
                containsNegative ? null : percentageShare(item.getCurrentValue(), total),
                0);
    }

    private List<PortfolioSummaryPresentation.PerformanceSeries> performanceSeries(
            PortfolioSummaryDTO summary) {
        List<PortfolioPerformanceSeriesDTO> series;
        // Uses the explicit per-currency series when there are any. Otherwise it falls back to the
        // single performance history, labelled with the aggregation currency, and gives an empty
        // list when there is no history or no aggregation currency.
        if (summary.getPerformanceSeries() != null && !summary.getPerformanceSeries().isEmpty()) {
            series = summary.getPerformanceSeries();
        } else {
            var history = summary.getPerformanceHistory();
            if (history == null || history.isEmpty() || summary.getAggregationCurrency() == null) {
                return List.of();
            }
            series = List.of(new PortfolioPerformanceSeriesDTO(
                    summary.getAggregationCurrency(), history));
        }
        // Drops series that are null, lack a currency or have no points. A second filter also
        // drops series whose points were all null and so were removed by performancePoints.
        return series.stream()
                .filter(entry -> entry != null && entry.currency() != null
                        && entry.points() != null && !entry.points().isEmpty())
                .map(entry -> new PortfolioSummaryPresentation.PerformanceSeries(
                        entry.currency(), performancePoints(entry.points())))
                .filter(entry -> !entry.points().isEmpty())
                .toList();
    }

    private List<PortfolioSummaryPresentation.PerformancePoint> performancePoints(
            List<PortfolioPerformancePointDTO> points) {
        // Skips null points; each date and value is copied as it is, without a null check.
        return points.stream()
                .filter(Objects::nonNull)
                .map(point -> new PortfolioSummaryPresentation.PerformancePoint(
                        point.getDate(),
                        point.getValue()))
                .toList();
    }

    private List<PortfolioSummaryPresentation.AssetBreakdown> assetBreakdown(
            PortfolioSummaryDTO summary,
            Map<AssetClass, BigDecimal> assetAllocation) {
        // Largest allocation first. The share is taken against the summary's total value, not
        // against the sum of the allocation entries, so 2500 out of a total of 10000 gives 25.00.
        return assetAllocation.entrySet().stream()
                .sorted(Map.Entry.<AssetClass, BigDecimal>comparingByValue().reversed())
                .map(entry -> new PortfolioSummaryPresentation.AssetBreakdown(
                        entry.getKey(),
                        valueOrZero(entry.getValue()),
                        percentageShare(entry.getValue(), summary.getTotalValue())))
                .toList();
    }

    private List<PortfolioSummaryPresentation.CurrencyBreakdown> currencyBreakdown(
            PortfolioSummaryDTO summary,
            Map<Currency, BigDecimal> currencyExposure) {
        // Ordered by currency. A share is given only when monetary aggregation is available;
        // otherwise the share is null and only the amount is shown.
        return currencyExposure.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new PortfolioSummaryPresentation.CurrencyBreakdown(
                        entry.getKey(),
                        valueOrZero(entry.getValue()),
                        summary.isMonetaryAggregationAvailable()
                                ? percentageShare(entry.getValue(), summary.getTotalValue())
                                : null))
                .toList();
    }

    /**
     * Computes value × 100 / total, rounded half-up to two decimals, with a null value counting as
     * zero. For 1 of 3 this gives 33.33 and for 2 of 3 it gives 66.67; a null, zero or negative
     * total returns 0 before any division.
     */
    private BigDecimal percentageShare(BigDecimal value, BigDecimal total) {
        if (valueOrZero(total).compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return valueOrZero(value)
                .multiply(BigDecimal.valueOf(100))
                .divide(total, 2, RoundingMode.HALF_UP);
    }

    private BigDecimal valueOrZero(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }
}
