/*
 * Computes performance figures for one portfolio over a date range from its start and end values
 * and its cash flows. The single stateless method first adds up signed flows and time-weighted
 * flows for the period, then derives the absolute gain, the simple return and the Modified Dietz
 * return from them. It also sums every flow up to the end date to relate the end value to all net
 * money put in.
 */
package ch.horizon.finance.calculator;

import ch.horizon.finance.dto.portfolio.PortfolioPerformanceResult;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.TransactionType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * <p>
 * Pure calculator responsible for portfolio performance metrics
 * (simple return and Modified Dietz return).
 * </p>
 */
@Component
public class PerformanceCalculator {

    public PortfolioPerformanceResult calculatePerformance(
            BigDecimal startValue,
            BigDecimal endValue,
            LocalDate start,
            LocalDate end,
            List<PortfolioTransaction> transactionsInPeriod,
            List<PortfolioTransaction> allTransactionsUntilEnd) {
        // A strictly earlier start keeps totalDays at one or more, so the weight division below
        // can never divide by zero.
        if (!start.isBefore(end)) {
            throw new IllegalArgumentException("Start date must be before end date");
        }

        BigDecimal totalNetCashflow = BigDecimal.ZERO;
        BigDecimal weightedCashflowSum = BigDecimal.ZERO;
        long totalDays = ChronoUnit.DAYS.between(start, end);

        for (PortfolioTransaction tx : transactionsInPeriod) {
            // Only INFLOW counts as positive; every other transaction type is subtracted as an
            // outflow.
            BigDecimal amount = tx.getType() == TransactionType.INFLOW
                    ? tx.getAmount()
                    : tx.getAmount().negate();
            totalNetCashflow = totalNetCashflow.add(amount);

            long daysFromStart = ChronoUnit.DAYS.between(start, tx.getTransactionDate());
            // The weight is the share of the period that remains after the flow, e.g. 30 days with
            // a flow on day 10 gives 20/30 = 0.6667, a flow on the start date gives 1 and one on
            // the end date gives 0.
            BigDecimal weight = BigDecimal.valueOf(totalDays - daysFromStart)
                    .divide(BigDecimal.valueOf(totalDays), 16, RoundingMode.HALF_UP);
            BigDecimal weightedAmount = amount.multiply(weight);
            weightedCashflowSum = weightedCashflowSum.add(weightedAmount);
        }

        // Net flows are removed so that deposits do not count as gain, e.g. start 1000, end 1300,
        // net inflow 200 gives 100.
        BigDecimal absoluteReturn = endValue.subtract(startValue).subtract(totalNetCashflow);

        BigDecimal investedCapitalSimple = startValue.add(totalNetCashflow);
        BigDecimal simpleReturn = null;
        // Both returns stay null when their capital base is zero or negative, which avoids
        // division by zero and a sign flip.
        if (investedCapitalSimple.compareTo(BigDecimal.ZERO) > 0) {
            simpleReturn = absoluteReturn.divide(investedCapitalSimple, 4, RoundingMode.HALF_UP);
        }

        // With the example above, 1000 + 200 × 0.6667 = 1133.33, so the Dietz return is 100 /
        // 1133.33 = 0.0882.
        BigDecimal averageInvestedCapital = startValue.add(weightedCashflowSum);
        BigDecimal modifiedDietzReturn = null;
        if (averageInvestedCapital.compareTo(BigDecimal.ZERO) > 0) {
            modifiedDietzReturn = absoluteReturn.divide(averageInvestedCapital, 4, RoundingMode.HALF_UP);
        }

        // This uses the full history up to the end date, not only the period's transactions.
        BigDecimal cumulativeNetCashflow = allTransactionsUntilEnd.stream()
                .map(tx -> tx.getType() == TransactionType.INFLOW ? tx.getAmount() : tx.getAmount().negate())
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal performanceKurs = BigDecimal.ZERO;
        // Stays zero when the cumulative flow nets to zero, e.g. end 1300 over cumulative 1000
        // gives 1.30000000.
        if (cumulativeNetCashflow.compareTo(BigDecimal.ZERO) != 0) {
            performanceKurs = endValue.divide(cumulativeNetCashflow, 8, RoundingMode.HALF_UP);
        }

        // Money amounts are rounded to two decimals here, while the returns keep scale 4 and
        // performanceKurs keeps scale 8.
        return new PortfolioPerformanceResult(
                startValue.setScale(2, RoundingMode.HALF_UP),
                endValue.setScale(2, RoundingMode.HALF_UP),
                totalNetCashflow.setScale(2, RoundingMode.HALF_UP),
                absoluteReturn.setScale(2, RoundingMode.HALF_UP),
                simpleReturn,
                averageInvestedCapital.setScale(2, RoundingMode.HALF_UP),
                modifiedDietzReturn,
                cumulativeNetCashflow.setScale(2, RoundingMode.HALF_UP),
                performanceKurs
        );
    }
}
