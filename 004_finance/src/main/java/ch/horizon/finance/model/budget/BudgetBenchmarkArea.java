package ch.horizon.finance.model.budget;

/** Benchmark area for budget comparisons. */
public enum BudgetBenchmarkArea { FOOD, CLOTHING, HOUSING, HOUSEHOLD, HEALTH, MOBILITY, COMMUNICATION, LEISURE,
    /**
     * EXCLUDED is an area in its own right, listed after the spending areas.
     */
    BASIC_HEALTH_PREMIUMS, OTHER_INSURANCE, EXCLUDED }
