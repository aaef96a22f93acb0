/*
 * Common contract for simulated incomes, expenses and goals, whose default methods turn a base
 * amount into a dated, signed value. isTimeActive gates the calculation. calculateAmount then
 * escalates the base amount using the context's inflation rate and start date, and signs the
 * result by isOutflow. getTaxImpact wraps that signed amount with flags taken from the category
 * and the net-income and deductibility settings.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.cashflow.CashflowPriority;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.simulation.SimulationStateContext;
import ch.horizon.finance.model.util.FinanceMathUtil;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Sealed interface representing any simulated cashflow.
 */
public sealed interface SimulatedCashflow permits SimulatedIncome, SimulatedExpense, SimulatedGoal {

    Long id();

    String name();

    String currency();

    SimulatedPersona persona();

    SimulatedTiming timing();

    BigDecimal amount();

    SimulatedEscalation escalation();

    CashflowPriority priority();

    int executionPriority();

    StreamCategory category();

    SimulatedTargetPortfolio targetPortfolio();

    boolean isNetIncome();

    boolean isTaxDeductible();

    boolean isLinkedToRetirement();

    RetirementScalingMode retirementScalingMode();

    Long linkedEntityId();

    boolean isOutflow();

    default boolean isTimeActive(LocalDate date, SimulationStateContext context) {
        // Without timing a flow is never active. The persona id, or null when there is no persona,
        // is passed to the timing check.
        return timing() != null && timing().isActive(date, context, persona() != null ? persona().id() : null);
    }

    default BigDecimal calculateAmount(LocalDate date, SimulationStateContext context) {
        if (!isTimeActive(date, context)) {
            return BigDecimal.ZERO;
        }

        // Without escalation the base amount is used unchanged.
        BigDecimal escalatedAmount = amount();

        if (escalation() != null) {
            // Escalation runs from the context's start date to the given date. It combines the
            // inflation link, the flow's growth rate and the scenario inflation rate.
            escalatedAmount = FinanceMathUtil.calculateEscalatedAmount(
                    amount(),
                    escalation().inflationLinked(),
                    escalation().growthRate(),
                    context.getInflationRate(),
                    context.getStartDate(),
                    date
            );
        }

        if (isOutflow()) {
            // Outflows come back negative so that callers can sum flows directly. Inactive flows
            // give zero in either direction.
            return escalatedAmount.negate();
        }
        return escalatedAmount;
    }

    default TaxImpact getTaxImpact(LocalDate date, SimulationStateContext context) {
        // The amount passed to tax is already signed, and it is zero when the flow is inactive.
        BigDecimal calcAmount = calculateAmount(date, context);

        // Social security applies only to categories subject to it that are not net income. A null
        // category sets both category flags to false.
        return new TaxImpact(
                calcAmount,
                category() != null && category().isSocialSecuritySubject() && !isNetIncome(),
                category() != null && category().isTaxableIncome(),
                isTaxDeductible()
        );
    }
}
