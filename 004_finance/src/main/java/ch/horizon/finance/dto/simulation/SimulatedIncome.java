/*
 * Immutable record that carries one income stream into the simulation. It has the same cashflow
 * components as an expense, plus an employment flag and a BVG config. Its direction is fixed as an
 * inflow, so the shared SimulatedCashflow contract reports it without a stored component.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.dto.simulation.pension.SimulatedBvgConfig;
import ch.horizon.finance.model.cashflow.CashflowPriority;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.pension.RetirementScalingMode;

import java.math.BigDecimal;

/**
 * Income cashflow for the simulation engine.
 * Carries an optional BVG config for employment income.
 */
public record SimulatedIncome(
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
        boolean isEmploymentIncome,
        SimulatedBvgConfig bvgConfig
) implements SimulatedCashflow {

    /**
     * Always false, which marks every income as an inflow; no component of this record can change
     * that.
     */
    @Override
    public boolean isOutflow() { return false; }
}
