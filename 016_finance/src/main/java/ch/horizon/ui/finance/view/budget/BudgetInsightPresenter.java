/*
 * Turns a budget snapshot into four planning signals for the UI: surplus as a share of income,
 * leaf entries with no amount, leaf entries whose payment months are missing, and months where the
 * payment plan goes negative. Payment months are recomputed from the draft entries through the
 * calculator. The income share and the shortfall list are both withheld while the summary reports
 * unknown amounts.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetPaymentMonth;
import ch.horizon.finance.dto.budget.BudgetPaymentPlan;
import ch.horizon.finance.dto.budget.BudgetPlanningSummary;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.service.budget.BudgetPaymentCalculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;

/**
 * Produces UI planning signals from a service snapshot.
 */
public final class BudgetInsightPresenter {

    private BudgetInsightPresenter() {
    }

    public static Insights present(BudgetSnapshot snapshot) {
        var summary = snapshot.summary();
        // Share is surplus × 100 / income, rounded half-up to one decimal, so a surplus of 6,000
        // on 80,000 income gives 7.5. It is null when any amount is unknown or income is not
        // positive, which also rules out dividing by zero.
        var income = summary.unknownCount() == 0 && summary.annualIncome().signum() > 0
                ? summary.annualSurplus().multiply(BigDecimal.valueOf(100))
                .divide(summary.annualIncome(), 1, RoundingMode.HALF_UP) : null;
        // Group entries are dropped, so both missing lists report only leaf entries.
        var leaves = snapshot.draft().entries().stream().filter(entry -> !entry.group()).toList();
        var payments = BudgetPaymentCalculator.calculate(snapshot.draft().entries());
        // Shortfalls are listed only when amounts and payment months are complete. They are sorted
        // ascending by remaining amount, so the deepest deficit comes first.
        var affected = summary.unknownCount() == 0 && payments.missingMonthKeys().isEmpty()
                ? payments.months().stream()
                .filter(month -> month.remaining().signum() < 0)
                .sorted(Comparator.comparing(BudgetPaymentMonth::remaining)).toList()
                : List.<BudgetPaymentMonth>of();

        return new Insights(income,
                leaves.stream().filter(entry -> entry.amount() == null).toList(),
                leaves.stream().filter(entry -> payments.missingMonthKeys().contains(entry.key())).toList(),
                affected);
    }

    public record Insights(BigDecimal incomeShare, List<BudgetEntry> missingAmounts,
                           List<BudgetEntry> missingPaymentMonths, List<BudgetPaymentMonth> shortfalls) {
    }
}
