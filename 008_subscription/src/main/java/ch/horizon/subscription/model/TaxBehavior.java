package ch.horizon.subscription.model;

/**
 * Tax behavior for plan pricing.
 */
public enum TaxBehavior {
    /** Prices include tax. */
    INCLUSIVE,
    /** Tax is added on top of the price. */
    EXCLUSIVE
}
