/*
 * Records a user's acceptance of a specific version of a terms or privacy document for one app,
 * tied to the user and tenant. The unique key on user, app, document type and version makes a
 * second acceptance of the same version fail at insert time, while a new version creates its own
 * row.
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
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Nachweis einer versionierten Rechtstexte-Zustimmung für eine App.
 *
 * <p>Ein Nutzer darf pro App und Dokumentart genau eine Zustimmung zur selben
 * Dokumentversion besitzen.
 */
@Entity
@Table(name = "privacy_legal_acceptance",
        uniqueConstraints = @UniqueConstraint(name = "uk_privacy_acceptance_user_app_doc_version",
                columnNames = {"user_id", "app_id", "document_type", "document_version"}),
        indexes = {
                @Index(name = "idx_privacy_acceptance_user", columnList = "user_id"),
                @Index(name = "idx_privacy_acceptance_tenant", columnList = "tenant_id"),
                @Index(name = "idx_privacy_acceptance_app", columnList = "app_id"),
                @Index(name = "idx_privacy_acceptance_accepted_at", columnList = "accepted_at")
        })
@Getter
@Setter
public class LegalAcceptance extends BaseEntityAudit {

    // Loaded lazily, so reading the email in getLabel may trigger a fetch and needs an open
    // session.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "user_id", nullable = false)
    @NotNull
    private User user;

    // The tenant is stored separately from the user's, so tenant cleanup can delete by tenant_id
    // directly.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "tenant_id", nullable = false)
    @NotNull
    private Tenant tenant;

    // Stored as the enum constant's name within 32 characters, so renaming a constant leaves
    // existing rows unmatched.
    @Column(name = "app_id", nullable = false, length = 32)
    @Enumerated(EnumType.STRING)
    @NotNull
    private AppIdentifier appId;

    @Column(name = "document_type", nullable = false, length = 32)
    @Enumerated(EnumType.STRING)
    @NotNull
    private LegalDocumentType documentType;

    // A free-form string limited to 32 characters; NotBlank rejects both empty and whitespace-only
    // values before persisting.
    @Column(name = "document_version", nullable = false, length = 32)
    @NotBlank
    private String documentVersion;

    @Column(name = "accepted_at", nullable = false)
    @NotNull
    private LocalDateTime acceptedAt;

    // Optional and unvalidated beyond its 16-character column length.
    @Column(length = 16)
    private String locale;

    // New instances default to REGISTRATION, so backfilled rows must set ADMIN_BACKFILL
    // explicitly.
    @Column(nullable = false, length = 32)
    @Enumerated(EnumType.STRING)
    @NotNull
    private LegalAcceptanceSource source = LegalAcceptanceSource.REGISTRATION;

    public String getLabel() {
        String email = user != null ? user.getEmail() : "?";
        return email + " - " + documentType + " " + documentVersion;
    }
}
