/*
 * Persists one privacy case per row in privacy_case, with data subject requests such as access,
 * export or erasure and incidents sharing one table. Export handling fields and incident reporting
 * fields sit side by side in the same row. The tenant, the affected user and an optional assignee
 * are lazy many-to-one links. Every enum is stored by name. A new object starts as OPEN with
 * NORMAL priority, stamped with the time it was created.
 */
package ch.horizon.user.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * The six single-column indexes cover the tenant, user, case type, status, due date and
 * application columns, one index each.
 */
@Entity
@Table(
        name = "privacy_case",
        indexes = {
                @Index(name = "idx_privacy_case_tenant", columnList = "tenant_id"),
                @Index(name = "idx_privacy_case_user", columnList = "user_id"),
                @Index(name = "idx_privacy_case_type", columnList = "case_type"),
                @Index(name = "idx_privacy_case_status", columnList = "status"),
                @Index(name = "idx_privacy_case_due_at", columnList = "due_at"),
                @Index(name = "idx_privacy_case_app", columnList = "app_id"),
        })
@Getter
@Setter
public class PrivacyCase extends BaseEntityAudit {

    // Loaded lazily, so reading tenant or user outside an open persistence context can fail with a
    // lazy-initialization error; both join columns allow null.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    // Enums are stored by name, so renaming or removing a constant breaks rows already saved under
    // the old name.
    @Enumerated(EnumType.STRING)
    @Column(name = "app_id", length = 32)
    private AppIdentifier appId;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "case_type", nullable = false, length = 40)
    private PrivacyCaseType caseType;

    // The column length caps the stored name: status allows 48 characters and its longest value,
    // WAITING_FOR_IDENTITY_VERIFICATION, uses 33.
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 48)
    private PrivacyCaseStatus status = PrivacyCaseStatus.OPEN;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private PrivacyCasePriority priority = PrivacyCasePriority.NORMAL;

    // Set from the clock in the JVM default time zone when the object is constructed; when the
    // provider loads a row, the stored value replaces it.
    @NotNull
    @Column(name = "requested_at", nullable = false)
    private LocalDateTime requestedAt = LocalDateTime.now();

    @Column(name = "due_at")
    private LocalDateTime dueAt;

    @Column(name = "completed_at")
    private LocalDateTime completedAt;

    // The format is checked only when bean validation runs, and a null address passes.
    @Email
    @Column(name = "requester_email")
    private String requesterEmail;

    @Column(name = "identity_verified_at")
    private LocalDateTime identityVerifiedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "assigned_to_user_id")
    private User assignedToUser;

    @Column(length = 512)
    private String summary;

    @Column(length = 4000)
    private String notes;

    @Column(name = "rejection_reason", length = 2000)
    private String rejectionReason;

    // New objects start at NOT_REQUESTED, but the column itself allows null, so rows written by
    // other means may hold none.
    @Enumerated(EnumType.STRING)
    @Column(name = "export_status", length = 32)
    private PrivacyExportStatus exportStatus = PrivacyExportStatus.NOT_REQUESTED;

    @Enumerated(EnumType.STRING)
    @Column(name = "export_format", length = 32)
    private PrivacyExportFormat exportFormat;

    @Column(name = "export_artifact_reference", length = 512)
    private String exportArtifactReference;

    @Column(name = "export_expires_at")
    private LocalDateTime exportExpiresAt;

    @Column(name = "export_failure_message", length = 2000)
    private String exportFailureMessage;

    @Column(name = "detected_at")
    private LocalDateTime detectedAt;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private PrivacyIncidentSeverity severity;

    // Primitive booleans cannot be null, which matches the non-null columns; both flags start as
    // false.
    @Column(name = "authority_notification_required", nullable = false)
    private boolean authorityNotificationRequired = false;

    @Column(name = "authority_notified_at")
    private LocalDateTime authorityNotifiedAt;

    @Column(name = "data_subject_notification_required", nullable = false)
    private boolean dataSubjectNotificationRequired = false;

    @Column(name = "data_subjects_notified_at")
    private LocalDateTime dataSubjectsNotifiedAt;

    // Joins type, status and request time with " - ", so ACCESS and OPEN give "ACCESS - OPEN - "
    // followed by the time in ISO text; a null field prints as "null".
    public String getLabel() {
        return caseType + " - " + status + " - " + requestedAt;
    }
}
