/*
 * Static JPA metamodel for Subscription. The String constants name each attribute for string-based
 * queries. The volatile attribute fields are set by the JPA provider when the persistence unit
 * starts and give type-safe Criteria access. Attributes of the audited base class come from
 * BaseEntityAudit_ through inheritance.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit_;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

/**
 * JPA Static Metamodel for {@link Subscription}.
 */
@StaticMetamodel(Subscription.class)
public abstract class Subscription_ extends BaseEntityAudit_ {

    /**
     * Each constant must equal the entity field name, not the column name; for example, START_DATE
     * is "startDate", while the column is start_date.
     */
    public static final String TENANT = "tenant";
    public static final String PLAN_PRICE = "planPrice";
    public static final String DISCOUNT = "discount";
    public static final String APP_ID = "appId";
    public static final String STATUS = "status";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String CANCELED_AT = "canceledAt";
    public static final String GRACE_PERIOD_UNTIL = "gracePeriodUntil";
    public static final String TRIAL = "trial";
    public static final String CANCEL_AT_PERIOD_END = "cancelAtPeriodEnd";
    public static final String SEED_MANAGED = "seedManaged";

    /**
     * class_ gives the EntityType of the whole Subscription entity, for example to build a
     * Criteria root from the metamodel.
     */
    public static volatile EntityType<Subscription> class_;
    public static volatile SingularAttribute<Subscription, Tenant> tenant;
    /**
     * A Criteria join on planPrice followed by PlanPrice_.plan reaches the subscribed plan.
     */
    public static volatile SingularAttribute<Subscription, PlanPrice> planPrice;
    /**
     * The discount link is optional, so an inner join on it drops subscriptions that have no
     * discount.
     */
    public static volatile SingularAttribute<Subscription, Discount> discount;
    public static volatile SingularAttribute<Subscription, AppIdentifier> appId;
    public static volatile SingularAttribute<Subscription, SubscriptionStatus> status;
    public static volatile SingularAttribute<Subscription, LocalDateTime> startDate;
    public static volatile SingularAttribute<Subscription, LocalDateTime> endDate;
    public static volatile SingularAttribute<Subscription, LocalDateTime> canceledAt;
    public static volatile SingularAttribute<Subscription, LocalDateTime> gracePeriodUntil;
    /**
     * trial, cancelAtPeriodEnd and seedManaged are primitive booleans in the entity, so their
     * attributes are typed Boolean.
     */
    public static volatile SingularAttribute<Subscription, Boolean> trial;
    public static volatile SingularAttribute<Subscription, Boolean> cancelAtPeriodEnd;
    public static volatile SingularAttribute<Subscription, Boolean> seedManaged;
}
