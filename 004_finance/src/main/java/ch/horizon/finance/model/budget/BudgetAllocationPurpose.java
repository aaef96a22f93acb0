package ch.horizon.finance.model.budget;

/** Suggested purpose of deliberate surplus money allocation. */
public enum BudgetAllocationPurpose {
    RESERVE,
    HOLIDAY,
    RETIREMENT,
    INVESTMENT,
    /**
     * OTHER covers any purpose not named above.
     */
    OTHER
}
