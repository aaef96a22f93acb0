/*
 * Carries one month of a Monte Carlo run: the date, its month index, and the 5th, 25th, 50th, 75th
 * and 95th percentiles both as nominal values and as real values. toSummary turns the ten
 * BigDecimal amounts into long minor units through MoneyMath, giving the nested summary record.
 */
package ch.horizon.finance.dto.statistics;

import ch.horizon.finance.model.util.MoneyMath;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Percentile snapshot for a single month in the Monte Carlo simulation.
 * In the summary, absent values become 0 minor units.
 */
public record MonteCarloPercentile(
        LocalDate date,
        int monthIndex,
        BigDecimal percentile5,
        BigDecimal percentile25,
        BigDecimal percentile50,
        BigDecimal percentile75,
        BigDecimal percentile95,
        BigDecimal realPercentile5,
        BigDecimal realPercentile25,
        BigDecimal realPercentile50,
        BigDecimal realPercentile75,
        BigDecimal realPercentile95
) {
    /**
     * Each of the ten amounts is converted on its own, so one null value does not affect the
     * others. A summary value of 0 can mean a missing percentile or a true zero, and the summary
     * cannot tell these apart.
     */
    public MonteCarloPercentileSummary toSummary() {
        return new MonteCarloPercentileSummary(
                date,
                monthIndex,
                percentile5 != null ? MoneyMath.toMinorUnits(percentile5) : 0L,
                percentile25 != null ? MoneyMath.toMinorUnits(percentile25) : 0L,
                percentile50 != null ? MoneyMath.toMinorUnits(percentile50) : 0L,
                percentile75 != null ? MoneyMath.toMinorUnits(percentile75) : 0L,
                percentile95 != null ? MoneyMath.toMinorUnits(percentile95) : 0L,
                realPercentile5 != null ? MoneyMath.toMinorUnits(realPercentile5) : 0L,
                realPercentile25 != null ? MoneyMath.toMinorUnits(realPercentile25) : 0L,
                realPercentile50 != null ? MoneyMath.toMinorUnits(realPercentile50) : 0L,
                realPercentile75 != null ? MoneyMath.toMinorUnits(realPercentile75) : 0L,
                realPercentile95 != null ? MoneyMath.toMinorUnits(realPercentile95) : 0L
        );
    }

    /**
     * Carries the same fields as the outer record, but with long minor-unit amounts in place of
     * BigDecimal.
     */
    public record MonteCarloPercentileSummary(
            LocalDate date,
            int monthIndex,
            long percentile5MinorUnits,
            long percentile25MinorUnits,
            long percentile50MinorUnits,
            long percentile75MinorUnits,
            long percentile95MinorUnits,
            long realPercentile5MinorUnits,
            long realPercentile25MinorUnits,
            long realPercentile50MinorUnits,
            long realPercentile75MinorUnits,
            long realPercentile95MinorUnits
    ) {
    }
}
