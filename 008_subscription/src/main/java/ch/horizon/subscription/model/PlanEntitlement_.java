/*
 * JPA static metamodel for PlanEntitlement, giving string names and typed attribute handles for
 * plan, feature, value, sortOrder and seedManaged; the provider assigns the handles at startup.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PlanEntitlement.class)
public abstract class PlanEntitlement_ extends BaseEntityAudit_ {

    public static final String PLAN = "plan";
    public static final String FEATURE = "feature";
    public static final String VALUE = "value";
    public static final String SORT_ORDER = "sortOrder";
    public static final String SEED_MANAGED = "seedManaged";

    public static volatile EntityType<PlanEntitlement> class_;
    /**
     * plan and feature are singular attributes because both are many-to-one associations, so
     * criteria queries can join or fetch them through these handles.
     */
    public static volatile SingularAttribute<PlanEntitlement, SubscriptionPlan> plan;
    public static volatile SingularAttribute<PlanEntitlement, Feature> feature;
    public static volatile SingularAttribute<PlanEntitlement, String> value;
    public static volatile SingularAttribute<PlanEntitlement, Integer> sortOrder;
    public static volatile SingularAttribute<PlanEntitlement, Boolean> seedManaged;

}
