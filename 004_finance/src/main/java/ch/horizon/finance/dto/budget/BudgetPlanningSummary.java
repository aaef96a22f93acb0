/*
 * Annual and monthly income and expense totals of a budget plan, with a count of unknown amounts
 * and monthly amounts by key.
 */
package ch.horizon.finance.dto.budget;

import java.math.BigDecimal;
import java.util.Map;

public record BudgetPlanningSummary(BigDecimal annualIncome, BigDecimal annualExpenses,
                                    BigDecimal monthlyIncome, BigDecimal monthlyExpenses,
                                    int unknownCount, Map<String, BigDecimal> monthlyAmounts) {
    public BudgetPlanningSummary {
        monthlyAmounts = Map.copyOf(monthlyAmounts);
    }

    /**
     * Computed on each read; a negative result means expenses exceed income.
     */
    public BigDecimal annualSurplus() {
        return annualIncome.subtract(annualExpenses);
    }

    public BigDecimal monthlySurplus() {
        return monthlyIncome.subtract(monthlyExpenses);
    }
}
