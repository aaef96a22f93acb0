/*
 * Monthly payment totals and missing month keys, each copied into an unmodifiable list that
 * rejects nulls.
 */
package ch.horizon.finance.dto.budget;

import java.util.List;

public record BudgetPaymentPlan(List<BudgetPaymentMonth> months, List<String> missingMonthKeys) {
    public BudgetPaymentPlan {
        months = List.copyOf(months);
        missingMonthKeys = List.copyOf(missingMonthKeys);
    }
}
