/*
 * Holds an aggregated view over a set of portfolios: a total value in one aggregation currency,
 * breakdowns by asset class and by currency, a YTD performance figure with its availability flag,
 * performance history and series, per-type summaries, and a set of portfolio counts. It is a
 * mutable bean with a no-arg constructor, getters and setters, plus a nested builder that hands
 * eight fields to the eight-argument constructor and applies the rest through setters. The bean
 * and the builder share the same defaults: CHF as aggregation currency, monetary aggregation
 * marked available, an empty performance series and NO_DATA availability. The YTD value and its
 * flag are linked: setting the value derives the flag, while setting the flag directly overrides
 * it, so whichever call comes last wins.
 */
package ch.horizon.finance.dto.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.market.AssetClass;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Getters return and setters store the exact references passed in, so maps and lists handed in are
 * shared with the caller rather than copied.
 */
public class PortfolioSummaryDTO {
    private BigDecimal totalValue;                         // total market value per aggregationCurrency
    /**
     * Defaults to CHF for the no-arg constructor, and the builder carries the same default, so
     * built instances stay at CHF unless aggregationCurrency is called.
     */
    private Currency aggregationCurrency = Currency.CHF;   // currency used for monetary aggregates
    /**
     * Starts true, so a summary that never touches this flag reports monetary aggregates as
     * usable.
     */
    private boolean monetaryAggregationAvailable = true;
    private int portfolioCount;

    private Map<AssetClass, BigDecimal> assetAllocation;
    private Map<Currency, BigDecimal> currencyExposure;    // values per currency

    private BigDecimal weightedPerformanceYtd;
    /**
     * Lets a caller tell a missing YTD figure apart from a present one; it defaults to false and
     * is raised only by setWeightedPerformanceYtd, the builder or an explicit setter call, never
     * by the eight-argument constructor.
     */
    private boolean ytdPerformanceAvailable;

    private int valuedPortfolioCount;
    private LocalDate oldestValuationDate;
    private LocalDate newestValuationDate;
    private BigDecimal allocationCoveragePct;

    private List<PortfolioPerformancePointDTO> performanceHistory;

    /**
     * Unlike the other lists this starts as an empty immutable List.of(), so a fresh object
     * returns an empty list rather than null, but adding to that default throws
     * UnsupportedOperationException; replace the list through the setter instead.
     */
    private List<PortfolioPerformanceSeriesDTO> performanceSeries = List.of();
    private List<PortfolioPerformanceSummaryDTO> portfolioPerformanceSummary;
    private List<PortfolioTypeSummaryDTO> typeSummaries;

    private int currentPortfolioCount;
    private int stalePortfolioCount;
    private int missingValueCount;
    private int incompleteAllocationCount;
    private int allocationReviewCount;
    private int performanceEligibleCount;
    /**
     * Starts at NO_DATA in both the bean and the builder, so summaries that never set it report no
     * performance data.
     */
    private PortfolioPerformanceAvailability performanceAvailability = PortfolioPerformanceAvailability.NO_DATA;

    /**
     * Leaves every field at its declared default: null for the value, maps, dates, coverage and
     * all lists except performanceSeries, zero for the counts, and false for the YTD flag.
     */
    public PortfolioSummaryDTO() {
    }

    /**
     * Sets only these eight fields; the others keep their declared defaults, which is why build()
     * follows this call with setter calls for the rest.
     */
    public PortfolioSummaryDTO(BigDecimal totalValue,
                               int portfolioCount,
                               Map<AssetClass, BigDecimal> assetAllocation,
                               Map<Currency, BigDecimal> currencyExposure,
                               BigDecimal weightedPerformanceYtd,
                               List<PortfolioPerformancePointDTO> performanceHistory,
                               List<PortfolioPerformanceSummaryDTO> portfolioPerformanceSummary,
                               List<PortfolioTypeSummaryDTO> typeSummaries) {
        this.totalValue = totalValue;
        this.portfolioCount = portfolioCount;
        this.assetAllocation = assetAllocation;
        this.currencyExposure = currencyExposure;
        // Assigned directly rather than through setWeightedPerformanceYtd, so
        // ytdPerformanceAvailable stays false here even for a non-null value; a caller using this
        // constructor alone must set the flag separately.
        this.weightedPerformanceYtd = weightedPerformanceYtd;
        this.performanceHistory = performanceHistory;
        this.portfolioPerformanceSummary = portfolioPerformanceSummary;
        this.typeSummaries = typeSummaries;
    }

