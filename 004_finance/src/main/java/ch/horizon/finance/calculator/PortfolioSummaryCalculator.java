/*
 * Builds a portfolio summary from a prepared context of portfolios, latest and year-start
 * snapshots, inception data, cashflow aggregates, optional transactions and monthly values. Sums
 * across portfolios such as total value, allocation and weighted returns are produced only when
 * every valued portfolio shares one currency. Each valued portfolio gets inception-to-date and
 * year-to-date figures. These use a modified Dietz window over its transactions when the
 * transaction list is present, and otherwise simple Dietz over the aggregated cashflows.
 * Per-portfolio results are then rolled up by portfolio type and into one overall availability
 * status. The injected clock fixes "today" for every freshness and year-start decision.
 */
package ch.horizon.finance.calculator;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.portfolio.PortfolioCashflowDTO;
import ch.horizon.finance.dto.portfolio.PortfolioInceptionDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceAvailability;
import ch.horizon.finance.dto.portfolio.PortfolioPerformancePointDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceResult;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceSeriesDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceSummaryDTO;
import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;
import ch.horizon.finance.dto.portfolio.PortfolioTypeSummaryDTO;
import ch.horizon.finance.dto.projection.MonthlyPortfolioValueProjection;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioFreshnessPolicy;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.portfolio.TransactionType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Holds no per-call state beyond the clock and the helper calculator, so one instance can serve
 * concurrent calls.
 */
@Component
public class PortfolioSummaryCalculator {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final BigDecimal TWO = BigDecimal.valueOf(2);
    /**
     * Scale used when halving net cashflows for the simple Dietz denominator, kept well above the
     * two decimals of the final percentages.
     */
    private static final int CALC_SCALE = 12;
    /**
     * Source of today's date, which drives staleness and the start of the year; a fixed clock
     * makes every result reproducible.
     */
    private final Clock clock;
    /**
     * Created here rather than injected, so the modified Dietz behaviour cannot be swapped through
     * the constructor.
     */
    private final PerformanceCalculator performanceCalculator;

    public PortfolioSummaryCalculator(Clock clock) {
        this.clock = clock;
        this.performanceCalculator = new PerformanceCalculator();
    }

