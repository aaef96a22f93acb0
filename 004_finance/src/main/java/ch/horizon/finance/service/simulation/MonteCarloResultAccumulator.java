/*
 * Collects the outcome of each Monte Carlo path and condenses them into month-by-month percentile
 * bands, a tail-risk figure and a success rate. accept turns each SimulationResult into nominal
 * and real net-worth series and counts successful paths. build sorts every path's values for each
 * month up to the longest path, reads fixed percentiles, and averages the worst final net worths.
 * It then divides the successes by the iteration count. Shorter paths repeat their last value for
 * later months, and empty paths count as zero.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.statistics.MonteCarloPercentile;
import ch.horizon.finance.dto.statistics.MonteCarloResult;
import ch.horizon.finance.model.util.MoneyMath;
import ch.horizon.finance.model.util.ScalePolicy;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MonteCarloResultAccumulator {

    /**
     * Month index n in the output is dated startDate plus n months.
     */
    private final LocalDate startDate;
    /**
     * When true the stored net worths are already inflation-adjusted, so the nominal series is
     * derived by multiplying by the inflation factor; when false the real series is derived by
     * dividing.
     */
    private final boolean inflationAdjustedOutput;
    private final List<PathValues> paths = new ArrayList<>();
    /**
     * Divided by the iterations argument of build, not by the number of accepted paths.
     */
    private int successfulPaths;

    MonteCarloResultAccumulator(LocalDate startDate, boolean inflationAdjustedOutput) {
        this.startDate = startDate;
        this.inflationAdjustedOutput = inflationAdjustedOutput;
    }

    void accept(SimulationResult result) {
        paths.add(PathValues.from(result, inflationAdjustedOutput));
        if (result.getHealth().isSuccessful()) {
            successfulPaths++;
        }
    }

    MonteCarloResult build(int iterations, long calculationDurationMs) {
        // The longest path sets the month count; with no paths the result has no percentile rows.
        int expectedMonths = paths.stream()
                .mapToInt(PathValues::length)
                .max()
                .orElse(0);

        List<MonteCarloPercentile> percentiles = new ArrayList<>(expectedMonths);

        for (int month = 0; month < expectedMonths; month++) {
            double[] nominalValues = new double[paths.size()];
            double[] realValues = new double[paths.size()];

            for (int iteration = 0; iteration < paths.size(); iteration++) {
                nominalValues[iteration] = paths.get(iteration).nominalValueAt(month);
                realValues[iteration] = paths.get(iteration).realValueAt(month);
            }

            // Nominal and real values are sorted separately, so the two sets of percentiles for
            // one month can come from different paths.
            Arrays.sort(nominalValues);
            Arrays.sort(realValues);

            percentiles.add(new MonteCarloPercentile(
                    startDate.plusMonths(month),
                    month,
                    percentile(nominalValues, 0.05),
                    percentile(nominalValues, 0.25),
                    percentile(nominalValues, 0.50),
                    percentile(nominalValues, 0.75),
                    percentile(nominalValues, 0.95),
                    percentile(realValues, 0.05),
                    percentile(realValues, 0.25),
                    percentile(realValues, 0.50),
                    percentile(realValues, 0.75),
                    percentile(realValues, 0.95)
            ));
        }

        // Final net worths are each path's last stored value, taken before any nominal or real
        // conversion.
        double[] finalNetWorths = paths.stream()
                .mapToDouble(PathValues::finalNetWorth)
                .sorted()
                .toArray();
        // CVaR: average of the worst 5% of final net worths
        int cvarCount = Math.max(1, (int) (finalNetWorths.length * 0.05));
        // The count is 5% rounded down with a minimum of one: 200 paths average the lowest 10, 10
        // paths use only the lowest, and no paths yields 0.0.
        double cvar = Arrays.stream(finalNetWorths).limit(cvarCount).average().orElse(0.0);

        double successRate = (double) successfulPaths / iterations;
        return new MonteCarloResult(iterations, successRate, cvar, percentiles, calculationDurationMs);
    }

    /**
     * Nearest-rank lookup without interpolation: the index is length times percentile rounded
     * down, so 200 values at 0.05 read index 10 and 20 values at 0.95 read index 19.
     */
    private static BigDecimal percentile(double[] values, double percentile) {
        return MoneyMath.money(BigDecimal.valueOf(values[(int) (values.length * percentile)]));
    }

    /**
     * One path's net worth in both views, plus its unconverted last stored value.
     */
    private record PathValues(
            double[] nominal,
            double[] real,
            double finalStoredNetWorth
    ) {
        static PathValues from(SimulationResult result, boolean inflationAdjustedOutput) {
            List<Long> netWorths = result.getMonthlyNetWorthMinorUnits();
            List<BigDecimal> inflationFactors = result.getMonthlyInflationFactors();

            double[] nominal = new double[netWorths.size()];
            double[] real = new double[netWorths.size()];
            double finalStoredNetWorth = 0.0;

            for (int month = 0; month < netWorths.size(); month++) {
                BigDecimal inflationFactor = inflationFactorAt(inflationFactors, month);
                // Monthly values are stored as minor units and converted to money before the
                // inflation step.
                double netWorth = MoneyMath.fromMinorUnits(netWorths.get(month).longValue()).doubleValue();
                finalStoredNetWorth = netWorth;

                nominal[month] = inflationAdjustedOutput
                        ? MoneyMath.money(BigDecimal.valueOf(netWorth).multiply(inflationFactor)).doubleValue()
                        : netWorth;
                real[month] = inflationAdjustedOutput
                        ? netWorth
                        : realValue(netWorth, inflationFactor);
            }

            return new PathValues(nominal, real, finalStoredNetWorth);
        }

        /**
         * Missing factors mean a factor of one, and a path longer than its factor list reuses the
         * last factor.
         */
        private static BigDecimal inflationFactorAt(List<BigDecimal> factors, int month) {
            if (factors.isEmpty()) {
                return BigDecimal.ONE;
            }
            return month < factors.size() ? factors.get(month) : factors.get(factors.size() - 1);
        }

        private static double realValue(double netWorth, BigDecimal inflationFactor) {
            // A zero or negative factor leaves the value unconverted instead of dividing by it.
            if (inflationFactor.signum() <= 0) {
                return netWorth;
            }
            // Example: 110000 with a factor of 1.10 gives a real value of 100000.00.
            return MoneyMath.money(BigDecimal.valueOf(netWorth).divide(inflationFactor, ScalePolicy.MONEY_SCALE, ScalePolicy.MONEY_ROUNDING)).doubleValue();
        }

        int length() {
            return nominal.length;
        }

        double nominalValueAt(int month) {
            return valueAt(nominal, month);
        }

        double realValueAt(int month) {
            return valueAt(real, month);
        }

        double finalNetWorth() {
            return finalStoredNetWorth;
        }

        /**
         * Past the end of a path its last value is repeated, so shorter paths still take part in
         * later months' percentiles.
         */
        private static double valueAt(double[] values, int month) {
            if (values.length == 0) {
                return 0.0;
            }
            return month < values.length ? values[month] : values[values.length - 1];
        }
    }
}
