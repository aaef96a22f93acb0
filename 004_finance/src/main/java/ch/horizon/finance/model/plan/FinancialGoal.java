/*
 * Persistent planned cashflow that acts as a CashflowSource. Amount and timing data sit in an
 * embedded CashflowDefinition, and the projection is reached through it. The goal type sets the
 * flow direction, and the goal priority is mapped onto the wider CashflowPriority scale. Consumers
 * of CashflowSource read isOutflow and getPriority rather than the raw enum fields.
 */
package ch.horizon.finance.model.plan;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.cashflow.CashflowDefinition;
import ch.horizon.finance.model.cashflow.CashflowPriority;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

/**
 * Represents a planned cashflow outflow or inflow.
 */
@Entity
@Table(name = "finance_financial_goal")
public class FinancialGoal extends BaseEntityAuditSecurity<User> implements CashflowSource {

    /**
     * Created non-null, but setDefinition accepts null, so getProjection checks for it before
     * reaching through.
     */
    @Embedded
    private CashflowDefinition definition = new CashflowDefinition();

    /**
     * Stored by constant name, so renaming an enum constant leaves existing rows unreadable;
     * defaults to EXPENSE, an outflow.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private FinancialGoalType type = FinancialGoalType.EXPENSE;

    /**
     * Defaults to ESSENTIAL, the same value getPriority falls back to when this field is null.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "goal_priority")
    private FinancialGoalPriority goalPriority = FinancialGoalPriority.ESSENTIAL;

    @Column(name = "is_household_expense")
    private boolean householdExpense = false;

    @Override
    public CashflowDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(CashflowDefinition definition) {
        this.definition = definition;
    }

    public boolean isHouseholdExpense() {
        return householdExpense;
    }

    public void setHouseholdExpense(boolean householdExpense) {
        this.householdExpense = householdExpense;
    }

    /**
     * Returns null when there is no definition, and otherwise whatever the definition holds.
     */
    public Projection getProjection() {
        return definition != null ? definition.getProjection() : null;
    }

    public FinancialGoalType getGoalType() {
        return type;
    }

    public void setType(FinancialGoalType type) {
        this.type = type;
    }

    public FinancialGoalPriority getGoalPriority() {
        return goalPriority;
    }

    public void setGoalPriority(FinancialGoalPriority goalPriority) {
        this.goalPriority = goalPriority;
    }

    @Override
	public boolean isOutflow() {
		// Only EXPENSE and DEBT_AMORTIZATION count as outflows; INFLOW gives false, and so does a
		// null type.
		return type == FinancialGoalType.EXPENSE || type == FinancialGoalType.DEBT_AMORTIZATION;
	}

    @Override
	public CashflowPriority getPriority() {
		// A null priority falls back to ESSENTIAL_GOAL here; passing it to the switch would throw
		// a NullPointerException.
		if (goalPriority == null) {
			return CashflowPriority.ESSENTIAL_GOAL;
		}
		// This switch expression has no default branch, so adding a constant to
		// FinancialGoalPriority stops compilation until it is mapped here.
		return switch (goalPriority) {
			case ESSENTIAL -> CashflowPriority.ESSENTIAL_GOAL;
			case LIFESTYLE -> CashflowPriority.LIFESTYLE_GOAL;
			case LUXURY -> CashflowPriority.LUXURY_GOAL;
		};
	}

	public String getLabel() {
    	// getName is not declared in this class and comes from a supertype.
    	return getName();
    }
}
