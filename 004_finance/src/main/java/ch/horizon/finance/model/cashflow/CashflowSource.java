/*
 * Gives income and expense types one interface for the simulation. Most getters read the embedded
 * CashflowDefinition and fall back to fixed values when it is null. Each implementation must still
 * supply the direction, the priority and the id.
 */
package ch.horizon.finance.model.cashflow;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.strategy.TimingTriggerType;

import java.math.BigDecimal;

/**
 * Einheitliche Schnittstelle, um Inflow- und Outflow-Cashflows in einen einheitlichen Simulations-Pfad zu bringen.
 */
public interface CashflowSource {

    /**
     * Null by default, which makes every definition-based default below return its fallback.
     */
    default CashflowDefinition getDefinition() { return null; }

    boolean isOutflow();

    CashflowPriority getPriority();

    default String getName() { return getDefinition() != null ? getDefinition().getName() : null; }

    /**
     * Returns zero rather than null, so callers can sum amounts without null checks.
     */
    default BigDecimal getAmount() {
        return getDefinition() != null ? getDefinition().getAmount() : BigDecimal.ZERO;
    }

    /**
     * Returns CHF when there is no definition or the definition has no currency.
     */
    default Currency getCurrency() {
        return getDefinition() != null && getDefinition().getCurrency() != null ? getDefinition().getCurrency() : Currency.CHF;
    }

    default StreamCategory getCategory() { return null; }

    default boolean isTaxDeductible() { return false; }

    default CashflowTiming getTiming() { return getDefinition() != null ? getDefinition().getTiming() : null; }

    default EscalationParameters getEscalation() { return getDefinition() != null ? getDefinition().getEscalation() : null; }

    default Persona getPersona() { return getDefinition() != null ? getDefinition().getPersona() : null; }

    Long getId();

    /**
     * A source without a priority is ranked like LUXURY_GOAL, with value 50.
     */
    default int getExecutionPriority() {
        return getPriority() != null ? getPriority().getExecutionPriority()
                : CashflowPriority.LUXURY_GOAL.getExecutionPriority();
    }

    default ProjectionPortfolio getTargetProjectionPortfolio() {
        return getDefinition() != null ? getDefinition().getTargetProjectionPortfolio() : null;
    }

    /**
     * True when either the start or the end trigger is RETIREMENT or FIRE; for example, start DATE
     * with end FIRE yields true.
     */
    default boolean isLinkedToRetirement() {
        return getTiming() != null && (getTiming().getStartTriggerType() == TimingTriggerType.RETIREMENT
                || getTiming().getEndTriggerType() == TimingTriggerType.RETIREMENT
                || getTiming().getStartTriggerType() == TimingTriggerType.FIRE
                || getTiming().getEndTriggerType() == TimingTriggerType.FIRE);
    }

    /**
     * Returns NONE only when there is no timing at all; a timing whose scaling mode is null
     * returns null.
     */
    default RetirementScalingMode getRetirementScalingMode() {
        return getTiming() != null ? getTiming().getScalingMode() : RetirementScalingMode.NONE;
    }

    default Long getLinkedEntityId() {
        return null;
    }
}