    /**
     * First collects context-wide facts: currency agreement, totals, allocation, series and lookup
     * maps. A first pass over every portfolio counts freshness and allocation quality. A second
     * pass over portfolios with a latest snapshot and a currency computes returns, and the result
     * is a rolled-up availability.
     */
    public PortfolioSummaryDTO calculateSummary(
            PortfolioSummaryContext context
    ) {
        // Decides whether amounts from different portfolios may be added; every cross-portfolio
        // sum below is gated on this.
        MonetaryAggregation monetaryAggregation =
                monetaryAggregation(context.portfolios(), context.latestSnapshots());

        // Null both for mixed currencies and for no snapshots at all, since the aggregation
        // reports available when the snapshot map is empty.
        BigDecimal totalValue =
                monetaryAggregation.available() && !context.latestSnapshots().isEmpty()
                        ? calculateTotalValue(context.latestSnapshots().values())
                        : null;

        Map<AssetClass, BigDecimal> assetAllocation =
                monetaryAggregation.available()
                        ? calculateAssetAllocation(context.portfolios(), context.latestSnapshots())
                        : Map.of();

        List<PortfolioPerformanceSeriesDTO> performanceSeries =
                buildPerformanceSeries(context.portfolios(), context.monthlyPortfolioValues());

        // The single-series history is filled only when exactly one currency appears in the
        // monthly data; with two currencies it stays empty and only the per-currency series carry
        // points.
        List<PortfolioPerformancePointDTO> performanceHistory =
                performanceSeries.size() == 1 ? performanceSeries.get(0).points() : List.of();

        // Keyed by portfolio id; Collectors.toMap throws IllegalStateException on a duplicate key,
        // so each portfolio may appear at most once here and in both cashflow lists.
        Map<Long, PortfolioSnapshot> ytdStartMap =
                context.ytdStartSnapshots().stream()
                        .collect(Collectors.toMap(
                                s -> s.getPortfolio().getId(),
                                s -> s
                        ));

        // A null net cashflow on the aggregate becomes zero through the helper, so the map never
        // holds null values.
        Map<Long, BigDecimal> itdCashflowMap =
                context.itdCashflows().stream()
                        .collect(Collectors.toMap(
                                PortfolioCashflowDTO::getPortfolioId,
                                PortfolioSummaryCalculator::netCashflow
                        ));

        Map<Long, BigDecimal> ytdCashflowMap =
                context.ytdCashflows().stream()
                        .collect(Collectors.toMap(
                                PortfolioCashflowDTO::getPortfolioId,
                                PortfolioSummaryCalculator::netCashflow
                        ));

        // Transactions that are null or lack a portfolio id are dropped; a null list yields an
        // empty map and switches all return logic to the aggregated cashflow path.
        Map<Long, List<PortfolioTransaction>> transactionsByPortfolio =
                context.transactions() == null
                        ? Map.of()
                        : context.transactions().stream()
                                .filter(Objects::nonNull)
                                .filter(transaction ->
                                        transaction.getPortfolio() != null
                                                && transaction.getPortfolio().getId() != null)
                                .collect(Collectors.groupingBy(
                                        transaction -> transaction.getPortfolio().getId()
                                ));

        // An empty but non-null transaction list still counts as exact data, in which case every
        // window simply sees zero cashflow.
        boolean exactTransactionDataAvailable = context.transactions() != null;

        List<PortfolioPerformanceSummaryDTO> individualSummaries = new ArrayList<>();
        Map<PortfolioType, TypeAccumulator> typeAccumulators = new EnumMap<>(PortfolioType.class);

        // Overall year-to-date numerator and denominator are summed separately so the final
        // percentage is capital-weighted rather than an average of percentages.
        BigDecimal overallYtdAbsReturn = BigDecimal.ZERO;
        BigDecimal overallYtdDenominator = BigDecimal.ZERO;
        int performanceEligibleCount = 0;
        int missingBaselineCount = 0;
        int insufficientHistoryCount = 0;
        int nonPositiveCapitalBaseCount = 0;
        int currentPortfolioCount = 0;
        int stalePortfolioCount = 0;
        int incompleteAllocationCount = 0;
        int allocationReviewCount = 0;
        // A clock date in mid-March gives the first of January of the same year as firstOfYear.
        LocalDate today = LocalDate.now(clock);
        LocalDate firstOfYear = today.withDayOfYear(1);

        // Counts every listed portfolio, including those with no snapshot. Freshness is counted
        // only when a dated latest snapshot exists, so current plus stale may be below the
        // portfolio count.
        for (Portfolio portfolio : context.portfolios()) {

            PortfolioSnapshot latest =
                    context.latestSnapshots().get(portfolio.getId());

            if (latest != null && latest.getSnapshotDate() != null) {
                if (PortfolioFreshnessPolicy
                        .isStale(
                                portfolio.getType(),
                                latest.getSnapshotDate(),
                                today
                        )) {
                    stalePortfolioCount++;
                } else {
                    currentPortfolioCount++;
                }
            }

            // Any allocation entry whose class is not a customer exposure class flags the
            // portfolio for review; null entries and null classes are ignored, but the list itself
            // is streamed directly and must not be null.
            boolean reviewRequired =
                    portfolio.getAssetAllocations()
                            .stream()
                            .filter(Objects::nonNull)
                            .map(AssetAllocationEntry::getAssetClass)
                            .filter(Objects::nonNull)
                            .anyMatch(assetClass ->
                                    !assetClass.isCustomerExposureClass());

            if (reviewRequired) {
                allocationReviewCount++;
            }

            // Sums only the percentages of customer exposure classes; for example entries of 60
            // and 40 give 100, while 60 and 30 give 90.
            BigDecimal supportedAllocation =
                    portfolio.getAssetAllocations()
                            .stream()
                            .filter(Objects::nonNull)
                            .filter(entry ->
                                    entry.getAssetClass() != null
                                            && entry.getAssetClass().isCustomerExposureClass())
                            .map(AssetAllocationEntry::getPercentage)
                            .filter(Objects::nonNull)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

            // compareTo ignores scale, so 100.00 counts as complete; an empty allocation sums to
            // zero and is therefore incomplete.
            if (reviewRequired || supportedAllocation.compareTo(HUNDRED) != 0) {
                incompleteAllocationCount++;
            }
        }

        // Portfolios without a latest snapshot or without a currency get no individual summary and
        // no type contribution.
        for (Portfolio p : context.portfolios()) {

            PortfolioSnapshot latest =
                    context.latestSnapshots().get(p.getId());

            if (latest == null || p.getCurrency() == null) {
                continue;
            }

            Long pId = p.getId();
            // A snapshot with a null amount is valued at zero rather than skipped.
            BigDecimal currentValue = amountOf(latest);

            PortfolioInceptionDTO inception =
                    context.inceptionData().get(pId);

            BigDecimal initialInvestment =
                    inception != null
                            ? inception.earliestAmount()
                            : BigDecimal.ZERO;

            List<PortfolioTransaction> portfolioTransactions =
                    transactionsByPortfolio.getOrDefault(pId, List.of());

            BigDecimal totalInvestedCapital;
            BigDecimal itdAbsReturn;
            BigDecimal itdReturnPct;

            // Modified Dietz runs only with transaction data and an inception date strictly before
            // the latest valuation; equal dates fall to the branch below.
            if (exactTransactionDataAvailable
                    && inception != null
                    && inception.earliestDate() != null
                    && latest.getSnapshotDate() != null
                    && inception.earliestDate().isBefore(latest.getSnapshotDate())) {
                PortfolioPerformanceResult itdResult =
                        calculatePerformanceWindow(
                                initialInvestment,
                                inception.earliestDate(),
                                currentValue,
                                latest.getSnapshotDate(),
                                portfolioTransactions
                        );

                // Invested capital is the inception amount plus the window's net cashflow; for
                // example 1000 initial, a 500 inflow and a 200 outflow give 1300.
                totalInvestedCapital =
                        initialInvestment.add(itdResult.totalNetCashflow());
                itdAbsReturn = itdResult.absoluteReturn();
                itdReturnPct =
                        percent(itdResult.modifiedDietzReturn());
            } else {
                // Reached when the window cannot run. With transaction data the cashflows are
                // still summed but the percentage stays null. Without it the aggregated
                // inception-to-date cashflow is used, and the percentage is simple return on
                // invested capital. For example a value of 1500 against 1300 invested gives 200
                // and 15.38.
                BigDecimal netCashflowsSinceInception;

                if (exactTransactionDataAvailable) {
                    // The helper returns zero when either bound date is null, so a missing
                    // inception leaves invested capital equal to the zero initial investment.
                    netCashflowsSinceInception =
                            netCashflow(
                                    portfolioTransactions,
                                    inception != null
                                            ? inception.earliestDate()
                                            : null,
                                    latest.getSnapshotDate()
                            );
                } else {
                    netCashflowsSinceInception =
                            itdCashflowMap.getOrDefault(pId, BigDecimal.ZERO);
                }

                totalInvestedCapital =
                        initialInvestment.add(netCashflowsSinceInception);
                itdAbsReturn = currentValue.subtract(totalInvestedCapital);
                itdReturnPct =
                        exactTransactionDataAvailable
                                ? null
                                : calculateReturnPct(itdAbsReturn, totalInvestedCapital);
            }

            PortfolioSnapshot ytdStart =
                    ytdStartMap.get(pId);

            // One status per portfolio; only AVAILABLE leads to a year-to-date return below.
            PortfolioPerformanceAvailability availability =
                    performanceAvailability(
                            p,
                            ytdStart,
                            latest,
                            firstOfYear,
                            today
                    );

            // Without a year-start baseline, fall back to the window from the earliest snapshot of this year
            if (availability == PortfolioPerformanceAvailability.MISSING_BASELINE
                    && exactTransactionDataAvailable
                    && ytdStart != null
                    && ytdStart.getSnapshotDate() != null
                    && latest.getSnapshotDate() != null
                    && ytdStart.getSnapshotDate().isBefore(latest.getSnapshotDate())) {

                // The fallback window replaces the inception-to-date figures, so invested capital,
                // absolute return and return percentage then describe the span from this year's
                // earliest snapshot to the latest valuation.
                PortfolioPerformanceResult fallbackResult =
                        calculatePerformanceWindow(
                                amountOf(ytdStart),
                                ytdStart.getSnapshotDate(),
                                currentValue,
                                latest.getSnapshotDate(),
                                portfolioTransactions
                        );

                totalInvestedCapital =
                        amountOf(ytdStart).add(fallbackResult.totalNetCashflow());

                itdAbsReturn = fallbackResult.absoluteReturn();
                itdReturnPct = percent(fallbackResult.modifiedDietzReturn());

                // The overwritten figures are kept even when the average capital is non-positive;
                // only the status changes. In either case the year-to-date block below is skipped.
                if (fallbackResult.averageInvestedCapital()
                        .compareTo(BigDecimal.ZERO) <= 0) {
                    availability =
                            PortfolioPerformanceAvailability
                                    .NON_POSITIVE_CAPITAL_BASE;
                }
            }

            // Zero numerator and denominator let non-available portfolios pass through the sums
            // without effect, while the percentage stays null.
            BigDecimal ytdReturnPct = null;
            BigDecimal ytdAbsReturn = BigDecimal.ZERO;
            BigDecimal ytdDenominator = BigDecimal.ZERO;

            // AVAILABLE guarantees a year-start snapshot with a date before a dated latest
            // valuation, so the calls below need no further null checks.
            if (availability == PortfolioPerformanceAvailability.AVAILABLE) {
                if (exactTransactionDataAvailable) {

                    // The window starts after the baseline date and includes the latest valuation
                    // date, so transactions on the baseline day are treated as already in the
                    // baseline value.
                    PortfolioPerformanceResult ytdResult =
                            calculatePerformanceWindow(
                                    amountOf(ytdStart),
                                    ytdStart.getSnapshotDate(),
                                    currentValue,
                                    latest.getSnapshotDate(),
                                    portfolioTransactions
                            );

                    // A non-positive average capital makes the percentage meaningless, so the
                    // portfolio is downgraded instead of contributing.
                    if (ytdResult.averageInvestedCapital()
                            .compareTo(BigDecimal.ZERO) <= 0) {
                        availability =
                                PortfolioPerformanceAvailability
                                        .NON_POSITIVE_CAPITAL_BASE;
                    } else {
                        ytdAbsReturn = ytdResult.absoluteReturn();
                        ytdDenominator = ytdResult.averageInvestedCapital();
                        ytdReturnPct =
                                percent(ytdResult.modifiedDietzReturn());
                    }
                } else {

                    // Simple Dietz: start 10000, end 11000 and net inflow 600 give an absolute
                    // return of 400. The denominator is 10000 + 300 = 10300, and the return is 400
                    // × 100 / 10300 = 3.88.
                    BigDecimal ytdNetCashflow =
                            ytdCashflowMap.getOrDefault(pId, BigDecimal.ZERO);

                    ytdAbsReturn =
                            currentValue
                                    .subtract(amountOf(ytdStart))
                                    .subtract(ytdNetCashflow);

                    // Simple Dietz: net cashflows are assumed to occur mid-period
                    ytdDenominator =
                            amountOf(ytdStart)
                                    .add(ytdNetCashflow.divide(
                                            TWO,
                                            CALC_SCALE,
                                            RoundingMode.HALF_UP
                                    ));

                    // Large outflows can make the denominator non-positive, for example a start of
                    // 100 with a net outflow of 300 gives 100 − 150 = −50.
                    if (ytdDenominator.compareTo(BigDecimal.ZERO) <= 0) {
                        availability =
                                PortfolioPerformanceAvailability
                                        .NON_POSITIVE_CAPITAL_BASE;
                    } else {
                        ytdReturnPct =
                                calculateReturnPct(ytdAbsReturn, ytdDenominator);
                    }
                }

                // Rechecked because either branch may have downgraded the status; only portfolios
                // still available add to the overall sums.
                if (availability == PortfolioPerformanceAvailability.AVAILABLE) {
                    performanceEligibleCount++;
                    overallYtdAbsReturn =
                            overallYtdAbsReturn.add(ytdAbsReturn);
                    overallYtdDenominator =
                            overallYtdDenominator.add(ytdDenominator);
                }
            }

            // AVAILABLE, NO_DATA and STALE_END_VALUE are not counted here; staleness is counted by
            // the freshness pass instead.
            switch (availability) {
                case MISSING_BASELINE -> missingBaselineCount++;
                case INSUFFICIENT_HISTORY -> insufficientHistoryCount++;
                case NON_POSITIVE_CAPITAL_BASE -> nonPositiveCapitalBaseCount++;
                default -> {
                }
            }

            individualSummaries.add(
                    PortfolioPerformanceSummaryDTO.builder()
                            .id(pId)
                            .name(p.getName())
                            .type(p.getType())
                            .currency(p.getCurrency())
                            .currentValue(currentValue)
                            .investedCapital(totalInvestedCapital)
                            .absReturn(itdAbsReturn)
                            .returnPct(itdReturnPct)
                            .ytdReturnPct(ytdReturnPct)
                            .inceptionYear(
                                    inception != null
                                            && inception.earliestDate() != null
                                            ? inception.earliestDate().getYear()
                                            : null
                            )
                            .performanceStartDate(
                                    performanceStartDate(
                                            availability,
                                            ytdStart,
                                            inception,
                                            latest
                                    )
                            )
                            .performanceEndDate(latest.getSnapshotDate())
                            .performanceAvailability(availability)
                            .build()
            );

            // Type roll-ups are skipped entirely when currencies are mixed, because their sums
            // would add unlike amounts.
            if (monetaryAggregation.available() && p.getType() != null) {

                TypeAccumulator acc =
                        typeAccumulators.computeIfAbsent(
                                p.getType(),
                                t -> new TypeAccumulator()
                        );

                // Invested capital is passed into the accumulator's cashflow slot, and
                // year-to-date values only for available portfolios so the type percentage covers
                // the same set as the overall one.
                acc.add(
                        currentValue,
                        totalInvestedCapital,
                        availability == PortfolioPerformanceAvailability.AVAILABLE
                                ? ytdAbsReturn
                                : null,
                        availability == PortfolioPerformanceAvailability.AVAILABLE
                                ? ytdDenominator
                                : null
                );
            }
        }

        // Iterating the EnumMap returns type summaries in the enum's declaration order.
        List<PortfolioTypeSummaryDTO> typeSummaries =
                typeAccumulators.entrySet().stream()
                        .map(e -> e.getValue().toDTO(e.getKey()))
                        .collect(Collectors.toList());

        // Counts snapshot map entries, which can differ from the number of portfolios that
        // received an individual summary.
        int valuedPortfolioCount = context.latestSnapshots().size();

        PortfolioPerformanceAvailability summaryAvailability =
                summaryPerformanceAvailability(
                        monetaryAggregation,
                        valuedPortfolioCount,
                        performanceEligibleCount,
                        stalePortfolioCount,
                        missingBaselineCount,
                        insufficientHistoryCount,
                        nonPositiveCapitalBaseCount
                );

        // Downgrades an AVAILABLE result when the summed year-to-date denominator is not positive,
        // so the weighted percentage is never divided by zero or a negative base.
        if (summaryAvailability == PortfolioPerformanceAvailability.AVAILABLE
                && overallYtdDenominator.compareTo(BigDecimal.ZERO) <= 0) {
            summaryAvailability =
                    PortfolioPerformanceAvailability.NON_POSITIVE_CAPITAL_BASE;
        }

        boolean ytdAvailable =
                summaryAvailability == PortfolioPerformanceAvailability.AVAILABLE
                        && overallYtdDenominator.compareTo(BigDecimal.ZERO) > 0;

        // missingValueCount is clamped at zero because the snapshot map may hold more entries than
        // the portfolio list. Currency exposure is computed even for mixed currencies, since each
        // sum stays within one currency.
        return PortfolioSummaryDTO.builder()
                .totalValue(totalValue)
                .aggregationCurrency(monetaryAggregation.currency())
                .monetaryAggregationAvailable(monetaryAggregation.available())
                .portfolioCount(context.portfolios().size())
                .valuedPortfolioCount(valuedPortfolioCount)
                .currentPortfolioCount(currentPortfolioCount)
                .stalePortfolioCount(stalePortfolioCount)
                .missingValueCount(
                        Math.max(
                                0,
                                context.portfolios().size()
                                        - valuedPortfolioCount
                        )
                )
                .incompleteAllocationCount(incompleteAllocationCount)
                .allocationReviewCount(allocationReviewCount)
                .performanceEligibleCount(performanceEligibleCount)
                .performanceAvailability(summaryAvailability)
                .oldestValuationDate(
                        oldestValuationDate(
                                context.latestSnapshots().values()
                        )
                )
                .newestValuationDate(
                        newestValuationDate(
                                context.latestSnapshots().values()
                        )
                )
                .allocationCoveragePct(
                        monetaryAggregation.available()
                                ? allocationCoverage(
                                        assetAllocation,
                                        totalValue
                                )
                                : null
                )
                .assetAllocation(assetAllocation)
                .currencyExposure(
                        calculateCurrencyExposure(
                                context.portfolios(),
                                context.latestSnapshots()
                        )
                )
                .performanceHistory(performanceHistory)
                .performanceSeries(performanceSeries)
                .weightedPerformanceYtd(
                        ytdAvailable
                                ? calculateReturnPct(
                                        overallYtdAbsReturn,
                                        overallYtdDenominator
                                )
                                : null
                )
                .ytdPerformanceAvailable(ytdAvailable)
                .portfolioPerformanceSummary(individualSummaries)
                .typeSummaries(typeSummaries)
                .build();
    }

