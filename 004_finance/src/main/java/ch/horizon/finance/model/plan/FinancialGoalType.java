package ch.horizon.finance.model.plan;

/**
 * Type of a {@link FinancialGoal}. Flow direction is derived from the type:
 * {@code EXPENSE} and {@code DEBT_AMORTIZATION} are outflows, {@code INFLOW} is an inflow.
 */
public enum FinancialGoalType {
	/**
	 * Stored by name. A new constant is treated as an inflow unless FinancialGoal.isOutflow lists
	 * it.
	 */
	EXPENSE,
	DEBT_AMORTIZATION,
	INFLOW
}
