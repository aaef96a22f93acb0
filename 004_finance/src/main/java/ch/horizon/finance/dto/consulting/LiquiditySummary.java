/*
 * Liquidity indicators of a simulation: retirement spending, required capital, withdrawal rate,
 * safety margin and two warning flags.
 */
package ch.horizon.finance.dto.consulting;

import java.math.BigDecimal;

public record LiquiditySummary(
        BigDecimal annualRetirementExpenses,
        BigDecimal requiredCapital,
        BigDecimal currentWithdrawalRate,
        BigDecimal safetyMarginYears,
        boolean liquidityTight,
        boolean capitalDepleted
) {
}
