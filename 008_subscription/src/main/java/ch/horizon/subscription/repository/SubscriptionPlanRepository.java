/*
 * Exposes the subscription plan repository under another interface name and adds nothing.
 */
package ch.horizon.subscription.repository;

public interface SubscriptionPlanRepository extends SubscriptionPlanJpaRepository {
}
