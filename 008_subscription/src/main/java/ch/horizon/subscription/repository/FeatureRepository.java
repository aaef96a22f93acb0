/*
 * Exposes the Feature repository under another interface name and inherits both lookups.
 */
package ch.horizon.subscription.repository;

public interface FeatureRepository extends FeatureJpaRepository {
}
