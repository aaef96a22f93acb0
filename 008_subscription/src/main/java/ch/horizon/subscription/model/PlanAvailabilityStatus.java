package ch.horizon.subscription.model;

/** Availability status for subscription plans. */
public enum PlanAvailabilityStatus {
    /**
     * Referenced by SubscriptionPlanSearch.availabilityStatus, where it may stay null.
     */
    AVAILABLE, COMING_SOON
}
