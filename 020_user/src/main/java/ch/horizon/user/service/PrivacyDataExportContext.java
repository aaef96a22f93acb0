/*
 * Identifies the case, user, tenant, app and export time for export contributors.
 */
package ch.horizon.user.service;

import ch.horizon.core.common.model.AppIdentifier;

import java.time.LocalDateTime;

public record PrivacyDataExportContext(
    Long privacyCaseId,
    Long userId,
    Long tenantId,
    AppIdentifier appId,
    LocalDateTime exportedAt
) {
}
