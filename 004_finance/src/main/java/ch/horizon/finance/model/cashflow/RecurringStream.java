/*
 * A persisted recurring income or expense stream that takes part in cash-flow calculations as a
 * CashflowSource. Its amounts and timing live in the embedded CashflowDefinition, which also links
 * to the projection. The type and category together decide the stream's direction, tax treatment
 * and priority.
 */
package ch.horizon.finance.model.cashflow;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

@Entity
@Table(name = "finance_recurring_stream")
public class RecurringStream extends BaseEntityAuditSecurity<User> implements CashflowSource {

	@Embedded
	private CashflowDefinition definition = new CashflowDefinition();

	@NotNull
	@Enumerated(EnumType.STRING)
	private RecurringStreamType type;

	@Enumerated(EnumType.STRING)
	private StreamCategory category = StreamCategory.OTHER;

	/**
	 * New streams count as net income by default, unlike householdExpense, which defaults to
	 * false.
	 */
	@Column(name = "is_net_income")
	private boolean netIncome = true;

	/**
	 * Whether this stream is a household expense.
	 */
	@Column(name = "is_household_expense")
	private boolean householdExpense = false;

	@Override
	public CashflowDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(CashflowDefinition definition) {
		this.definition = definition;
	}

	public boolean isNetIncome() {
		return netIncome;
	}

	public void setNetIncome(boolean netIncome) {
		this.netIncome = netIncome;
	}

	public boolean isHouseholdExpense() {
		return householdExpense;
	}

	public void setHouseholdExpense(boolean householdExpense) {
		this.householdExpense = householdExpense;
	}

	public Projection getProjection() {
		// Guards against a definition set to null through setDefinition, returning no projection
		// instead of failing.
		return definition != null ? definition.getProjection() : null;
	}

	public RecurringStreamType getType() {
		return type;
	}

	public void setType(RecurringStreamType type) {
		this.type = type;
	}

	@Override
	public StreamCategory getCategory() {
		return category;
	}

	public void setCategory(StreamCategory category) {
		this.category = category;
	}

	// ---- CashflowSource ----

	@Override
	public boolean isOutflow() {
		// Only EXPENSE is an outflow, so a stream whose type is still null is treated as an
		// inflow.
		return type == RecurringStreamType.EXPENSE;
	}

	@Override
	public boolean isTaxDeductible() {
		// A null category gives false. Every StreamCategory constant is built with taxDeductible
		// false, so this returns false for all current categories.
		return category != null && category.isTaxDeductible();
	}

	@Override
	public CashflowPriority getPriority() {
		// INCOME maps to INFLOW whatever its category. Every other case, including a null type,
		// depends on the category: OTHER gives LIFESTYLE_GOAL, while any other category or a null
		// one gives FIXED_EXPENSE. For example, EXPENSE with BVG_RENT gives FIXED_EXPENSE.
		if (type == RecurringStreamType.INCOME) {
			return CashflowPriority.INFLOW;
		}
		return (category != null && category == StreamCategory.OTHER)
				? CashflowPriority.LIFESTYLE_GOAL
				: CashflowPriority.FIXED_EXPENSE;
	}

	public String getLabel() {
		return getName();
	}

}
