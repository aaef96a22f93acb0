package ch.horizon.finance.dto.budget;

import java.math.BigDecimal;

/**
 * Result of a budget split.
 *
 * @param annualRemainder annual remainder.
 * @param annualIncrease annual increase.
 */
public record BudgetSplitResult(BigDecimal annualRemainder, BigDecimal annualIncrease) {
}
