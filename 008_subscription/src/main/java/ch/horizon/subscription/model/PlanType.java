package ch.horizon.subscription.model;

/**
 * Plan type for Stripe product management.
 */
public enum PlanType {
    /**
     * Stored by name in plan_type, so renaming a constant breaks existing rows.
     */
    BASE,
    ADD_ON,
    BUNDLE
}
