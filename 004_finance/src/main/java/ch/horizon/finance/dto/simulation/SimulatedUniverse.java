/*
 * Holds the mutable household-wide state of one simulation run: clearing balance, members,
 * per-persona states, real-estate values, inflation and net-worth totals, tax state and household
 * retirement reference values. Collections and the tax state are final and handed out by their
 * getters as the live objects, so callers change this state in place, while scalar values are
 * replaced through setters.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimulatedUniverse {
    /**
     * Household-level clearing buffer.
     */
    private BigDecimal clearingBalance = BigDecimal.ZERO;

    /**
     * This is the very list callers receive from getMembers, so adding or removing members there
     * changes the run's member set.
     */
    private final List<SimulationMember> members = new ArrayList<>();
    /**
     * Keyed by persona id; the map starts empty and is filled by callers through getPersonaStates.
     */
    private final Map<Long, SimulatedPersonaState> personaStates = new HashMap<>();
    private final Map<Long, BigDecimal> realEstateValues = new HashMap<>();
    private BigDecimal cumulativeInflationFactor = BigDecimal.ONE;
    private BigDecimal totalNetWorth = BigDecimal.ZERO;

    /** Run-scoped tax state. */
    private final SimulationTaxState taxState = new SimulationTaxState();

    /**
     * Absolute household retirement budget and its reference values.
     */
    private BigDecimal householdInitialRetirementBudget = BigDecimal.ZERO;
    private BigDecimal householdInitialRetirementInflationFactor = BigDecimal.ONE;
    private BigDecimal householdInitialRetirementNetWorthBasis = BigDecimal.ZERO;

    /**
     * Persona-specific employment income per month (excluding capital and pension
     * income).
     */
    private final Map<Long, BigDecimal> monthlyEmploymentIncome = new HashMap<>();

    /**
     * Noch nicht verrechnete AHV-Beiträge auf Nichterwerbseinkommen, die ins
     * nächste Jahr übertragen werden.
     */
    private final Map<Long, BigDecimal> carriedOverAhvNeDeductions = new HashMap<>();

    public BigDecimal getClearingBalance() {
        return clearingBalance;
    }

    /**
     * Stores the value as given, without rounding or a null check; the same holds for every setter
     * in this class.
     */
    public void setClearingBalance(BigDecimal clearingBalance) {
        this.clearingBalance = clearingBalance;
    }

    public List<SimulationMember> getMembers() {
        return members;
    }

    public Map<Long, SimulatedPersonaState> getPersonaStates() {
        return personaStates;
    }

    public Map<Long, BigDecimal> getRealEstateValues() {
        return realEstateValues;
    }

    public BigDecimal getCumulativeInflationFactor() {
        return cumulativeInflationFactor;
    }

    public void setCumulativeInflationFactor(BigDecimal factor) {
        this.cumulativeInflationFactor = factor;
    }

    public BigDecimal getTotalNetWorth() {
        return totalNetWorth;
    }

    public void setTotalNetWorth(BigDecimal totalNetWorth) {
        this.totalNetWorth = totalNetWorth;
    }

    /**
     * The tax state is created with the universe and cannot be replaced, only changed through the
     * returned object.
     */
    public SimulationTaxState getTaxState() {
        return taxState;
    }

    public BigDecimal getHouseholdInitialRetirementBudget() {
        return householdInitialRetirementBudget;
    }

    public void setHouseholdInitialRetirementBudget(BigDecimal budget) {
        this.householdInitialRetirementBudget = budget;
    }

    public BigDecimal getHouseholdInitialRetirementInflationFactor() {
        return householdInitialRetirementInflationFactor;
    }

    public void setHouseholdInitialRetirementInflationFactor(BigDecimal factor) {
        this.householdInitialRetirementInflationFactor = factor;
    }

    public BigDecimal getHouseholdInitialRetirementNetWorthBasis() {
        return householdInitialRetirementNetWorthBasis;
    }

    public void setHouseholdInitialRetirementNetWorthBasis(BigDecimal basis) {
        this.householdInitialRetirementNetWorthBasis = basis;
    }

    /**
     * Returns the live map keyed by persona id, so figures written by callers persist in this
     * universe until they are overwritten or removed.
     */
    public Map<Long, BigDecimal> getMonthlyEmploymentIncome() {
        return monthlyEmploymentIncome;
    }

    public Map<Long, BigDecimal> getCarriedOverAhvNeDeductions() {
        return carriedOverAhvNeDeductions;
    }
}
