package ch.horizon.finance.model.pension;

/**
 * How the retirement trigger is determined.
 * FIXED_AGE = targetRetirementAge based; SWR_BASED = based on the safe withdrawal rate.
 */
public enum RetirementMode {

    /**
     * Persona stores this by constant name, so renaming a constant breaks existing rows.
     */
    FIXED_AGE,
    SWR_BASED;

    public static final String I18N_PREFIX = "retirementmode.";
}
