/*
 * Maps one price of a subscription plan as a JPA entity: an amount, a currency, a billing interval
 * and a tax behavior, plus an optional Stripe price ID and a seed flag. Each price belongs to one
 * SubscriptionPlan, which maps the reverse side through its prices set. Before every insert or
 * update, a lifecycle callback turns a blank Stripe ID into null, so blank strings never compete
 * for the unique stripe_price_id column.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.data.base.model.BaseEntityAudit;
import ch.horizon.core.model.Currency;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Price entity for a subscription plan.
 * Defines the price, currency, and billing interval for a plan.
 */
@Getter
@Setter
@Entity
@Table(name = "plan_price")
public class PlanPrice extends BaseEntityAudit {

    /**
     * Owning side of the plan link: optional=false makes a plan required, and LAZY loads it only
     * when accessed.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "plan_id")
    private SubscriptionPlan plan;

    @NotNull
    private BigDecimal price;

    @Enumerated(EnumType.STRING)
    @NotNull
    private Currency currency;

    @Enumerated(EnumType.STRING)
    @NotNull
    @Column(name = "price_interval")
    private PriceInterval interval;

    // --- Stripe Mapping ---
    @Size(max = 255)
    @Column(name = "stripe_price_id", unique = true)
    private String stripePriceId;

    // --- Tax Behavior ---
    @Enumerated(EnumType.STRING)
    @NotNull
    @Column(name = "tax_behavior")
    private TaxBehavior taxBehavior;

    // --- Seed Management ---
    @Column(name = "seed_managed", nullable = false, columnDefinition = "boolean default false")
    private boolean seedManaged = false;

    public String getLabel() {
        // Example: price 19.90, currency CHF and interval MONTHLY give "19.90 CHF (MONTHLY)"; a
        // null field shows as the text null, because string concatenation does not check for it.
        return price + " " + currency + " (" + interval + ")";
    }

    /**
     * Convert a blank stripePriceId to null before persisting/updating, as stripe_price_id is
     * unique.
     */
    @PrePersist
    @PreUpdate
    private void normalizeBeforeSave() {
        // The null check must come first, because isBlank on null would throw; isBlank catches
        // both "" and whitespace-only IDs.
        if (stripePriceId != null && stripePriceId.isBlank()) {
            stripePriceId = null;
        }
    }
}
