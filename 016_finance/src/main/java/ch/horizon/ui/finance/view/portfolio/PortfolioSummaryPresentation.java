/*
 * Holds the data the portfolio summary view renders, as a tree of serializable records. The tree
 * consists of an aggregate Summary, one item per portfolio, composition groups, performance
 * series, asset and currency breakdowns and tasks. Compact constructors turn incoming lists and
 * maps into unmodifiable copies and replace a missing performance availability with NO_DATA.
 * empty() builds a value with no portfolios and zero counts. The bean-style getters repeat the
 * record accessors so callers can use get/is names, such as the PortfolioItem::getType and getId
 * references in the list panel.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceAvailability;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.PortfolioType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable UI model for the portfolio summary.
 */
record PortfolioSummaryPresentation(
        PortfolioSummaryPresentation.Summary summary,
        List<PortfolioSummaryPresentation.PortfolioItem> portfolios,
        List<PortfolioSummaryPresentation.CompositionGroup> compositionGroups,
        List<PortfolioSummaryPresentation.PerformanceSeries> performanceSeries,
        List<PortfolioSummaryPresentation.AssetBreakdown> assetBreakdown,
        List<PortfolioSummaryPresentation.CurrencyBreakdown> currencyBreakdown,
        List<PortfolioSummaryTaskPresenter.Task> tasks) implements Serializable {

    /**
     * Every list argument must be non-null and free of null elements, since List.copyOf throws on
     * either. The copies mean later changes to the caller's lists do not show up here.
     */
    PortfolioSummaryPresentation {
        summary = Objects.requireNonNull(summary, "Summary must not be null");
        portfolios = List.copyOf(portfolios);
        compositionGroups = List.copyOf(compositionGroups);
        performanceSeries = List.copyOf(performanceSeries);
        assetBreakdown = List.copyOf(assetBreakdown);
        currencyBreakdown = List.copyOf(currencyBreakdown);
        tasks = List.copyOf(tasks);
    }

    /**
     * Summary values are null, the flags false and the counts zero, with availability NO_DATA; all
     * lists are empty.
     */
    static PortfolioSummaryPresentation empty() {
        return new PortfolioSummaryPresentation(
                new Summary(null, null, false, 0, Map.of(), Map.of(),
                        null, false, 0, null, null, null, 0, 0,
                        PortfolioPerformanceAvailability.NO_DATA),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of());
    }

    record Summary(
            BigDecimal totalValue,
            Currency aggregationCurrency,
            boolean monetaryAggregationAvailable,
            int portfolioCount,
            Map<AssetClass, BigDecimal> assetAllocation,
            Map<Currency, BigDecimal> currencyExposure,
            BigDecimal weightedPerformanceYtd,
            boolean ytdPerformanceAvailable,
            int valuedPortfolioCount,
            LocalDate oldestValuationDate,
            LocalDate newestValuationDate,
            BigDecimal allocationCoveragePct,
            int currentPortfolioCount,
            int stalePortfolioCount,
            PortfolioPerformanceAvailability performanceAvailability
    ) implements Serializable {

        Summary {
            // Null maps become empty ones; Map.copyOf still throws on null keys or values.
            assetAllocation = assetAllocation == null ? Map.of() : Map.copyOf(assetAllocation);
            currencyExposure = currencyExposure == null ? Map.of() : Map.copyOf(currencyExposure);
            // Guarantees callers never see a null availability.
            performanceAvailability = performanceAvailability != null
                    ? performanceAvailability
                    : PortfolioPerformanceAvailability.NO_DATA;
        }

        /**
         * These getters return the record components unchanged.
         */
        BigDecimal getTotalValue() {
            return totalValue;
        }

        Currency getAggregationCurrency() {
            return aggregationCurrency;
        }

        boolean isMonetaryAggregationAvailable() {
            return monetaryAggregationAvailable;
        }

        int getPortfolioCount() {
            return portfolioCount;
        }

        Map<AssetClass, BigDecimal> getAssetAllocation() {
            return assetAllocation;
        }

        Map<Currency, BigDecimal> getCurrencyExposure() {
            return currencyExposure;
        }

        BigDecimal getWeightedPerformanceYtd() {
            return weightedPerformanceYtd;
        }

        boolean isYtdPerformanceAvailable() {
            return ytdPerformanceAvailable;
        }

        int getValuedPortfolioCount() {
            return valuedPortfolioCount;
        }

        LocalDate getOldestValuationDate() {
            return oldestValuationDate;
        }

        LocalDate getNewestValuationDate() {
            return newestValuationDate;
        }

        BigDecimal getAllocationCoveragePct() {
            return allocationCoveragePct;
        }

        int getCurrentPortfolioCount() {
            return currentPortfolioCount;
        }

        int getStalePortfolioCount() {
            return stalePortfolioCount;
        }

        PortfolioPerformanceAvailability getPerformanceAvailability() {
            return performanceAvailability;
        }
    }

    /**
     * The id may be null; the list panel then creates a fresh mobile card each render instead of
     * caching one.
     */
    record PortfolioItem(
            Long id,
            String name,
            PortfolioType type,
            Currency currency,
            BigDecimal currentValue,
            BigDecimal investedCapital,
            BigDecimal absReturn,
            BigDecimal returnPct,
            BigDecimal ytdReturnPct,
            LocalDate performanceStartDate,
            LocalDate performanceEndDate,
            PortfolioPerformanceAvailability performanceAvailability,
            List<String> personaLabels
    ) implements Serializable {

        PortfolioItem {
            // Null persona labels become an empty list, otherwise an unmodifiable copy.
            personaLabels = personaLabels == null ? List.of() : List.copyOf(personaLabels);
            performanceAvailability = performanceAvailability != null
                    ? performanceAvailability
                    : PortfolioPerformanceAvailability.NO_DATA;
        }

        /**
         * Convenience constructor for items without persona labels; it delegates with an empty
         * list.
         */
        PortfolioItem(
                Long id,
                String name,
                PortfolioType type,
                Currency currency,
                BigDecimal currentValue,
                BigDecimal investedCapital,
                BigDecimal absReturn,
                BigDecimal returnPct,
                BigDecimal ytdReturnPct,
                LocalDate performanceStartDate,
                LocalDate performanceEndDate,
                PortfolioPerformanceAvailability performanceAvailability
        ) {
            this(id, name, type, currency, currentValue, investedCapital, absReturn, returnPct,
                    ytdReturnPct, performanceStartDate, performanceEndDate, performanceAvailability, List.of());
        }

        List<String> getPersonaLabels() {
            return personaLabels;
        }

        Long getId() {
            return id;
        }

        String getName() {
            return name;
        }

        PortfolioType getType() {
            return type;
        }

        Currency getCurrency() {
            return currency;
        }

        BigDecimal getCurrentValue() {
            return currentValue;
        }

        BigDecimal getInvestedCapital() {
            return investedCapital;
        }

        BigDecimal getAbsReturn() {
            return absReturn;
        }

        BigDecimal getReturnPct() {
            return returnPct;
        }

        BigDecimal getYtdReturnPct() {
            return ytdReturnPct;
        }

        LocalDate getPerformanceStartDate() {
            return performanceStartDate;
        }

        LocalDate getPerformanceEndDate() {
            return performanceEndDate;
        }

        PortfolioPerformanceAvailability getPerformanceAvailability() {
            return performanceAvailability;
        }
    }

    record CompositionGroup(
            Currency currency,
            BigDecimal totalValue,
            boolean chartVisible,
            boolean containsNegativeValues,
            boolean containsZeroValues,
            List<CompositionItem> items
    ) implements Serializable {

        /**
         * Unlike the top-level lists, a null item list is accepted here and becomes empty.
         */
        CompositionGroup {
            items = items == null ? List.of() : List.copyOf(items);
        }
    }

    record CompositionItem(
            Long portfolioId,
            String name,
            PortfolioType type,
            BigDecimal value,
            BigDecimal share,
            int aggregatedPortfolioCount
    ) implements Serializable {

        /**
         * True only for a row with no portfolio id that stands for at least one portfolio. For
         * example, id null and count 3 gives true, id null and count 0 gives false, and id 5 and
         * count 3 gives false.
         */
        boolean aggregated() {
            return portfolioId == null && aggregatedPortfolioCount > 0;
        }
    }

    record PerformanceSeries(
            Currency currency,
            List<PortfolioSummaryPresentation.PerformancePoint> points
    ) implements Serializable {

        /**
         * A null point list becomes empty; otherwise the points are copied unmodifiably.
         */
        PerformanceSeries {
            points = points == null ? List.of() : List.copyOf(points);
        }
    }

    record PerformancePoint(LocalDate date, BigDecimal value) implements Serializable {

        LocalDate getDate() { return date; }
        BigDecimal getValue() { return value; }
    }

    /**
     * There is no compact constructor, so the components are stored as given, nulls included.
     */
    record AssetBreakdown(
            AssetClass assetClass,
            BigDecimal amount,
            BigDecimal share
    ) implements Serializable {}

    record CurrencyBreakdown(
            Currency currency,
            BigDecimal amount,
            BigDecimal share
    ) implements Serializable {}
}
