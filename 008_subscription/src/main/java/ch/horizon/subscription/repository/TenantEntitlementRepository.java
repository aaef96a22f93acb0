/*
 * Exposes the tenant entitlement repository under another interface name and inherits every
 * operation.
 */
package ch.horizon.subscription.repository;

public interface TenantEntitlementRepository extends TenantEntitlementJpaRepository {
}
