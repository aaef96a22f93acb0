/*
 * Lists the services and calculations that a simulation step can reach through
 * SimulationEngineContext, which extends this interface: market, tax and withdrawal-strategy
 * services, the withdrawal policy, an effective tax rate for a portfolio member, a social-security
 * deduction from gross pay, and a BVG contribution from salary, age and configuration.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.simulation.SimulatedTargetPortfolio;
import ch.horizon.finance.dto.simulation.pension.SimulatedBvgConfig;
import ch.horizon.finance.service.market.MarketProvider;
import ch.horizon.finance.service.strategy.WithdrawalStrategyService;
import ch.horizon.finance.service.tax.TaxEngine;
import ch.horizon.finance.service.tax.TaxService;

import java.math.BigDecimal;

public interface SimulationEngine {
    MarketProvider getMarketProvider();

    TaxEngine getTaxEngine();

    TaxService getTaxService();

    WithdrawalStrategyService getWithdrawalStrategyService();

    WithdrawalPolicy getWithdrawalPolicy();

    BigDecimal getEffectiveTaxRate(SimulatedTargetPortfolio member, SimulationEngineContext context,
            BigDecimal amount);

    BigDecimal calculateSocialSecurityDeduction(BigDecimal gross, BigDecimal retirementAge, boolean mutualAid,
            boolean gender);

    BigDecimal calculateBvgContribution(BigDecimal salary, int age, SimulatedBvgConfig config);
}
