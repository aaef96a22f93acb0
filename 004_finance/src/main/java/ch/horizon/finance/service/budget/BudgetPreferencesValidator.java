/*
 * Checks surplus preferences before they are stored. The size limits and per-allocation field
 * rules apply on every call. The affordability check uses the stored budget snapshot's preferences
 * and summary, and runs only when the submitted allocations differ from the stored ones and are
 * not empty.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.model.budget.BudgetPreferences;
import ch.horizon.finance.model.budget.BudgetSurplusAllocation;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public final class BudgetPreferencesValidator {

    private BudgetPreferencesValidator() {
    }

    public static void validate(BudgetPreferences preferences, BudgetSnapshot budget) {
        // Null is tested first, and invalid() always throws, so the later dereferences are never
        // reached with a null value.
        if (preferences == null || preferences.allocations()
                                              .size()
                > 20) {
            invalid();
        }
        if (preferences.categoryAreas()
                       .size()
                > 300) {
            invalid();
        }
        var keys = new HashSet<String>();
        var monthly = BigDecimal.ZERO;
        // Each allocation needs a unique non-blank key of at most 36 characters, a non-blank name
        // of at most 120, and a purpose. Its monthly amount must be non-negative, with at most 2
        // decimals and 17 digits in all; the amounts are summed for the check below.
        for (BudgetSurplusAllocation allocation : preferences.allocations()) {
            if (allocation.key() == null || allocation.key()
                                                      .length()
                    > 36 || allocation.key()
                                      .isBlank() || !keys.add(allocation.key()) || allocation.name() == null || allocation.name()
                                                                                                                          .isBlank() || allocation.name()
                                                                                                                                                  .length()
                    > 120 || allocation.purpose() == null || allocation.monthlyAmount() == null || allocation.monthlyAmount()
                                                                                                            .signum()
                    < 0 || allocation.monthlyAmount()
                                     .scale()
                    > 2 || allocation.monthlyAmount()
                                     .precision()
                    > 17) {
                invalid();
            }
            monthly = monthly.add(allocation.monthlyAmount());
        }
        // Unchanged or empty allocation lists pass. Otherwise the request is refused if any budget
        // amount is unknown, or if twelve months of allocations exceed the annual surplus:
        // allocations of 100.00 and 50.00 give 1800.00 a year, which fails against a surplus of
        // 1500.00.
        if (!preferences.allocations()
                        .equals(budget.preferences()
                                      .allocations()) && !preferences.allocations()
                                                                     .isEmpty() && (budget.summary()
                                                                                          .unknownCount()
                > 0
                || monthly.multiply(BigDecimal.valueOf(12))
                          .compareTo(budget.summary()
                                           .annualSurplus())
                > 0)) {
            throw new IllegalArgumentException("budget.validation.allocation");
        }
    }

    private static void invalid() {
        throw new IllegalArgumentException("budget.validation.preferences");
    }
}
