/*
 * Static JPA metamodel for TenantEntitlement. The constants name its attributes, and the volatile
 * fields set by the JPA provider at startup support type-safe Criteria queries.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA Static Metamodel for {@link TenantEntitlement}.
 */
@StaticMetamodel(TenantEntitlement.class)
public abstract class TenantEntitlement_ extends BaseEntityAudit_ {

    public static final String TENANT = "tenant";
    public static final String FEATURE = "feature";
    /**
     * Refers to the Java field value, not to the entitlement_value column.
     */
    public static final String VALUE = "value";
    public static final String SORT_ORDER = "sortOrder";
    public static final String SEED_MANAGED = "seedManaged";

    public static volatile EntityType<TenantEntitlement> class_;
    public static volatile SingularAttribute<TenantEntitlement, Tenant> tenant;
    public static volatile SingularAttribute<TenantEntitlement, Feature> feature;
    public static volatile SingularAttribute<TenantEntitlement, String> value;
    /**
     * Typed Integer, which matches the entity's wrapper field.
     */
    public static volatile SingularAttribute<TenantEntitlement, Integer> sortOrder;
    /**
     * The entity field is a primitive boolean, so the attribute uses Boolean.
     */
    public static volatile SingularAttribute<TenantEntitlement, Boolean> seedManaged;
}