    /**
     * Runs the full calculation and then blanks the per-currency exposure, the series and the type
     * summaries, so the returned DTO must be mutable.
     */
    public PortfolioSummaryDTO calculateDashboardSummary(
            PortfolioSummaryContext context
    ) {
        PortfolioSummaryDTO summary = calculateSummary(context);
        summary.setCurrencyExposure(Map.of());
        summary.setPerformanceSeries(List.of());
        summary.setTypeSummaries(List.of());
        return summary;
    }

    /**
     * Restricts transactions to those dated after the start date and up to and including the end
     * date, skipping undated ones. The filtered list is passed twice to the performance
     * calculator. Both dates must be non-null, which every caller checks first.
     */
    private PortfolioPerformanceResult calculatePerformanceWindow(
            BigDecimal startValue,
            LocalDate startDate,
            BigDecimal endValue,
            LocalDate endDate,
            List<PortfolioTransaction> transactions
    ) {
        List<PortfolioTransaction> transactionsInPeriod =
                transactions.stream()
                        .filter(transaction ->
                                transaction.getTransactionDate() != null)
                        .filter(transaction ->
                                transaction.getTransactionDate().isAfter(startDate))
                        .filter(transaction ->
                                !transaction.getTransactionDate().isAfter(endDate))
                        .toList();

        return performanceCalculator.calculatePerformance(
                startValue,
                endValue,
                startDate,
                endDate,
                transactionsInPeriod,
                transactionsInPeriod
        );
    }

