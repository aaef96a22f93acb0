/*
 * Combines simulation state, the audit trail and the engine services into the single context
 * object that a simulation step works with. Beyond the inherited parts it exposes mutable per-run
 * state: clearing and portfolio balances, contributions, income and annuities per persona,
 * real-estate values and mortgage balances, retirement budget baselines, and net-worth
 * bookkeeping. Default methods convert balances to minor units and give optional hooks neutral
 * results, so implementations may leave those hooks out.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.simulation.HouseholdContext;
import ch.horizon.finance.dto.simulation.SimulatedCashBuffer;
import ch.horizon.finance.dto.simulation.SimulatedCashflow;
import ch.horizon.finance.dto.simulation.SimulatedRealEstate;
import ch.horizon.finance.dto.simulation.SimulatedTargetAllocation;
import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationInput;
import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.simulation.SimulationStateContext;
import ch.horizon.finance.model.strategy.WithdrawalStrategy;
import ch.horizon.finance.model.util.MoneyMath;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends the state context with the audit trail and engine services.
 */
public interface SimulationEngineContext extends SimulationStateContext, SimulationAuditTrail, SimulationEngine {

    List<SimulationMember> getSimulationMembers();

    BigDecimal getCarriedOverAhvNeDeduction(Long personaId);

    void setCarriedOverAhvNeDeduction(Long personaId, BigDecimal amount);

    BigDecimal getClearingBalance();

    /**
     * Returns the clearing balance in minor units.
     */
    default long getClearingBalanceMinorUnits() {
        // The conversion is left to MoneyMath.toMinorUnits, so rounding of fractional minor units
        // follows that helper.
        return MoneyMath.toMinorUnits(getClearingBalance());
    }

    /**
     * Returns the total net worth in minor units.
     */
    default long getTotalNetWorthMinorUnits() {
        // getTotalNetWorth comes from a superinterface, and the same MoneyMath conversion applies
        // as for the clearing balance.
        return MoneyMath.toMinorUnits(getTotalNetWorth());
    }

    void updateClearingBalance(BigDecimal balance);

    BigDecimal getCashInterestRate();

    SimulatedCashBuffer getCashBuffer();

    BigDecimal getPortfolioBalance(Long id);

    Map<Long, BigDecimal> getPortfolioBalances();

    void updatePortfolioBalance(Long id, BigDecimal amount);

    BigDecimal getAnnualSocialSecurityContributions();

    void addSocialSecurityContribution(BigDecimal amount);

    void addSocialSecurityContribution(Long personaId, BigDecimal amount);

    void addBvgContribution(Long personaId, BigDecimal amount);

    BigDecimal getAnnualPensionContributions(Long personaId);

    void addAnnualPensionContribution(Long personaId, BigDecimal amount);

    BigDecimal getAnnualEmploymentIncome();

    void addMonthlyEmploymentIncome(Long personaId, BigDecimal amount);

    void addAnnuity(Long personaId, BigDecimal amount);

    List<SimulatedCashflow> getPipeline();

    Collection<SimulatedTargetAllocation> getTargetAllocations();

    WithdrawalStrategy getWithdrawalStrategy();

    SimulatedUniverse getUniverse();

    Map<Long, BigDecimal> getActiveAnnuities();

    BigDecimal getInitialRetirementNetWorth(Long personaId);

    @Override
    BigDecimal getHouseholdInitialRetirementBudget();

    /**
     * This setter and triggerSwrRatchet below take the same budget, net-worth and inflation-factor
     * triple, which matches the three household retirement getters around them.
     */
    void setHouseholdInitialRetirementBudget(BigDecimal budget, BigDecimal netWorth, BigDecimal inflationFactor);

    void triggerSwrRatchet(BigDecimal budget, BigDecimal netWorth, BigDecimal inflationFactor);

    @Override
    BigDecimal getHouseholdInitialRetirementNetWorthBasis();

    BigDecimal getHouseholdInitialRetirementInflationFactor();

    BigDecimal getMinimumCashBuffer();

    BigDecimal getInitialRetirementInflationFactor(Long personaId);

    void updateNetWorth(BigDecimal netWorth);

    void registerOrganicDelta(BigDecimal delta);

    void registerMarketDelta(BigDecimal delta);

    List<SimulatedRealEstate> getRealEstates();

    BigDecimal getRealEstateValue(Long id);

    void updateRealEstateValue(Long id, BigDecimal value);

    BigDecimal getMortgageBalance(Long id);

    void updateMortgageBalance(Long id, BigDecimal amount);

    void updateTotalNetWorthCache();

    SimulationInput.PrecalculatedRates getPrecalculatedRates();

    /**
     * Returns null by default, so callers must handle the absence of a primary persona unless an
     * implementation overrides the method.
     */
    default Long getPrimaryPersonaId() {
        return null; // Optional override
    }

    /**
     * Also null by default, so callers need a null check before using the household context.
     */
    default HouseholdContext getHouseholdContext() {
        return null; // Optional override
    }

    boolean isTraceRun();

    /**
     * Returns an empty immutable set by default; Collections.emptySet rejects additions.
     */
    default Set<Persona> getInvolvedPersonas() {
        return Collections.emptySet();
    }

    /**
     * Does nothing by default, so marking a persona as retired only has an effect in
     * implementations that override it.
     */
    default void setRetired(long personaId) {
    }
}
