/*
 * Lifecycle states, stored by name in the status column.
 */
package ch.horizon.tenant.model;

public enum TenantStatus {
    TRIAL, ACTIVE, SUSPENDED, CANCELLED, ARCHIVED
}
