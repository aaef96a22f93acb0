/*
 * Stores a feature value granted to one tenant and implements Entitlement, with a sort order and a
 * seed flag. The tenant and the feature are required lazy links, and getLabel combines their
 * labels with the value.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.data.base.model.BaseEntityAudit;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

/**
 * Tenant-specific entitlement.
 */
@Getter
@Setter
@Entity
@Table(name = "tenant_entitlement")
public class TenantEntitlement extends BaseEntityAudit implements Entitlement {

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "feature_id")
    private Feature feature;

    /**
     * The field is named value, but the column is entitlement_value; it allows up to 255
     * characters and may be null.
     */
    @Size(max = 255)
    @Column(name = "entitlement_value")
    private String value;

    /**
     * A wrapper Integer that defaults to 0; setting it to null conflicts with the not-null column.
     */
    @Column(name = "sort_order", nullable = false)
    private Integer sortOrder = 0;

    @Column(name = "seed_managed", nullable = false, columnDefinition = "boolean default false")
    private boolean seedManaged = false;

    /**
     * Example: "<tenant label> - <feature label>: 10"; a null value prints as the text null, while
     * a missing tenant or feature gives "".
     */
    public String getLabel() {
        if (tenant != null && feature != null) {
            return tenant.getLabel() + " - " + feature.getLabel() + ": " + value;
        }
        return "";
    }
}
