/*
 * Export progress of a case; new PrivacyCase objects start at NOT_REQUESTED.
 */
package ch.horizon.user.model;

public enum PrivacyExportStatus {

    NOT_REQUESTED,
    RUNNING,
    GENERATED,
    COMPLETED,
    FAILED,
    EXPIRED
}
