package ch.horizon.finance.model.pension;

/**
 * How AHV amounts are scaled by contribution years.
 */
public enum RetirementScalingMode {

    /** No contribution scaling. */
    NONE,

    /** Scaled proportionally. */
    PROPORTIONAL,

    /** Scaled inversely proportionally. */
    INVERSE_PROPORTIONAL
}
