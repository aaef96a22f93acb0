/*
 * Persistent feature definition scoped to an app and identified by a key, with a type, an optional
 * unit key and display and limit flags; getLabel returns only the name.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

@lombok.Getter
@lombok.Setter
@Entity
@Table(name = "feature")
public class Feature extends BaseEntityAudit {

    /**
     * Stored by enum name, so renaming an AppIdentifier constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @NotNull
    @Column(name = "app_id")
    private AppIdentifier appId;

    @NotNull
    @Size(min = 1, max = 255)
    @Column(name = "feature_key")
    private String featureKey;

    @NotNull
    @Size(min = 1, max = 255)
    private String name;

    @Enumerated(EnumType.STRING)
    @NotNull
    private FeatureType type;

    @Size(max = 255)
    @Column(name = "unit_key")
    private String unitKey;

    @Column(name = "visible_in_pricing")
    private boolean visibleInPricing = true;

    /**
     * For a primitive boolean named isHardLimit, Lombok generates isHardLimit() and
     * setHardLimit(), not isIsHardLimit().
     */
    @Column(name = "is_hard_limit")
    private boolean isHardLimit = false;

    /**
     * The column definition gives the database a false default for inserts that omit this column.
     */
    @Column(name = "seed_managed", nullable = false, columnDefinition = "boolean default false")
    private boolean seedManaged = false;

    public String getLabel() {
        return this.name;
    }

}
