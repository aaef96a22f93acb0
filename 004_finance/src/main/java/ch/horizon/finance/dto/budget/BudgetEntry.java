/*
 * One budget line or group; parentKey links it to its parent, and it may also point to a category,
 * an account and a payment month.
 */
package ch.horizon.finance.dto.budget;

import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetFrequency;

import java.math.BigDecimal;

public record BudgetEntry(String key, String parentKey, boolean group, String name, BudgetDirection direction,
                          BigDecimal amount, BudgetFrequency frequency, boolean estimated, Long categoryId, Long accountId, String note,
                          Integer paymentMonth) {
    /**
     * Constructor for entries without a payment month; paymentMonth is set to null.
     */
    public BudgetEntry(String key, String parentKey, boolean group, String name, BudgetDirection direction,
                       BigDecimal amount, BudgetFrequency frequency, boolean estimated, Long categoryId, Long accountId, String note) {
        this(key, parentKey, group, name, direction, amount, frequency, estimated, categoryId, accountId, note, null);
    }
}