    /**
     * Returns a fresh builder on each call, so no two callers share builder state through this
     * method.
     */
    public static PortfolioSummaryDTOBuilder builder() {
        return new PortfolioSummaryDTOBuilder();
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(BigDecimal totalValue) {
        this.totalValue = totalValue;
    }

    public Currency getAggregationCurrency() {
        return aggregationCurrency;
    }

    public void setAggregationCurrency(Currency aggregationCurrency) {
        this.aggregationCurrency = aggregationCurrency;
    }

    public boolean isMonetaryAggregationAvailable() {
        return monetaryAggregationAvailable;
    }

    public void setMonetaryAggregationAvailable(boolean monetaryAggregationAvailable) {
        this.monetaryAggregationAvailable = monetaryAggregationAvailable;
    }

    public int getPortfolioCount() {
        return portfolioCount;
    }

    public void setPortfolioCount(int portfolioCount) {
        this.portfolioCount = portfolioCount;
    }

    public Map<AssetClass, BigDecimal> getAssetAllocation() {
        return assetAllocation;
    }

    public void setAssetAllocation(Map<AssetClass, BigDecimal> assetAllocation) {
        this.assetAllocation = assetAllocation;
    }

    public Map<Currency, BigDecimal> getCurrencyExposure() {
        return currencyExposure;
    }

    public void setCurrencyExposure(Map<Currency, BigDecimal> currencyExposure) {
        this.currencyExposure = currencyExposure;
    }

    public BigDecimal getWeightedPerformanceYtd() {
        return weightedPerformanceYtd;
    }

    // also marks YTD performance as available whenever a value is set
    public void setWeightedPerformanceYtd(BigDecimal weightedPerformanceYtd) {
        this.weightedPerformanceYtd = weightedPerformanceYtd;
        // A null value clears the flag, so passing null after a value was set marks YTD
        // performance unavailable again.
        this.ytdPerformanceAvailable = weightedPerformanceYtd != null;
    }

    public boolean isYtdPerformanceAvailable() {
        return ytdPerformanceAvailable;
    }

    /**
     * Overrides whatever setWeightedPerformanceYtd derived; for example, setting 0.05 and then
     * calling this with false leaves the value stored but reported as unavailable.
     */
    public void setYtdPerformanceAvailable(boolean ytdPerformanceAvailable) {
        this.ytdPerformanceAvailable = ytdPerformanceAvailable;
    }

    public int getValuedPortfolioCount() {
        return valuedPortfolioCount;
    }

    public void setValuedPortfolioCount(int valuedPortfolioCount) {
        this.valuedPortfolioCount = valuedPortfolioCount;
    }

    public LocalDate getOldestValuationDate() {
        return oldestValuationDate;
    }

    public void setOldestValuationDate(LocalDate oldestValuationDate) {
        this.oldestValuationDate = oldestValuationDate;
    }

    public LocalDate getNewestValuationDate() {
        return newestValuationDate;
    }

    public void setNewestValuationDate(LocalDate newestValuationDate) {
        this.newestValuationDate = newestValuationDate;
    }

    public BigDecimal getAllocationCoveragePct() {
        return allocationCoveragePct;
    }

    public void setAllocationCoveragePct(BigDecimal allocationCoveragePct) {
        this.allocationCoveragePct = allocationCoveragePct;
    }

    public List<PortfolioPerformancePointDTO> getPerformanceHistory() {
        return performanceHistory;
    }

    public void setPerformanceHistory(List<PortfolioPerformancePointDTO> performanceHistory) {
        this.performanceHistory = performanceHistory;
    }

    /**
     * Not null on a fresh object, but a caller can still store null through the setter or the
     * builder.
     */
    public List<PortfolioPerformanceSeriesDTO> getPerformanceSeries() {
        return performanceSeries;
    }

    public void setPerformanceSeries(List<PortfolioPerformanceSeriesDTO> performanceSeries) {
        this.performanceSeries = performanceSeries;
    }

    public List<PortfolioPerformanceSummaryDTO> getPortfolioPerformanceSummary() {
        return portfolioPerformanceSummary;
    }

    public void setPortfolioPerformanceSummary(List<PortfolioPerformanceSummaryDTO> portfolioPerformanceSummary) {
        this.portfolioPerformanceSummary = portfolioPerformanceSummary;
    }

    public List<PortfolioTypeSummaryDTO> getTypeSummaries() {
        return typeSummaries;
    }

    public void setTypeSummaries(List<PortfolioTypeSummaryDTO> typeSummaries) {
        this.typeSummaries = typeSummaries;
    }

    public int getCurrentPortfolioCount() {
        return currentPortfolioCount;
    }

    public void setCurrentPortfolioCount(int currentPortfolioCount) {
        this.currentPortfolioCount = currentPortfolioCount;
    }

    public int getStalePortfolioCount() {
        return stalePortfolioCount;
    }

    public void setStalePortfolioCount(int stalePortfolioCount) {
        this.stalePortfolioCount = stalePortfolioCount;
    }

    public int getMissingValueCount() {
        return missingValueCount;
    }

    public void setMissingValueCount(int missingValueCount) {
        this.missingValueCount = missingValueCount;
    }

    public int getIncompleteAllocationCount() {
        return incompleteAllocationCount;
    }

    public void setIncompleteAllocationCount(int incompleteAllocationCount) {
        this.incompleteAllocationCount = incompleteAllocationCount;
    }

    public int getAllocationReviewCount() {
        return allocationReviewCount;
    }

    public void setAllocationReviewCount(int allocationReviewCount) {
        this.allocationReviewCount = allocationReviewCount;
    }

    public int getPerformanceEligibleCount() {
        return performanceEligibleCount;
    }

    public void setPerformanceEligibleCount(int performanceEligibleCount) {
        this.performanceEligibleCount = performanceEligibleCount;
    }

    /**
     * Defaults to NO_DATA and becomes null only through an explicit call with null.
     */
    public PortfolioPerformanceAvailability getPerformanceAvailability() {
        return performanceAvailability;
    }

    public void setPerformanceAvailability(PortfolioPerformanceAvailability performanceAvailability) {
        this.performanceAvailability = performanceAvailability;
    }

    /**
     * Mirrors the bean's fields and defaults in its own fields and creates a new summary on each
     * build() call; the builder can be reused, and a later build sees any values changed in
     * between while sharing the same map and list references.
     */
    public static class PortfolioSummaryDTOBuilder {
        private BigDecimal totalValue;
        private Currency aggregationCurrency = Currency.CHF;
        private boolean monetaryAggregationAvailable = true;
        private int portfolioCount;
        private Map<AssetClass, BigDecimal> assetAllocation;
        private Map<Currency, BigDecimal> currencyExposure;
        private BigDecimal weightedPerformanceYtd;
        private boolean ytdPerformanceAvailable;
        private int valuedPortfolioCount;
        private LocalDate oldestValuationDate;
        private LocalDate newestValuationDate;
        private BigDecimal allocationCoveragePct;
        private List<PortfolioPerformancePointDTO> performanceHistory;
        /**
         * Same empty List.of() default as the bean, so the built summary's series is empty unless
         * performanceSeries is called.
         */
        private List<PortfolioPerformanceSeriesDTO> performanceSeries = List.of();
        private List<PortfolioPerformanceSummaryDTO> portfolioPerformanceSummary;
        private List<PortfolioTypeSummaryDTO> typeSummaries;
        private int currentPortfolioCount;
        private int stalePortfolioCount;
        private int missingValueCount;
        private int incompleteAllocationCount;
        private int allocationReviewCount;
        private int performanceEligibleCount;
        private PortfolioPerformanceAvailability performanceAvailability = PortfolioPerformanceAvailability.NO_DATA;

        public PortfolioSummaryDTOBuilder totalValue(BigDecimal totalValue) { this.totalValue = totalValue; return this; }
        public PortfolioSummaryDTOBuilder aggregationCurrency(Currency aggregationCurrency) { this.aggregationCurrency = aggregationCurrency; return this; }
        public PortfolioSummaryDTOBuilder monetaryAggregationAvailable(boolean monetaryAggregationAvailable) { this.monetaryAggregationAvailable = monetaryAggregationAvailable; return this; }
        public PortfolioSummaryDTOBuilder portfolioCount(int portfolioCount) { this.portfolioCount = portfolioCount; return this; }
        public PortfolioSummaryDTOBuilder assetAllocation(Map<AssetClass, BigDecimal> assetAllocation) { this.assetAllocation = assetAllocation; return this; }
        public PortfolioSummaryDTOBuilder currencyExposure(Map<Currency, BigDecimal> currencyExposure) { this.currencyExposure = currencyExposure; return this; }
        /**
         * Derives the availability flag from the value just as the bean's setter does: a non-null
         * value turns it on and null turns it off.
         */
        public PortfolioSummaryDTOBuilder weightedPerformanceYtd(BigDecimal weightedPerformanceYtd) { this.weightedPerformanceYtd = weightedPerformanceYtd; this.ytdPerformanceAvailable = weightedPerformanceYtd != null; return this; }
        /**
         * Call order matters: calling this after weightedPerformanceYtd overrides the derived
         * flag, while calling weightedPerformanceYtd afterwards overwrites this choice; for
         * example, weightedPerformanceYtd(x).ytdPerformanceAvailable(false) yields false.
         */
        public PortfolioSummaryDTOBuilder ytdPerformanceAvailable(boolean ytdPerformanceAvailable) { this.ytdPerformanceAvailable = ytdPerformanceAvailable; return this; }
        public PortfolioSummaryDTOBuilder valuedPortfolioCount(int valuedPortfolioCount) { this.valuedPortfolioCount = valuedPortfolioCount; return this; }
        public PortfolioSummaryDTOBuilder oldestValuationDate(LocalDate oldestValuationDate) { this.oldestValuationDate = oldestValuationDate; return this; }
        public PortfolioSummaryDTOBuilder newestValuationDate(LocalDate newestValuationDate) { this.newestValuationDate = newestValuationDate; return this; }
        public PortfolioSummaryDTOBuilder allocationCoveragePct(BigDecimal allocationCoveragePct) { this.allocationCoveragePct = allocationCoveragePct; return this; }
        public PortfolioSummaryDTOBuilder performanceHistory(List<PortfolioPerformancePointDTO> performanceHistory) { this.performanceHistory = performanceHistory; return this; }
        public PortfolioSummaryDTOBuilder performanceSeries(List<PortfolioPerformanceSeriesDTO> performanceSeries) { this.performanceSeries = performanceSeries; return this; }
        public PortfolioSummaryDTOBuilder portfolioPerformanceSummary(List<PortfolioPerformanceSummaryDTO> portfolioPerformanceSummary) { this.portfolioPerformanceSummary = portfolioPerformanceSummary; return this; }
        public PortfolioSummaryDTOBuilder typeSummaries(List<PortfolioTypeSummaryDTO> typeSummaries) { this.typeSummaries = typeSummaries; return this; }
        public PortfolioSummaryDTOBuilder currentPortfolioCount(int currentPortfolioCount) { this.currentPortfolioCount = currentPortfolioCount; return this; }
        public PortfolioSummaryDTOBuilder stalePortfolioCount(int stalePortfolioCount) { this.stalePortfolioCount = stalePortfolioCount; return this; }
        public PortfolioSummaryDTOBuilder missingValueCount(int missingValueCount) { this.missingValueCount = missingValueCount; return this; }
        public PortfolioSummaryDTOBuilder incompleteAllocationCount(int incompleteAllocationCount) { this.incompleteAllocationCount = incompleteAllocationCount; return this; }
        public PortfolioSummaryDTOBuilder allocationReviewCount(int allocationReviewCount) { this.allocationReviewCount = allocationReviewCount; return this; }
        public PortfolioSummaryDTOBuilder performanceEligibleCount(int performanceEligibleCount) { this.performanceEligibleCount = performanceEligibleCount; return this; }
        public PortfolioSummaryDTOBuilder performanceAvailability(PortfolioPerformanceAvailability performanceAvailability) { this.performanceAvailability = performanceAvailability; return this; }

        /**
         * Passes the eight constructor fields first and then applies the others through setters; a
         * new field must be added to the builder fields, to a builder method and to one of these
         * two steps, or its value is silently dropped.
         */
        public PortfolioSummaryDTO build() {
            PortfolioSummaryDTO dto = new PortfolioSummaryDTO(
                    totalValue,
                    portfolioCount,
                    assetAllocation,
                    currencyExposure,
                    weightedPerformanceYtd,
                    performanceHistory,
                    portfolioPerformanceSummary,
                    typeSummaries
            );
            dto.setAggregationCurrency(aggregationCurrency);
            dto.setMonetaryAggregationAvailable(monetaryAggregationAvailable);
            // Applies the builder's own flag directly, so the flag reaches the summary even though
            // the constructor ignores it; with no YTD call at all it stays false.
            dto.setYtdPerformanceAvailable(ytdPerformanceAvailable);
            dto.setValuedPortfolioCount(valuedPortfolioCount);
            dto.setOldestValuationDate(oldestValuationDate);
            dto.setNewestValuationDate(newestValuationDate);
            dto.setAllocationCoveragePct(allocationCoveragePct);
            // Copies the builder's reference as it is, so an explicit performanceSeries(null)
            // replaces the empty default with null.
            dto.setPerformanceSeries(performanceSeries);
            dto.setCurrentPortfolioCount(currentPortfolioCount);
            dto.setStalePortfolioCount(stalePortfolioCount);
            dto.setMissingValueCount(missingValueCount);
            dto.setIncompleteAllocationCount(incompleteAllocationCount);
            dto.setAllocationReviewCount(allocationReviewCount);
            dto.setPerformanceEligibleCount(performanceEligibleCount);
            dto.setPerformanceAvailability(performanceAvailability);
            return dto;
        }
    }
}
