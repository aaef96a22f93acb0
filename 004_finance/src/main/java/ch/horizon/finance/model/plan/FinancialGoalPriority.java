package ch.horizon.finance.model.plan;

/**
 * Priority of a {@link FinancialGoal}: how essential vs. discretionary it is.
 */
public enum FinancialGoalPriority {
	/**
	 * Stored by constant name, so renaming a constant orphans rows that are already stored.
	 */
	ESSENTIAL,
	LIFESTYLE,
	LUXURY;

	public static final String I18N_PREFIX = "financialgoalpriority.";
}
