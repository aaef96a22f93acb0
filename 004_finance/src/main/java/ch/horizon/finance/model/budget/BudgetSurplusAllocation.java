/*
 * Immutable value for one surplus allocation: a key, its purpose, a name and a monthly amount.
 */
package ch.horizon.finance.model.budget;

import java.math.BigDecimal;

public record BudgetSurplusAllocation(String key,
                                      BudgetAllocationPurpose purpose,
                                      String name,
                                      BigDecimal monthlyAmount) {
}
