package ch.horizon.finance.model.budget;

import java.math.BigDecimal;

/**
 * How often a repeating flow occurs within a year.
 */
public enum BudgetFrequency {
    MONTHLY(12), QUARTERLY(4), HALF_YEARLY(2), YEARLY(1);

    private final int occurrences;

    BudgetFrequency(int occurrences) {
        this.occurrences = occurrences;
    }

    /** Annualizes an amount paid at this frequency. */
    public BigDecimal annualize(BigDecimal amount) {
        // QUARTERLY turns 250 into 1000.
        return amount.multiply(BigDecimal.valueOf(occurrences));
    }

    /**
     * Exact only because every occurrence count divides 12: QUARTERLY gives 3 and HALF_YEARLY
     * gives 6.
     */
    public int intervalMonths() { return 12 / occurrences; }
}
