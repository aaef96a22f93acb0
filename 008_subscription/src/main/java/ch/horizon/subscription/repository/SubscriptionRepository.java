/*
 * Exposes the subscription repository under another interface name, with no extra operations.
 */
package ch.horizon.subscription.repository;

public interface SubscriptionRepository extends SubscriptionJpaRepository {
}
