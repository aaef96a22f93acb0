/*
 * Tenant repository type that exposes TenantJpaRepository without adding any methods.
 */
package ch.horizon.tenant.repository;

public interface TenantRepository extends TenantJpaRepository {
}
