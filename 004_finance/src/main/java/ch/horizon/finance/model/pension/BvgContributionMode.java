package ch.horizon.finance.model.pension;

/**
 * Defines how BVG (pension fund / 2nd pillar) contributions are applied.
 */
public enum BvgContributionMode {

    /** No BVG contributions applied. */
    NONE,

    /** Statutory rates. */
    STATUTORY,

    /** Custom age-tiered rates. */
    CUSTOM
}
