/*
 * Links one subscription plan to one feature with an optional string value, a sort position and a
 * seed flag, fulfilling the Entitlement contract.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Size;

@lombok.Getter
@lombok.Setter
@Entity
@Table(name = "plan_entitlement")
public class PlanEntitlement extends BaseEntityAudit implements Entitlement {

    /**
     * Both associations are lazy, so reading plan or feature outside an open session can fail
     * unless they were fetched.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "plan_id")
    private SubscriptionPlan plan;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "feature_id")
    private Feature feature;

    @Size(max = 255)
    @Column(name = "entitlement_value")
    private String value;

    @Column(name = "sort_order", nullable = false)
    private Integer sortOrder = 0;

    @Column(name = "seed_managed", nullable = false, columnDefinition = "boolean default false")
    private boolean seedManaged = false;

    /**
     * Returns empty text when either association is unset; otherwise plan label "Pro", feature
     * label "Users" and value "10" yield "Pro - Users: 10", and a null value prints as "null".
     */
    public String getLabel() {
        if (this.plan == null || this.feature == null) {
            return "";
        }
        return this.plan.getLabel() + " - " + this.feature.getLabel() + ": " + this.value;
    }

}