    /**
     * Uses the same half-open date window as the performance window. INFLOW amounts count positive
     * and every other type negative, so an inflow of 500 and an outflow of 200 net to 300.
     */
    private BigDecimal netCashflow(
            List<PortfolioTransaction> transactions,
            LocalDate startExclusive,
            LocalDate endInclusive
    ) {
        if (startExclusive == null || endInclusive == null) {
            return BigDecimal.ZERO;
        }

        return transactions.stream()
                .filter(transaction ->
                        transaction.getTransactionDate() != null)
                .filter(transaction ->
                        transaction.getTransactionDate().isAfter(startExclusive))
                .filter(transaction ->
                        !transaction.getTransactionDate().isAfter(endInclusive))
                .map(transaction ->
                        transaction.getType() == TransactionType.INFLOW
                                ? transaction.getAmount()
                                : transaction.getAmount().negate()
                )
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Turns a ratio into a two-decimal percentage, for example 0.053478 becomes 5.35; null stays
     * null.
     */
    private BigDecimal percent(BigDecimal ratio) {
        return ratio == null
                ? null
                : ratio.multiply(HUNDRED)
                        .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The order of checks decides which reason wins. Staleness is tested before the baseline, so a
     * stale portfolio without a baseline reports STALE_END_VALUE. A baseline on or after the end
     * date reports INSUFFICIENT_HISTORY before anything else.
     */
    private PortfolioPerformanceAvailability performanceAvailability(
            Portfolio portfolio,
            PortfolioSnapshot start,
            PortfolioSnapshot end,
            LocalDate firstOfYear,
            LocalDate today
    ) {
        if (end == null || end.getSnapshotDate() == null) {
            return PortfolioPerformanceAvailability.NO_DATA;
        }

        if (start != null
                && start.getSnapshotDate() != null
                && !start.getSnapshotDate().isBefore(end.getSnapshotDate())) {
            return PortfolioPerformanceAvailability.INSUFFICIENT_HISTORY;
        }

        if (PortfolioFreshnessPolicy
                .isStale(
                        portfolio.getType(),
                        end.getSnapshotDate(),
                        today
                )) {
            return PortfolioPerformanceAvailability.STALE_END_VALUE;
        }

        if (start == null || start.getSnapshotDate() == null) {
            return PortfolioPerformanceAvailability
                    .MISSING_BASELINE;
        }

        LocalDate lastDayOfPreviousYear =
                firstOfYear.minusDays(1);

        // The baseline must be valued on the last day of the previous year or the first day of this year
        if (!start.getSnapshotDate().equals(lastDayOfPreviousYear)
                && !start.getSnapshotDate().equals(firstOfYear)) {
            return PortfolioPerformanceAvailability
                    .MISSING_BASELINE;
        }

        if (end.getSnapshotDate().isBefore(firstOfYear)) {
            return PortfolioPerformanceAvailability
                    .INSUFFICIENT_HISTORY;
        }

        return PortfolioPerformanceAvailability.AVAILABLE;
    }

    /**
     * Mixed currencies override everything, and no valued portfolio means NO_DATA. When every
     * valued portfolio is eligible the result is AVAILABLE. If none is eligible and all share one
     * reason, that reason is returned. Any other mix, for example two stale and one missing
     * baseline out of three, gives INCOMPLETE_COVERAGE.
     */
    private PortfolioPerformanceAvailability summaryPerformanceAvailability(
            MonetaryAggregation monetaryAggregation,
            int valuedPortfolioCount,
            int eligiblePortfolioCount,
            int stalePortfolioCount,
            int missingBaselineCount,
            int insufficientHistoryCount,
            int nonPositiveCapitalBaseCount
    ) {
        if (!monetaryAggregation.available()) {
            return PortfolioPerformanceAvailability.MIXED_CURRENCIES;
        }

        if (valuedPortfolioCount == 0) {
            return PortfolioPerformanceAvailability.NO_DATA;
        }

        if (eligiblePortfolioCount == valuedPortfolioCount) {
            return PortfolioPerformanceAvailability.AVAILABLE;
        }

        if (eligiblePortfolioCount == 0
                && nonPositiveCapitalBaseCount == valuedPortfolioCount) {
            return PortfolioPerformanceAvailability
                    .NON_POSITIVE_CAPITAL_BASE;
        }

        if (eligiblePortfolioCount == 0
                && insufficientHistoryCount == valuedPortfolioCount) {
            return PortfolioPerformanceAvailability
                    .INSUFFICIENT_HISTORY;
        }

        if (eligiblePortfolioCount == 0
                && stalePortfolioCount == valuedPortfolioCount) {
            return PortfolioPerformanceAvailability
                    .STALE_END_VALUE;
        }

        if (eligiblePortfolioCount == 0
                && missingBaselineCount == valuedPortfolioCount) {
            return PortfolioPerformanceAvailability
                    .MISSING_BASELINE;
        }

        return PortfolioPerformanceAvailability
                .INCOMPLETE_COVERAGE;
    }

    /**
     * Static so the type accumulator can share it; returns null for a null or non-positive
     * denominator, otherwise absReturn × 100 / denominator rounded half up to two decimals.
     */
    private static BigDecimal calculateReturnPct(
            BigDecimal absReturn,
            BigDecimal denominator
    ) {
        if (denominator == null
                || denominator.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }

        return absReturn.multiply(HUNDRED)
                .divide(denominator, 2, RoundingMode.HALF_UP);
    }

    /**
     * Chooses the date the reported return window starts from, matching the figures that were
     * actually computed where possible.
     */
    private LocalDate performanceStartDate(
            PortfolioPerformanceAvailability availability,
            PortfolioSnapshot ytdStart,
            PortfolioInceptionDTO inception,
            PortfolioSnapshot latest
    ) {
        // Both statuses only arise with a dated year-start snapshot, so its date is the window
        // start.
        if ((availability == PortfolioPerformanceAvailability.AVAILABLE
                || availability == PortfolioPerformanceAvailability
                        .NON_POSITIVE_CAPITAL_BASE)
                && ytdStart != null) {
            return ytdStart.getSnapshotDate();
        }

        // The date conditions are the same as those of the fallback window in calculateSummary.
        if (availability == PortfolioPerformanceAvailability
                .MISSING_BASELINE
                && ytdStart != null
                && ytdStart.getSnapshotDate() != null
                && latest != null
                && latest.getSnapshotDate() != null
                && ytdStart.getSnapshotDate()
                        .isBefore(latest.getSnapshotDate())) {
            return ytdStart.getSnapshotDate();
        }

        // Otherwise the window is inception-based, or null when no inception data exists.
        return inception != null ? inception.earliestDate() : null;
    }

    /**
     * Per-type running totals fed once per valued portfolio. The cashflow total actually receives
     * each portfolio's invested capital, so the type return is value minus invested capital over
     * invested capital.
     */
    private static class TypeAccumulator {

        int count = 0;
        BigDecimal totalValue = BigDecimal.ZERO;
        BigDecimal totalItdCashflow = BigDecimal.ZERO;
        BigDecimal totalYtdAbsReturn = BigDecimal.ZERO;
        BigDecimal totalYtdDenominator = BigDecimal.ZERO;

        void add(
                BigDecimal val,
                BigDecimal itdCf,
                BigDecimal ytdAbs,
                BigDecimal ytdDenom
        ) {
            count++;
            totalValue = totalValue.add(val);
            totalItdCashflow = totalItdCashflow.add(itdCf);

            // Only portfolios with an available year-to-date result are added, so unavailable ones
            // do not dilute the weighted type return.
            if (ytdAbs != null && ytdDenom != null) {
                totalYtdAbsReturn = totalYtdAbsReturn.add(ytdAbs);
                totalYtdDenominator = totalYtdDenominator.add(ytdDenom);
            }
        }

        PortfolioTypeSummaryDTO toDTO(PortfolioType type) {
            // For example values 1500 and 900 against invested 1300 and 1000 give 2400 − 2300 =
            // 100, and a weighted return of 100 × 100 / 2300 = 4.35.
            BigDecimal itdAbsReturn =
                    totalValue.subtract(totalItdCashflow);

            return PortfolioTypeSummaryDTO.builder()
                    .type(type)
                    .portfolioCount(count)
                    .totalValue(totalValue)
                    .totalAbsReturn(itdAbsReturn)
                    .weightedReturnPct(
                            calculateReturnPct(
                                    itdAbsReturn,
                                    totalItdCashflow
                            )
                    )
                    .weightedYtdReturnPct(
                            totalYtdDenominator.signum() > 0
                                    ? calculateReturnPct(
                                            totalYtdAbsReturn,
                                            totalYtdDenominator
                                    )
                                    : null
                    )
                    .build();
        }
    }

    /**
     * Sums all snapshot amounts in the map, with null amounts as zero; only called when the
     * currencies agree.
     */
    private BigDecimal calculateTotalValue(
            Collection<PortfolioSnapshot> snapshots
    ) {
        return snapshots.stream()
                .map(PortfolioSummaryCalculator::amountOf)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Percentage of the total value assigned to customer exposure classes, for example 8000 of
     * 10000 gives 80.00. It can exceed 100 when allocation percentages sum above 100, and is 0.00
     * for a null or non-positive total.
     */
    private BigDecimal allocationCoverage(
            Map<AssetClass, BigDecimal> allocation,
            BigDecimal totalValue
    ) {
        if (totalValue == null
                || totalValue.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }

        BigDecimal allocated =
                allocation.values()
                        .stream()
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

        return allocated.multiply(HUNDRED)
                .divide(
                        totalValue,
                        2,
                        RoundingMode.HALF_UP
                );
    }

    /**
     * Every snapshot key must belong to a listed portfolio with a currency, and all those
     * currencies must match; any failure returns not available. No snapshots count as available
     * with no currency. The != comparison works because Currency is an enum.
     */
    private MonetaryAggregation monetaryAggregation(
            List<Portfolio> portfolios,
            Map<Long, PortfolioSnapshot> latestSnapshots
    ) {
        if (latestSnapshots.isEmpty()) {
            return new MonetaryAggregation(true, null);
        }

        Map<Long, Currency> currenciesByPortfolioId =
                new HashMap<>();

        for (Portfolio portfolio : portfolios) {
            if (portfolio != null && portfolio.getId() != null) {
                currenciesByPortfolioId.put(
                        portfolio.getId(),
                        portfolio.getCurrency()
                );
            }
        }

        Currency aggregationCurrency = null;

        for (Long portfolioId :
                latestSnapshots.keySet()) {
            Currency currency =
                    currenciesByPortfolioId.get(portfolioId);

            if (currency == null) {
                return new MonetaryAggregation(false, null);
            }

            if (aggregationCurrency == null) {
                aggregationCurrency = currency;
                continue;
            }

            if (aggregationCurrency != currency) {
                return new MonetaryAggregation(false, null);
            }
        }

        return new MonetaryAggregation(
                true,
                aggregationCurrency
        );
    }

    private record MonetaryAggregation(
            boolean available,
            Currency currency
    ) {
    }

    /**
     * Earliest non-null valuation date, or null when no snapshot has a date.
     */
    private LocalDate oldestValuationDate(
            Collection<PortfolioSnapshot> snapshots
    ) {
        return snapshots.stream()
                .map(PortfolioSnapshot::getSnapshotDate)
                .filter(Objects::nonNull)
                .min(LocalDate::compareTo)
                .orElse(null);
    }

    private LocalDate newestValuationDate(
            Collection<PortfolioSnapshot> snapshots
    ) {
        return snapshots.stream()
                .map(PortfolioSnapshot::getSnapshotDate)
                .filter(Objects::nonNull)
                .max(LocalDate::compareTo)
                .orElse(null);
    }

    /**
     * Each customer exposure entry adds snapshot amount × percentage / 100, with the weight at ten
     * decimals; for example 10000 at 35 percent adds 3500 to that class. Other classes are left
     * out, which is what lowers coverage below 100.
     */
    private Map<AssetClass, BigDecimal> calculateAssetAllocation(
            List<Portfolio> portfolios,
            Map<Long, PortfolioSnapshot> latestSnapshots
    ) {
        Map<AssetClass, BigDecimal> allocation =
                new EnumMap<>(AssetClass.class);

        for (Portfolio p : portfolios) {

            PortfolioSnapshot s =
                    latestSnapshots.get(p.getId());

            if (s == null
                    || p.getAssetAllocations().isEmpty()) {
                continue;
            }

            BigDecimal portfolioTotalValue =
                    amountOf(s);

            for (AssetAllocationEntry entry :
                    p.getAssetAllocations()) {

                if (entry.getAssetClass() != null
                        && entry.getAssetClass()
                                .isCustomerExposureClass()
                        && entry.getPercentage() != null) {

                    BigDecimal weight =
                            entry.getPercentage()
                                    .divide(
                                            HUNDRED,
                                            10,
                                            RoundingMode.HALF_UP
                                    );

                    BigDecimal classValue =
                            portfolioTotalValue.multiply(weight);

                    allocation.merge(
                            entry.getAssetClass(),
                            classValue,
                            BigDecimal::add
                    );
                }
            }
        }

        return allocation;
    }

    /**
     * Sums latest amounts per portfolio currency, skipping portfolios without a snapshot or a
     * currency.
     */
    private Map<Currency, BigDecimal> calculateCurrencyExposure(
            List<Portfolio> portfolios,
            Map<Long, PortfolioSnapshot> latestSnapshots
    ) {
        Map<Currency, BigDecimal> exposure =
                new EnumMap<>(Currency.class);

        for (Portfolio p : portfolios) {
            PortfolioSnapshot s =
                    latestSnapshots.get(p.getId());

            if (s == null || p.getCurrency() == null) {
                continue;
            }

            exposure.merge(
                    p.getCurrency(),
                    amountOf(s),
                    BigDecimal::add
            );
        }

        return exposure;
    }

    /**
     * Builds one monthly value series per currency. Each portfolio's reported amount is carried
     * forward until it reports again, and each point is the currency total at month end.
     */
    private List<PortfolioPerformanceSeriesDTO> buildPerformanceSeries(
            List<Portfolio> portfolios,
            List<MonthlyPortfolioValueProjection> monthlyPortfolioValues
    ) {
        if (monthlyPortfolioValues.isEmpty()) {
            return List.of();
        }

        // Duplicate portfolio ids keep the first currency seen; portfolios without a currency are
        // left out and so drop their monthly values below.
        Map<Long, Currency> currenciesByPortfolioId =
                portfolios.stream()
                        .filter(Objects::nonNull)
                        .filter(portfolio ->
                                portfolio.getId() != null
                                        && portfolio.getCurrency() != null)
                        .collect(Collectors.toMap(
                                AbstractBaseEntity::getId,
                                Portfolio::getCurrency,
                                (left, right) -> left
                        ));

        NavigableMap<YearMonth, Map<Long, BigDecimal>> updatesByMonth =
                new TreeMap<>();

        for (MonthlyPortfolioValueProjection value :
                monthlyPortfolioValues) {
            if (value == null
                    || value.getPortfolioId() == null
                    || value.getAmount() == null
                    || !currenciesByPortfolioId.containsKey(
                            value.getPortfolioId())) {
                continue;
            }

            YearMonth month =
                    YearMonth.of(
                            value.getResYear(),
                            value.getResMonth()
                    );

            // The TreeMap orders months; a second value for the same portfolio and month
            // overwrites the first one read.
            updatesByMonth.computeIfAbsent(
                    month,
                    ignored -> new HashMap<>()
            ).put(value.getPortfolioId(), value.getAmount());
        }

        if (updatesByMonth.isEmpty()) {
            return List.of();
        }

        Map<Long, BigDecimal> latestValues = new HashMap<>();
        Map<Currency, List<PortfolioPerformancePointDTO>> pointsByCurrency =
                new EnumMap<>(Currency.class);
        YearMonth end = updatesByMonth.lastKey();

        // Carry each portfolio's last known value forward into months without an update
        for (YearMonth month =
                        updatesByMonth.firstKey();
                !month.isAfter(end);
                month = month.plusMonths(1)) {
            // Updated portfolios take their new amounts while others keep their last ones. For
            // example A at 100 in the first month, B at 50 in the second and A at 120 in the third
            // give totals of 100, 150 and 170. Once seen, a portfolio is never dropped.
            latestValues.putAll(
                    updatesByMonth.getOrDefault(month, Map.of())
            );

            Map<Currency, BigDecimal> totals = new EnumMap<>(Currency.class);

            latestValues.forEach((portfolioId, amount) ->
                    totals.merge(
                            currenciesByPortfolioId.get(portfolioId),
                            amount,
                            BigDecimal::add
                    ));

            LocalDate pointDate = month.atEndOfMonth();

            // A currency gets points only from its first month with a value, so series for
            // different currencies can start on different dates.
            totals.forEach((currency, total) ->
                    pointsByCurrency.computeIfAbsent(
                            currency,
                            ignored -> new ArrayList<>()
                    ).add(new PortfolioPerformancePointDTO(
                            pointDate,
                            total
                    )));
        }

        // Series come out in currency enum order, each with an unmodifiable copy of its points.
        return pointsByCurrency.entrySet()
                .stream()
                .map(entry -> new PortfolioPerformanceSeriesDTO(
                        entry.getKey(),
                        List.copyOf(entry.getValue())
                ))
                .toList();
    }

    /**
     * Treats a missing snapshot or amount as zero, so callers can add without null checks.
     */
    private static BigDecimal amountOf(
            PortfolioSnapshot snapshot
    ) {
        return snapshot == null
                        || snapshot.getAmount() == null
                ? BigDecimal.ZERO
                : snapshot.getAmount();
    }

    /**
     * A null net cashflow on the aggregate counts as zero.
     */
    private static BigDecimal netCashflow(
            PortfolioCashflowDTO cashflow
    ) {
        return cashflow.getNetCashflow() == null
                ? BigDecimal.ZERO
                : cashflow.getNetCashflow();
    }
}
