/*
 * Static JPA metamodel for SubscriptionPlan. The String constants name each attribute for
 * string-based queries. The volatile fields are set by the JPA provider when the persistence unit
 * starts and give type-safe Criteria access. Of these, two are SetAttribute collections
 * (includedPlans and prices) that can be joined, and the rest are singular. Attributes of the
 * audited base class are inherited from BaseEntityAudit_.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA Static Metamodel for {@link SubscriptionPlan}.
 */
@StaticMetamodel(SubscriptionPlan.class)
public abstract class SubscriptionPlan_ extends BaseEntityAudit_ {

    /**
     * Each constant must equal the entity field name, not the column name: APP_ID is "appId",
     * while the column is app_id.
     */
    public static final String APP_ID = "appId";
    public static final String NAME_KEY = "nameKey";
    public static final String DESCRIPTION_KEY = "descriptionKey";
    public static final String RIBBON_KEY = "ribbonKey";
    public static final String SORT_ORDER = "sortOrder";
    public static final String HIGHLIGHTED = "highlighted";
    public static final String ACTIVE = "active";
    public static final String AVAILABILITY_STATUS = "availabilityStatus";
    /**
     * Keeps the field's "is" prefix, "isDefaultPlan", which differs from the is_default_plan
     * column.
     */
    public static final String IS_DEFAULT_PLAN = "isDefaultPlan";
    public static final String SEED_MANAGED = "seedManaged";
    public static final String PLAN_TYPE = "planType";
    public static final String STRIPE_PRODUCT_ID = "stripeProductId";
    public static final String INCLUDED_PLANS = "includedPlans";
    public static final String PRICES = "prices";

    /**
     * class_ gives the EntityType of the whole SubscriptionPlan entity, for example to build a
     * Criteria root from the metamodel.
     */
    public static volatile EntityType<SubscriptionPlan> class_;
    public static volatile SingularAttribute<SubscriptionPlan, AppIdentifier> appId;
    public static volatile SingularAttribute<SubscriptionPlan, String> nameKey;
    public static volatile SingularAttribute<SubscriptionPlan, String> descriptionKey;
    public static volatile SingularAttribute<SubscriptionPlan, String> ribbonKey;
    /**
     * sortOrder is a primitive int in the entity, so its attribute is typed Integer.
     */
    public static volatile SingularAttribute<SubscriptionPlan, Integer> sortOrder;
    public static volatile SingularAttribute<SubscriptionPlan, Boolean> highlighted;
    public static volatile SingularAttribute<SubscriptionPlan, Boolean> active;
    /**
     * For plans saved through JPA without a status, queries see AVAILABLE here, because the
     * entity's pre-save hook fills in that value.
     */
    public static volatile SingularAttribute<SubscriptionPlan, PlanAvailabilityStatus> availabilityStatus;
    public static volatile SingularAttribute<SubscriptionPlan, Boolean> isDefaultPlan;
    public static volatile SingularAttribute<SubscriptionPlan, Boolean> seedManaged;
    public static volatile SingularAttribute<SubscriptionPlan, PlanType> planType;
    public static volatile SingularAttribute<SubscriptionPlan, String> stripeProductId;
    /**
     * Backed by the subscription_plan_included join table; joining on it yields the plans a bundle
     * includes.
     */
    public static volatile SetAttribute<SubscriptionPlan, SubscriptionPlan> includedPlans;
    /**
     * The reverse side of PlanPrice.plan; joining it reaches each price of a plan.
     */
    public static volatile SetAttribute<SubscriptionPlan, PlanPrice> prices;

}
