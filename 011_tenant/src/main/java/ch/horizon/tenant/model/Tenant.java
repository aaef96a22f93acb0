/*
 * JPA entity for a tenant, holding a unique identifier, display and legal names, a type, a status
 * and a seed-managed flag. New instances default to PERSONAL, ACTIVE and not seed-managed.
 */
package ch.horizon.tenant.model;

import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "tenant")
public class Tenant extends BaseEntityAudit {

    public static class Constants {
        /**
         * This value fits the identifier pattern, so it passes validation as an identifier.
         */
        public static final String SYSTEM_TENANT_IDENTIFIER = "system";
    }

    @Getter
    @Setter
    @Column(unique = true)
    @NotEmpty
    @Pattern(regexp = "^[a-z0-9-]+$")
    private String identifier;

    @Getter
    @Setter
    @NotEmpty
    private String name;

    @Setter
    @Getter
    @Enumerated(EnumType.STRING)
    @Column(name = "tenant_type", nullable = false)
    private TenantType type = TenantType.PERSONAL;

    @Getter
    @Setter
    @Column(name = "tax_id")
    private String taxId;

    @Getter
    @Setter
    @Column(name = "legal_name")
    private String legalName;

    @Getter
    @Setter
    @Enumerated(EnumType.STRING)
    private TenantStatus status = TenantStatus.ACTIVE;

    @Getter
    @Setter
    @Column(name = "seed_managed", nullable = false, columnDefinition = "boolean default false")
    private boolean seedManaged = false;

    /**
     * Falls back to name when legalName is null, empty or whitespace only. For example, a
     * legalName of " " returns name.
     */
    public String getFormalName() {
        return legalName != null && !legalName.isBlank() ? legalName : name;
    }

    public String getLabel() {
        return name;
    }
}
