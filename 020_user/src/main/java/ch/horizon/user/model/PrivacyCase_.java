/*
 * Lists the persistent attributes of PrivacyCase as a JPA static metamodel, so criteria queries
 * can name them with checked types instead of bare strings. Each string constant holds the Java
 * field name, not the column name, and a typed attribute of the same name sits beside it. The
 * persistence provider fills the volatile attribute fields when it starts, so they read as null
 * before then. Attributes declared on BaseEntityAudit are reached through BaseEntityAudit_.
 */
package ch.horizon.user.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit_;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

@StaticMetamodel(PrivacyCase.class)
public abstract class PrivacyCase_ extends BaseEntityAudit_ {

    /**
     * Field names as compile-time constant strings, usable where only a name fits, such as
     * annotation values or string-based sorting; DUE_AT is "dueAt", while the column is due_at.
     */
    public static final String TENANT = "tenant";
    public static final String USER = "user";
    public static final String APP_ID = "appId";
    public static final String CASE_TYPE = "caseType";
    public static final String STATUS = "status";
    public static final String PRIORITY = "priority";
    public static final String REQUESTED_AT = "requestedAt";
    public static final String DUE_AT = "dueAt";
    public static final String COMPLETED_AT = "completedAt";
    public static final String REQUESTER_EMAIL = "requesterEmail";
    public static final String IDENTITY_VERIFIED_AT = "identityVerifiedAt";
    public static final String ASSIGNED_TO_USER = "assignedToUser";
    public static final String SUMMARY = "summary";
    public static final String NOTES = "notes";
    public static final String REJECTION_REASON = "rejectionReason";
    public static final String EXPORT_STATUS = "exportStatus";
    public static final String EXPORT_FORMAT = "exportFormat";
    public static final String EXPORT_ARTIFACT_REFERENCE = "exportArtifactReference";
    public static final String EXPORT_EXPIRES_AT = "exportExpiresAt";
    public static final String EXPORT_FAILURE_MESSAGE = "exportFailureMessage";
    public static final String DETECTED_AT = "detectedAt";
    public static final String SEVERITY = "severity";
    public static final String AUTHORITY_NOTIFICATION_REQUIRED = "authorityNotificationRequired";
    public static final String AUTHORITY_NOTIFIED_AT = "authorityNotifiedAt";
    public static final String DATA_SUBJECT_NOTIFICATION_REQUIRED = "dataSubjectNotificationRequired";
    public static final String DATA_SUBJECTS_NOTIFIED_AT = "dataSubjectsNotifiedAt";

    /**
     * Describes the entity type itself and is set by the provider together with the attributes
     * below.
     */
    public static volatile EntityType<PrivacyCase> class_;
    /**
     * Typed as the related entity rather than a key, so reaching fields of the tenant, user or
     * assignedToUser in a criteria query goes through a join.
     */
    public static volatile SingularAttribute<PrivacyCase, Tenant> tenant;
    public static volatile SingularAttribute<PrivacyCase, User> user;
    public static volatile SingularAttribute<PrivacyCase, AppIdentifier> appId;
    public static volatile SingularAttribute<PrivacyCase, PrivacyCaseType> caseType;
    public static volatile SingularAttribute<PrivacyCase, PrivacyCaseStatus> status;
    public static volatile SingularAttribute<PrivacyCase, PrivacyCasePriority> priority;
    public static volatile SingularAttribute<PrivacyCase, LocalDateTime> requestedAt;
    public static volatile SingularAttribute<PrivacyCase, LocalDateTime> dueAt;
    public static volatile SingularAttribute<PrivacyCase, LocalDateTime> completedAt;
    public static volatile SingularAttribute<PrivacyCase, String> requesterEmail;
    public static volatile SingularAttribute<PrivacyCase, LocalDateTime> identityVerifiedAt;
    public static volatile SingularAttribute<PrivacyCase, User> assignedToUser;
    public static volatile SingularAttribute<PrivacyCase, String> summary;
    public static volatile SingularAttribute<PrivacyCase, String> notes;
    public static volatile SingularAttribute<PrivacyCase, String> rejectionReason;
    /**
     * The export status and format attributes take enum values in comparisons, not the stored name
     * strings.
     */
    public static volatile SingularAttribute<PrivacyCase, PrivacyExportStatus> exportStatus;
    public static volatile SingularAttribute<PrivacyCase, PrivacyExportFormat> exportFormat;
    public static volatile SingularAttribute<PrivacyCase, String> exportArtifactReference;
    public static volatile SingularAttribute<PrivacyCase, LocalDateTime> exportExpiresAt;
    public static volatile SingularAttribute<PrivacyCase, String> exportFailureMessage;
    public static volatile SingularAttribute<PrivacyCase, LocalDateTime> detectedAt;
    public static volatile SingularAttribute<PrivacyCase, PrivacyIncidentSeverity> severity;
    /**
     * Declared as Boolean because metamodel attributes use boxed types, even though the entity
     * field is a primitive boolean.
     */
    public static volatile SingularAttribute<PrivacyCase, Boolean> authorityNotificationRequired;
    public static volatile SingularAttribute<PrivacyCase, LocalDateTime> authorityNotifiedAt;
    public static volatile SingularAttribute<PrivacyCase, Boolean> dataSubjectNotificationRequired;
    public static volatile SingularAttribute<PrivacyCase, LocalDateTime> dataSubjectsNotifiedAt;
}
