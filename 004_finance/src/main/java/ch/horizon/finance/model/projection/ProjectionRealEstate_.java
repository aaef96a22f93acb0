package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.property.RealEstate;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/** JPA StaticMetamodel for {@link ProjectionRealEstate}. */
@StaticMetamodel(ProjectionRealEstate.class)
public abstract class ProjectionRealEstate_ extends BaseEntityAuditSecurity_ {

    /** Static metamodel attribute name: {@value}. */
    public static final String PROJECTION              = "projection";
    /** Static metamodel attribute name: {@value}. */
    public static final String REAL_ESTATE             = "realEstate";
    /** Static metamodel attribute name: {@value}. */
    public static final String PLANNED_SALE_AGE        = "plannedSaleAge";
    /** Static metamodel attribute name: {@value}. */
    public static final String REINVESTMENT_PORTFOLIO  = "reinvestmentPortfolio";

    /** Static metamodel class reference. */
    public static volatile EntityType<ProjectionRealEstate> class_;
    /** Static metamodel attribute for {@code projection}. */
    public static volatile SingularAttribute<ProjectionRealEstate, Projection> projection;
    /** Static metamodel attribute for {@code realEstate}. */
    public static volatile SingularAttribute<ProjectionRealEstate, RealEstate> realEstate;
    /** Static metamodel attribute for {@code plannedSaleAge}. */
    public static volatile SingularAttribute<ProjectionRealEstate, Integer> plannedSaleAge;
    /** Static metamodel attribute for {@code reinvestmentPortfolio}. */
    public static volatile SingularAttribute<ProjectionRealEstate, ProjectionPortfolio> reinvestmentPortfolio;

}
