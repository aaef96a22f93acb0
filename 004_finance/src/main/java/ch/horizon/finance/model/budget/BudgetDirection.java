package ch.horizon.finance.model.budget;

/** Income or expense direction. */
public enum BudgetDirection { INCOME, EXPENSE }
