package ch.horizon.subscription.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Subscription plan entity.
 * Represents different app-specific plans.
 *
 * <p>For pricing/billing details, see {@link PlanPrice}.
 */
@Getter
@Setter
@Entity
@Table(name = "subscription_plan")
public class SubscriptionPlan extends BaseEntityAudit {

    @Enumerated(EnumType.STRING)
    @NotNull
    @Column(name = "app_id")
    private AppIdentifier appId;

    /**
     * Required and 1 to 255 characters; getLabel prints it after the appId.
     */
    @NotNull
    @Size(min = 1, max = 255)
    @Column(name = "name_key")
    private String nameKey;

    @Size(max = 255)
    @Column(name = "description_key")
    private String descriptionKey;

    @Size(max = 255)
    @Column(name = "ribbon_key")
    private String ribbonKey;

    /**
     * Defaults to 0 when not set.
     */
    @Column(name = "sort_order")
    private int sortOrder = 0;

    private boolean highlighted = false;

    @Column(name = "active")
    private boolean active = true;

    /**
     * Defaults to AVAILABLE, but a setter or a loaded NULL column can still leave it null until
     * the next save. Read it through getEffectiveAvailabilityStatus.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "availability_status")
    private PlanAvailabilityStatus availabilityStatus = PlanAvailabilityStatus.AVAILABLE;

    /** Whether this is the default plan. */
    @Column(name = "is_default_plan")
    private boolean isDefaultPlan = false;

    /**
     * When true, the plan is managed through seed files.
     */
    @Column(name = "seed_managed", nullable = false, columnDefinition = "boolean default false")
    private boolean seedManaged = false;

    // --- SaaS Model Fields ---

    /** Type of plan (BASE, ADD_ON, BUNDLE). */
    @Enumerated(EnumType.STRING)
    @NotNull
    @Column(name = "plan_type")
    private PlanType planType;

    /** Stripe product ID. */
    @Size(max = 255)
    @Column(name = "stripe_product_id", unique = true)
    private String stripeProductId;

    /**
     * Plans included in this plan (for bundles).
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "subscription_plan_included",
            joinColumns = @JoinColumn(name = "plan_id"),
            inverseJoinColumns = @JoinColumn(name = "included_plan_id"))
    private Set<SubscriptionPlan> includedPlans = new HashSet<>();

    // --- Relations ---

    @OneToMany(mappedBy = "plan", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private Set<PlanPrice> prices = new HashSet<>();

    /**
     * The appId constant name, a colon, then the raw nameKey; a null field prints as "null".
     */
    public String getLabel() {
        return appId + ": " + nameKey;
    }

    /**
     * Returns the effective availability status, treating {@code null} as {@link PlanAvailabilityStatus#AVAILABLE}.
     */
    public PlanAvailabilityStatus getEffectiveAvailabilityStatus() {
        // Needed because availabilityStatus is only normalized on persist or update, so a loaded
        // or in-memory instance can still hold null.
        return availabilityStatus != null ? availabilityStatus : PlanAvailabilityStatus.AVAILABLE;
    }

    /**
     * Returns {@code true} if the plan's effective availability status is
     * {@link PlanAvailabilityStatus#AVAILABLE}.
     */
    public boolean isAvailableForPurchase() {
        // Only the availability status is checked. The separate active flag is not, so an inactive
        // plan can still return true here.
        return getEffectiveAvailabilityStatus() == PlanAvailabilityStatus.AVAILABLE;
    }

    /**
     * Normalize fields before persisting/updating:
     * <ul>
     *   <li>Convert blank stripeProductId to null (avoids unique constraint issues)</li>
     *   <li>Fall back to {@link PlanAvailabilityStatus#AVAILABLE} when availabilityStatus is null</li>
     * </ul>
     */
    @PrePersist
    @PreUpdate
    private void normalizeBeforeSave() {
        // Both "" and "   " become null, while a non-blank value keeps its surrounding spaces.
        // Null is used instead of an empty string because stripe_product_id is unique.
        if (stripeProductId != null && stripeProductId.isBlank()) {
            stripeProductId = null;
        }
        // Runs on insert and on update, so this entity never writes a null status.
        if (availabilityStatus == null) {
            availabilityStatus = PlanAvailabilityStatus.AVAILABLE;
        }
    }
}
