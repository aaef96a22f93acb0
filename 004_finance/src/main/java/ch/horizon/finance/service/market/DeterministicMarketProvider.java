/*
 * Supplies fixed market figures for the simulation with no randomness. A member's return comes
 * from its own settings, and inflation comes from the scenario's global rate, so the same inputs
 * always give the same figures.
 */
package ch.horizon.finance.service.market;

import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.service.simulation.SimulationEngineContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A simple market provider that uses static, deterministic values.
 */
public class DeterministicMarketProvider implements MarketProvider {

    @Override
    public BigDecimal getAnnualReturn(SimulationMember member, SimulationEngineContext context) {
        // A zero effective return counts as unset. It falls back to the configured expected return
        // and then to zero, so an effective 0 with an expected 4 yields 4 (percent).
        return (member.getEffectiveReturn() != null && member.getEffectiveReturn().signum() != 0)
                ? member.getEffectiveReturn()
                : (member.getConfig().expectedReturn() != null ? member.getConfig().expectedReturn() : BigDecimal.ZERO);
    }

    @Override
    public BigDecimal getAnnualInflation(SimulationEngineContext context) {
        // The scenario rate is in percent but the result is a fraction, so 2 becomes 0.0200000000
        // at ten decimal places. A missing rate means no inflation.
        return context.getScenario().globalInflationRate() != null
                ? context.getScenario().globalInflationRate().divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
    }
}
