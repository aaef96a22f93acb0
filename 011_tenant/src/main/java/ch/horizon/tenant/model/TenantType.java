/*
 * Tenant kinds, stored by name in the tenant_type column.
 */
package ch.horizon.tenant.model;

public enum TenantType {
    PERSONAL, BUSINESS, SYSTEM
}
