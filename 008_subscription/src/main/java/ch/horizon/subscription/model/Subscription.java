/*
 * Persists one tenant's subscription to a plan price for an app. It records a status, lifecycle
 * dates, trial and cancellation flags, an optional discount and a seed flag. The tenant and the
 * plan price are required lazy links. The plan itself is reached through the plan price, and
 * getLabel follows that chain to build a display text.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a tenant's subscription to a specific plan/app.
 */
@Getter
@Setter
@Entity
@Table(name = "subscription")
public class Subscription extends BaseEntityAudit {

    /**
     * Required and lazily loaded.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    /**
     * Points at one specific price (amount, currency, interval) rather than at the plan directly.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "plan_price_id")
    private PlanPrice planPrice;

    /**
     * Has no optional=false, so a subscription can exist without a discount.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discount_id")
    private Discount discount;

    /**
     * Stored on the subscription itself rather than read from the linked plan.
     */
    @Enumerated(EnumType.STRING)
    @NotNull
    @Column(name = "app_id")
    private AppIdentifier appId;

    /**
     * Stored by enum name, so renaming a SubscriptionStatus constant changes the value that
     * existing rows must contain.
     */
    @Enumerated(EnumType.STRING)
    @NotNull
    private SubscriptionStatus status;

    @NotNull
    @Column(name = "start_date")
    private LocalDateTime startDate;

    /**
     * Nullable, unlike startDate.
     */
    @Column(name = "end_date")
    private LocalDateTime endDate;

    /** Set when the subscription is canceled. */
    @Column(name = "canceled_at")
    private LocalDateTime canceledAt;

    @Column(name = "grace_period_until")
    private LocalDateTime gracePeriodUntil;

    /** Whether this is a trial subscription. */
    private boolean trial = false;

    /**
     * When true, the subscription is to be canceled at the end of the current
     * billing period.
     */
    @Column(name = "cancel_at_period_end")
    private boolean cancelAtPeriodEnd = false;

    /**
     * The column is not null and defaults to false, which matches the field default for rows
     * written outside JPA.
     */
    @Column(name = "seed_managed", nullable = false, columnDefinition = "boolean default false")
    private boolean seedManaged = false;

    /**
     * Touching the lazy links may load them from the database. If the tenant, the plan price or
     * its plan is missing, the result is "" and not a partial label; otherwise it reads like
     * "<tenant label> - <plan label> (ACTIVE)".
     */
    public String getLabel() {
        if (tenant != null && planPrice != null && planPrice.getPlan() != null) {
            return tenant.getLabel() + " - " + planPrice.getPlan().getLabel() + " (" + status + ")";
        }
        return "";
    }
}
