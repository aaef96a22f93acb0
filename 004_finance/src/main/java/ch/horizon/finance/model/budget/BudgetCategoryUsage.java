package ch.horizon.finance.model.budget;

/**
 * Which side of the budget a category participates in.
 */
public enum BudgetCategoryUsage {
    /** Income only. */
    INCOME,
    /** Expense only. */
    EXPENSE,
    /** Both income and expense. */
    BOTH;

    /**
     * Null is never supported. BOTH supports either direction; INCOME and EXPENSE each support
     * only the direction of the same name.
     */
    public boolean supports(BudgetDirection direction) {
        return direction != null && (this == BOTH || name().equals(direction.name()));
    }

    /**
     * Maps by constant name, so this never yields BOTH. Null maps to null.
     */
    public static BudgetCategoryUsage of(BudgetDirection direction) {
        return direction == null ? null : BudgetCategoryUsage.valueOf(direction.name());
    }
}
