/*
 * Lifecycle states of a privacy case; new PrivacyCase objects start at OPEN.
 */
package ch.horizon.user.model;

public enum PrivacyCaseStatus {

    OPEN,
    IN_PROGRESS,
    WAITING_FOR_IDENTITY_VERIFICATION,
    COMPLETED,
    REJECTED,
    CANCELLED
}
