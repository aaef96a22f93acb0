/*
 * Retirement figures of a simulation: persona count, horizon, failure age, spending, required
 * capital and a success flag.
 */
package ch.horizon.finance.dto.consulting;

import java.math.BigDecimal;

public record RetirementSummary(
        int personaCount,
        int planningHorizonYears,
        int failureAge,
        BigDecimal annualRetirementExpenses,
        BigDecimal requiredCapital,
        boolean successful
) {
}
