/*
 * Static JPA metamodel for PlanPrice. The String constants hold attribute names for string-based
 * queries. The volatile static fields are filled in by the JPA provider when the persistence unit
 * starts and give type-safe Criteria access; until then they are null.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;
import ch.horizon.core.model.Currency;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

/**
 * JPA Static Metamodel for {@link PlanPrice}.
 */
@StaticMetamodel(PlanPrice.class)
public abstract class PlanPrice_ extends BaseEntityAudit_ {

    /**
     * Each constant must equal the PlanPrice field name, so renaming a field without updating its
     * constant breaks the queries that use it.
     */
    public static final String PLAN = "plan";
    public static final String PRICE = "price";
    public static final String CURRENCY = "currency";
    public static final String INTERVAL = "interval";
    public static final String STRIPE_PRICE_ID = "stripePriceId";
    public static final String TAX_BEHAVIOR = "taxBehavior";
    public static final String SEED_MANAGED = "seedManaged";

    public static volatile EntityType<PlanPrice> class_;
    public static volatile SingularAttribute<PlanPrice, SubscriptionPlan> plan;
    public static volatile SingularAttribute<PlanPrice, BigDecimal> price;
    public static volatile SingularAttribute<PlanPrice, Currency> currency;
    /**
     * Named after the Java field interval, not after the price_interval column.
     */
    public static volatile SingularAttribute<PlanPrice, PriceInterval> interval;
    public static volatile SingularAttribute<PlanPrice, String> stripePriceId;
    public static volatile SingularAttribute<PlanPrice, TaxBehavior> taxBehavior;
    /**
     * The entity field is a primitive boolean, so the attribute uses the wrapper type Boolean.
     */
    public static volatile SingularAttribute<PlanPrice, Boolean> seedManaged;

}
