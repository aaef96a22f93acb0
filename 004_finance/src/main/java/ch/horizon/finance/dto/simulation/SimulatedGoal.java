package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.cashflow.CashflowPriority;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.plan.FinancialGoalType;

import java.math.BigDecimal;

/**
 * Financial goal cashflow for the simulation engine.
 * Direction is given by the isOutflow component.
 */
public record SimulatedGoal(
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
        FinancialGoalType goalType,
        boolean isOutflow
) implements SimulatedCashflow {}
