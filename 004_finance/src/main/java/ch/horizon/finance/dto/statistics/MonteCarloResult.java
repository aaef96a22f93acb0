/*
 * Aggregates a Monte Carlo run: iteration count, success rate, conditional value at risk,
 * per-month percentiles and run time.
 */
package ch.horizon.finance.dto.statistics;

import java.util.List;

public record MonteCarloResult(
        int iterations,
        double successRate,
        double conditionalValueAtRisk,
        List<MonteCarloPercentile> percentiles,
        long calculationDurationMs
) {

    /** Success rate as a percentage. */
    public double successRatePct() {
        // A successRate of 0.87 gives 87.0.
        return successRate * 100.0;
    }

    /**
     * The summary drops the percentile list and keeps the four scalar fields unchanged.
     */
    public MonteCarloSummary toSummary() {
        return new MonteCarloSummary(iterations, successRate, conditionalValueAtRisk, calculationDurationMs);
    }

    public record MonteCarloSummary(
            int iterations,
            double successRate,
            double conditionalValueAtRisk,
            long calculationDurationMs
    ) {
    }
}
