package ch.horizon.finance.model.budget;

/** Optional household context; {@code UNSPECIFIED} when none is given. */
public enum BudgetHouseholdType {
    /**
     * Singles and couples are split at age 65, while households with children are not split by
     * age.
     */
    UNSPECIFIED, SINGLE_UNDER_65, SINGLE_65_PLUS, COUPLE_UNDER_65, COUPLE_65_PLUS, SINGLE_PARENT, COUPLE_WITH_CHILDREN
}
