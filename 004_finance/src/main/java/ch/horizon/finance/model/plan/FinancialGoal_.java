/*
 * Static JPA metamodel for FinancialGoal. The provider sets the typed attributes at startup, and
 * the string constants give the same property names for Criteria queries.
 */
package ch.horizon.finance.model.plan;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.cashflow.CashflowDefinition;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FinancialGoal.class)
public abstract class FinancialGoal_ extends BaseEntityAuditSecurity_ {

	public static final String DEFINITION = "definition";
	public static final String TYPE = "type";
	public static final String GOAL_PRIORITY = "goalPriority";
	public static final String HOUSEHOLD_EXPENSE = "householdExpense";

	public static volatile EntityType<FinancialGoal> class_;

	/**
	 * Points at an embedded value, so Criteria paths to the definition's own fields start from
	 * this attribute.
	 */
	public static volatile SingularAttribute<FinancialGoal, CashflowDefinition> definition;
	public static volatile SingularAttribute<FinancialGoal, FinancialGoalType> type;
	public static volatile SingularAttribute<FinancialGoal, FinancialGoalPriority> goalPriority;
	public static volatile SingularAttribute<FinancialGoal, Boolean> householdExpense;

}
