/*
 * Static JPA metamodel for FinancialPlan, used to build type-checked Criteria queries once the
 * provider has set the static fields.
 */
package ch.horizon.finance.model.plan;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.projection.Projection;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FinancialPlan.class)
public abstract class FinancialPlan_ extends BaseEntityAuditSecurity_ {

	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String PROJECTIONS = "projections";

	public static volatile EntityType<FinancialPlan> class_;

	public static volatile SingularAttribute<FinancialPlan, String> name;
	public static volatile SingularAttribute<FinancialPlan, String> description;
	/**
	 * A ListAttribute, so Criteria joins over projections treat it as a list-valued collection.
	 */
	public static volatile ListAttribute<FinancialPlan, Projection> projections;

}
