/*
 * Totals for one calendar month; remaining() subtracts expenses from income.
 */
package ch.horizon.finance.dto.budget;

import java.math.BigDecimal;
import java.time.Month;

public record BudgetPaymentMonth(Month month, BigDecimal income, BigDecimal expenses, int unknownAmounts) {
    public BigDecimal remaining() {
        return income.subtract(expenses);
    }
}
