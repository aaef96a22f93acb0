/*
 * Unit tests for the static budget summary and split preview calculators, built from
 * BudgetPlanningLine values keyed by a string. The first test traces how yearly totals are formed,
 * how monthly shares are rounded, how a line without an amount is counted and that duplicate keys
 * are refused. The second compares split children with the line they replace.
 */
package ch.horizon.finance.service.budget;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.horizon.finance.dto.budget.BudgetPlanningLine;
import ch.horizon.finance.dto.budget.BudgetPlanningSummary;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetFrequency;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class BudgetCalculatorTest {

    @Test
    void totalsAnnualiseAndSpreadRoundingCentsOverTheMonths() {
        // A monthly salary, a yearly bonus, yearly fees, quarterly tax and a half-yearly car line
        // with no amount.
        BudgetPlanningSummary summary = BudgetCalculator.summarize(List.of(
                line("salary", BudgetDirection.INCOME, "6000", BudgetFrequency.MONTHLY),
                line("bonus", BudgetDirection.INCOME, "5000", BudgetFrequency.YEARLY),
                line("fees", BudgetDirection.EXPENSE, "100", BudgetFrequency.YEARLY),
                line("tax", BudgetDirection.EXPENSE, "12.50", BudgetFrequency.QUARTERLY),
                line("car", BudgetDirection.EXPENSE, null, BudgetFrequency.HALF_YEARLY)));

        // 6000 x 12 + 5000 = 77000.
        assertThat(summary.annualIncome()).isEqualByComparingTo("77000");
        // 100 + 12.50 x 4 = 150; the car line adds nothing because it has no amount.
        assertThat(summary.annualExpenses()).isEqualByComparingTo("150");
        // 77000 / 12 = 6416.666..., shown as 6416.67; the bonus floors at 416.66 and receives the
        // missing cent, giving 416.67.
        assertThat(summary.monthlyIncome()).isEqualByComparingTo("6416.67");
        // Monthly expenses are 150 / 12 = 12.50, so 6416.67 - 12.50 = 6404.17.
        assertThat(summary.monthlySurplus()).isEqualByComparingTo("6404.17");
        // 77000 - 150 = 76850.
        assertThat(summary.annualSurplus()).isEqualByComparingTo("76850");
        // The car line is counted as unknown instead of as zero.
        assertThat(summary.unknownCount()).isEqualTo(1);
        // Floors 8.33 + 4.16 fall a cent short of 12.50; the larger remainder (tax) gets it.
        assertThat(summary.monthlyAmounts()).containsEntry("fees", new BigDecimal("8.33"))
                .containsEntry("tax", new BigDecimal("4.17")).containsEntry("bonus", new BigDecimal("416.67"))
                .doesNotContainKey("car");

        // A key used twice is refused even across income and expense, and the exception message is
        // the key budget.validation.duplicate.
        assertThatThrownBy(() -> BudgetCalculator.summarize(List.of(
                line("a", BudgetDirection.INCOME, "1", BudgetFrequency.MONTHLY),
                line("a", BudgetDirection.EXPENSE, "1", BudgetFrequency.MONTHLY))))
                .hasMessage("budget.validation.duplicate");
    }

    @Test
    void splitComparesChildrenWithTheOriginalLine() {
        // The original costs 1000 x 12 = 12000 a year.
        BudgetPlanningLine original = line("rent", BudgetDirection.EXPENSE, "1000", BudgetFrequency.MONTHLY);

        // The children come to 500 x 12 + 1000 x 4 = 10000 a year, leaving 2000 of the original
        // unassigned.
        var shortfall = BudgetSplitCalculator.preview(original, List.of(
                line("a", BudgetDirection.EXPENSE, "500", BudgetFrequency.MONTHLY),
                line("b", BudgetDirection.EXPENSE, "1000", BudgetFrequency.QUARTERLY)));
        // 13000 a year exceeds 12000 by 1000, so the remainder is zero and the increase is 1000.
        var excess = BudgetSplitCalculator.preview(original, List.of(
                line("a", BudgetDirection.EXPENSE, "13000", BudgetFrequency.YEARLY)));

        assertThat(shortfall.annualRemainder()).isEqualByComparingTo("2000");
        assertThat(shortfall.annualIncrease()).isEqualByComparingTo("0");
        assertThat(excess.annualRemainder()).isEqualByComparingTo("0");
        assertThat(excess.annualIncrease()).isEqualByComparingTo("1000");
        // This child matches the original's yearly total and differs only in direction, and it is
        // refused with budget.validation.split.
        assertThatThrownBy(() -> BudgetSplitCalculator.preview(original, List.of(
                line("a", BudgetDirection.INCOME, "1000", BudgetFrequency.MONTHLY))))
                .hasMessage("budget.validation.split");
    }

    /**
     * A null amount string gives a line without an amount, the case counted as unknown.
     */
    private static BudgetPlanningLine line(String key, BudgetDirection direction, String amount, BudgetFrequency frequency) {
        return new BudgetPlanningLine(key, direction, amount == null ? null : new BigDecimal(amount), frequency);
    }
}
