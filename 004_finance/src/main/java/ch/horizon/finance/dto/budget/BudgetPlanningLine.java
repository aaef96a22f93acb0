/*
 * Validated leaf amount of a budget plan that can annualize itself through its frequency.
 */
package ch.horizon.finance.dto.budget;

import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetFrequency;

import java.math.BigDecimal;
import java.util.Objects;

public record BudgetPlanningLine(String key, BudgetDirection direction, BigDecimal amount, BudgetFrequency frequency) {
    public BudgetPlanningLine {
        Objects.requireNonNull(key);
        Objects.requireNonNull(direction);
        Objects.requireNonNull(frequency);
        // A blank key always fails. A null amount is allowed; otherwise it must be non-negative,
        // have at most two decimals after stripping trailing zeros (1.500 passes, 1.005 fails) and
        // stay at or below 99999999999999999.99.
        if (key.isBlank() || amount != null
                && (amount.signum() < 0 || amount.stripTrailingZeros().scale() > 2
                || amount.compareTo(new BigDecimal("99999999999999999.99")) > 0)) {
            throw new IllegalArgumentException("budget.validation.amount");
        }
    }

    /**
     * An unknown amount counts as zero in annual totals.
     */
    public BigDecimal annualAmount() {
        return amount == null ? BigDecimal.ZERO : frequency.annualize(amount);
    }
}
