package ch.horizon.finance.model.budget;

/**
 * Closed catalog of budget icons.
 */
public enum BudgetIcon {
    /**
     * Stored by name in the 32-character icon column of BudgetCategory.
     */
    HOME, SHOPPING, HEALTH, EDUCATION, MOBILITY, TAX, LEISURE, HOLIDAY,
    CLOTHING, INCOME, PENSION, BANK, CARD, CASH, SAVINGS, UTILITIES, INSURANCE
}
