/*
 * Escalation settings of a simulated cashflow: whether it follows inflation, plus its own growth
 * rate.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.util.FinanceMathUtil;

import java.math.BigDecimal;

public record SimulatedEscalation(
        boolean inflationLinked,
        BigDecimal growthRate
) {
    /**
     * Berechnet die effektive Rate für die Simulation.
     */
    public BigDecimal calculateTotalAnnualRate(BigDecimal scenarioInflation) {
        // Delegates combining the inflation flag, the growth rate and the scenario inflation to
        // the shared finance helper.
        return FinanceMathUtil.getEffectiveEscalationRate(inflationLinked, growthRate, scenarioInflation);
    }
}
