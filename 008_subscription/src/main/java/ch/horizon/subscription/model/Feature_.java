/*
 * JPA static metamodel for Feature: each string constant holds an attribute name for string-based
 * criteria or sorting, and each volatile SingularAttribute is assigned by the JPA provider when
 * the persistence unit starts, so it is null before then.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Feature.class)
public abstract class Feature_ extends BaseEntityAudit_ {

    public static final String APP_ID = "appId";
    public static final String FEATURE_KEY = "featureKey";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String UNIT_KEY = "unitKey";
    public static final String VISIBLE_IN_PRICING = "visibleInPricing";
    /**
     * The value keeps the "is" prefix because it mirrors the field name, not the Lombok accessor.
     */
    public static final String IS_HARD_LIMIT = "isHardLimit";
    public static final String SEED_MANAGED = "seedManaged";

    /**
     * class_ refers to the Feature entity type itself once initialized.
     */
    public static volatile EntityType<Feature> class_;
    public static volatile SingularAttribute<Feature, AppIdentifier> appId;
    public static volatile SingularAttribute<Feature, String> featureKey;
    public static volatile SingularAttribute<Feature, String> name;
    public static volatile SingularAttribute<Feature, FeatureType> type;
    public static volatile SingularAttribute<Feature, String> unitKey;
    public static volatile SingularAttribute<Feature, Boolean> visibleInPricing;
    public static volatile SingularAttribute<Feature, Boolean> isHardLimit;
    public static volatile SingularAttribute<Feature, Boolean> seedManaged;

}
