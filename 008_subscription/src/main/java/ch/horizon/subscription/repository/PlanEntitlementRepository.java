/*
 * Exposes the plan entitlement repository under another interface name and adds nothing.
 */
package ch.horizon.subscription.repository;

public interface PlanEntitlementRepository extends PlanEntitlementJpaRepository {
}
