/*
 * Aggregates a simulation's snapshots into per-year totals of external income and expenses. Each
 * amount is deflated by the snapshot's cumulative inflation factor. Each snapshot counts as one
 * month of its calendar year. Each external transaction's planning amount is sorted into income or
 * expenses by its sign. A TreeMap keeps the years ascending, so the returned list is in
 * chronological order.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BiFunction;

public record AnnualCashflowSummary(
        int year,
        int months,
        BigDecimal income,
        BigDecimal expenses
) {
    /**
     * Expenses are stored as a positive total, so subtracting gives the net: income 5000 and
     * expenses 3200 give 1800.
     */
    public BigDecimal balance() {
        return income.subtract(expenses);
    }

    /**
     * Uses each transaction's own amount as the planning amount.
     */
    public static List<AnnualCashflowSummary> from(SimulationResult result) {
        return from(result, (snapshot, transaction) -> transaction.amount());
    }

    public static List<AnnualCashflowSummary> from(
            SimulationResult result,
            BiFunction<SimulationSnapshot, SimulatedTransaction, BigDecimal> planningAmount
    ) {
        // per year: [0] income, [1] expenses, [2] month count
        TreeMap<Integer, BigDecimal[]> totals = new TreeMap<>();
        for (SimulationSnapshot snapshot : result.getSnapshots()) {
            BigDecimal factor = snapshot.getCumulativeInflationFactor();
            // A zero factor would make the division throw and a negative one would flip signs, so
            // both are rejected before any totals change.
            if (factor == null || factor.signum() <= 0) {
                throw new IllegalArgumentException("Invalid purchasing power basis.");
            }
            BigDecimal[] year = totals.computeIfAbsent(snapshot.getDate().getYear(), ignored ->
                    new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            // Every snapshot is counted, including one without external transactions.
            year[2] = year[2].add(BigDecimal.ONE);
            for (SimulatedTransaction transaction : snapshot.getTransactions()) {
                if (!transaction.isExternalCashflow()) {
                    continue;
                }
                // Example: -1100 with factor 1.1 gives -1000.000000000000. Scale 12 keeps
                // precision until the totals are rounded once to two places.
                BigDecimal amount = planningAmount.apply(snapshot, transaction)
                        .divide(factor, 12, RoundingMode.HALF_UP);
                if (amount.signum() >= 0) {
                    year[0] = year[0].add(amount);
                } else {
                    // Subtracting the negative amount adds its magnitude, which keeps expenses
                    // positive.
                    year[1] = year[1].subtract(amount);
                }
            }
        }
        return totals.entrySet().stream()
                .map(entry -> new AnnualCashflowSummary(
                        entry.getKey(),
                        entry.getValue()[2].intValueExact(),
                        entry.getValue()[0].setScale(2, RoundingMode.HALF_UP),
                        entry.getValue()[1].setScale(2, RoundingMode.HALF_UP)))
                .toList();
    }
}
