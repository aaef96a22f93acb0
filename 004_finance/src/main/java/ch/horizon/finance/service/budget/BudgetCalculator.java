/*
 * Totals planning lines per direction into annual and monthly sums, and splits each monthly total
 * into per-line amounts whose cents add up exactly. summarize rejects duplicate keys, then runs
 * annualTotal and distribute once for income and once for expenses, filling one shared map from
 * key to monthly amount. Lines with a null amount are counted in the summary and left out of the
 * map.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.finance.dto.budget.BudgetPlanningLine;
import ch.horizon.finance.dto.budget.BudgetPlanningSummary;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.util.ScalePolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BudgetCalculator {

    private static final BigDecimal TWELVE = BigDecimal.valueOf(12L);
    private static final BigDecimal CENT = new BigDecimal("0.01");

    private BudgetCalculator() {}

    /**
     * The annual and monthly totals come first, then the per-line map and the count of lines
     * without an amount.
     */
    public static BudgetPlanningSummary summarize(List<BudgetPlanningLine> lines) {
        Set<String> keys = new HashSet<>();
        for (BudgetPlanningLine line : lines) {
            // Needed because the monthly map is keyed by line key, so a second line with the same
            // key would overwrite the first one's share.
            if (!keys.add(line.key())) {
                throw new IllegalArgumentException("budget.validation.duplicate");
            }
        }
        // Insertion order is kept: income lines first, then expenses, each in the order distribute
        // sorts them.
        Map<String, BigDecimal> monthly = new LinkedHashMap<>();
        BigDecimal income = annualTotal(lines, BudgetDirection.INCOME);
        BigDecimal expenses = annualTotal(lines, BudgetDirection.EXPENSE);
        distribute(lines, BudgetDirection.INCOME, income, monthly);
        distribute(lines, BudgetDirection.EXPENSE, expenses, monthly);
        return new BudgetPlanningSummary(income, expenses, month(income), month(expenses),
                (int) lines.stream().filter(line -> line.amount() == null).count(), monthly);
    }

    private static BigDecimal annualTotal(List<BudgetPlanningLine> lines, BudgetDirection direction) {
        // Starts from 0.00, so a direction with no lines totals 0.00 at scale 2.
        return lines.stream().filter(line -> line.direction() == direction)
                .map(BudgetPlanningLine::annualAmount)
                .reduce(new BigDecimal("0.00"), BigDecimal::add);
    }

    private static BigDecimal month(BigDecimal annual) {
        return annual.divide(TWELVE, ScalePolicy.MONEY_SCALE, ScalePolicy.MONEY_ROUNDING);
    }

    /**
     * Largest-remainder rounding. Example, assuming month() returns 12.50 for a total of 150.00:
     * lines of 100.00 and 50.00 floor to 8.33 and 4.16 (sum 12.49), leaving 1 cent; remainders are
     * 4 and 8, so the 50.00 line gets it and becomes 4.17.
     */
    private static void distribute(List<BudgetPlanningLine> lines, BudgetDirection direction, BigDecimal annual,
            Map<String, BigDecimal> monthly) {
        List<BudgetPlanningLine> known = lines.stream()
                .filter(line -> line.direction() == direction && line.amount() != null)
                .sorted(Comparator.comparing(BudgetCalculator::remainder).reversed()
                        .thenComparing(BudgetPlanningLine::key))
                .toList();
        BigDecimal sum = new BigDecimal("0.00");
        for (BudgetPlanningLine line : known) {
            BigDecimal floor = line.annualAmount().divide(TWELVE, 2, RoundingMode.DOWN);
            monthly.put(line.key(), floor);
            sum = sum.add(floor);
        }
        // intValueExact throws ArithmeticException if the difference has a fraction below one cent
        // or falls outside the int range.
        int cents = month(annual).subtract(sum).movePointRight(2).intValueExact();
        // Gives one cent to each line in sorted order, starting with the largest remainder; equal
        // remainders are ordered by key.
        for (int index = 0; index < cents; index++) {
            String key = known.get(index).key();
            monthly.put(key, monthly.get(key).add(CENT));
        }
    }

    /**
     * The annual amount in cents, modulo 12: the fraction of a cent, in twelfths, that the monthly
     * floor drops. For example, 10000 mod 12 = 4.
     */
    private static BigDecimal remainder(BudgetPlanningLine line) {
        return line.annualAmount().movePointRight(2).remainder(TWELVE);
    }

}
