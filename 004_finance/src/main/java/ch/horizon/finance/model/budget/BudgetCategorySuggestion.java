/*
 * Defines a fixed set of suggested budget categories, split into top-level entries built with a
 * usage and child entries built with a parent. Every parent listed is itself top-level, so the
 * tree is one level deep. Each entry builds its translation key as
 * budget.category.suggestion.<NAME> in one message bundle.
 */
package ch.horizon.finance.model.budget;

public enum BudgetCategorySuggestion implements BudgetSuggestion {
    SALARY(BudgetCategoryUsage.INCOME), PENSION(BudgetCategoryUsage.INCOME), OTHER_INCOME(BudgetCategoryUsage.INCOME),
    HOUSING(BudgetCategoryUsage.EXPENSE), GROCERIES(BudgetCategoryUsage.EXPENSE), MOBILITY(BudgetCategoryUsage.EXPENSE),
    HEALTH(BudgetCategoryUsage.EXPENSE), LEISURE(BudgetCategoryUsage.EXPENSE),
    /**
     * A child entry copies its usage from its parent, so RENT is EXPENSE via HOUSING; each parent
     * must be declared above its children.
     */
    RENT(HOUSING), UTILITIES(HOUSING), HOUSEHOLD(HOUSING),
    FOOD(GROCERIES), DINING(GROCERIES),
    PUBLIC_TRANSPORT(MOBILITY), CAR(MOBILITY),
    HEALTH_INSURANCE(HEALTH), MEDICAL(HEALTH),
    HOLIDAYS(LEISURE), HOBBIES(LEISURE), SUBSCRIPTIONS(LEISURE),
    TAXES(BudgetCategoryUsage.EXPENSE), INSURANCES(BudgetCategoryUsage.EXPENSE), RESERVES(BudgetCategoryUsage.EXPENSE),
    INCOME_TAX(TAXES),
    HOUSEHOLD_INSURANCE(INSURANCES), LIABILITY_INSURANCE(INSURANCES),
    UNEXPECTED(RESERVES), REPLACEMENTS(RESERVES);

    /**
     * For example, SALARY is included; RENT is not, because it has a parent; TAXES is not, because
     * it is excluded by name.
     */
    public boolean includedInSimpleTemplate() {
        return parent == null && this != TAXES && this != INSURANCES && this != RESERVES;
    }

    public BudgetCategorySuggestion parent() {
        return parent;
    }

    BudgetCategorySuggestion(BudgetCategorySuggestion parent) {
        // Reads the parent's usage while this entry is being constructed, which works only because
        // the parent constant is already initialized.
        usage = parent.usage();
        this.parent = parent;
    }

    private final BudgetCategoryUsage usage;
    private final BudgetCategorySuggestion parent;

    BudgetCategorySuggestion(BudgetCategoryUsage usage) {
        this.usage = usage;
        parent = null;
    }
    public BudgetCategoryUsage usage() { return usage; }

    @Override
    public String translationKey() {
        return "budget.category.suggestion." + name();
    }

    @Override
    public String bundleName() {
        return "i18n.messages-budget-category-suggestions";
    }
}
