/*
 * Only one export format exists, and new cases leave the format null.
 */
package ch.horizon.user.model;

public enum PrivacyExportFormat {

    JSON_ZIP
}
