/*
 * Incident severity levels from LOW to CRITICAL, stored by name.
 */
package ch.horizon.user.model;

public enum PrivacyIncidentSeverity {

    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
