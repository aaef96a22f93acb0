/*
 * Immutable record that carries one expense stream into the simulation: its amount with timing,
 * escalation and priorities, the persona and portfolio it affects, and its tax and retirement
 * flags. Its direction is fixed in code, not stored as a component.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.cashflow.CashflowPriority;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.pension.RetirementScalingMode;

import java.math.BigDecimal;

/**
 * Expense cashflow for the simulation engine.
 */
public record SimulatedExpense(
        Long id,
        String name,
        String currency,
        SimulatedPersona persona,
        SimulatedTiming timing,
        BigDecimal amount,
        SimulatedEscalation escalation,
        CashflowPriority priority,
        int executionPriority,
        StreamCategory category,
        SimulatedTargetPortfolio targetPortfolio,
        boolean isNetIncome,
        boolean isTaxDeductible,
        boolean isLinkedToRetirement,
        RetirementScalingMode retirementScalingMode,
        Long linkedEntityId,
        boolean isHouseholdExpense
) implements SimulatedCashflow {
    /**
     * Every expense returns true here, unlike SimulatedGoal, which takes its direction from its
     * own isOutflow component.
     */
    @Override
    public boolean isOutflow() { return true; }
}
