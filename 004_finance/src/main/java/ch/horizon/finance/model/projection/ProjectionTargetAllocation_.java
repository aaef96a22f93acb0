package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.market.AssetClass;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

/** JPA StaticMetamodel for {@link ProjectionTargetAllocation}. */
@StaticMetamodel(ProjectionTargetAllocation.class)
public abstract class ProjectionTargetAllocation_ extends BaseEntityAuditSecurity_ {

    /** Static metamodel attribute name: {@value}. */
    public static final String PROJECTION        = "projection";
    /** Static metamodel attribute name: {@value}. */
    public static final String ASSET_CLASS       = "assetClass";
    /** Static metamodel attribute name: {@value}. */
    public static final String TARGET_PERCENTAGE = "targetPercentage";

    /** Static metamodel class reference. */
    public static volatile EntityType<ProjectionTargetAllocation> class_;
    /** Static metamodel attribute for {@code projection}. */
    public static volatile SingularAttribute<ProjectionTargetAllocation, Projection> projection;
    /** Static metamodel attribute for {@code assetClass}. */
    public static volatile SingularAttribute<ProjectionTargetAllocation, AssetClass> assetClass;
    /** Static metamodel attribute for {@code targetPercentage}. */
    public static volatile SingularAttribute<ProjectionTargetAllocation, BigDecimal> targetPercentage;

}
