package ch.horizon.subscription.model;

/**
 * Represents the status of a tenant's subscription to a specific product/app.
 */
public enum SubscriptionStatus {
    /**
     * Stored by name in the status column. TRIAL sits alongside the separate Subscription.trial
     * flag, and nothing here keeps the two in step.
     */
    ACTIVE,
    CANCELED,
    EXPIRED,
    PAST_DUE,
    TRIAL
}
