/*
 * Static JPA metamodel for the parameter value entity. The provider fills it at startup. The
 * constants and attributes name the four fields that criteria queries can filter on.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

/**
 * JPA metamodel for {@link RegulatoryParameterValue}.
 */
@StaticMetamodel(RegulatoryParameterValue.class)
public abstract class RegulatoryParameterValue_ extends BaseEntityAudit_ {

	/**
	 * A path through parameterSet leads to the lazy many-to-one, so filtering on set fields adds a
	 * join.
	 */
	public static final String PARAMETER_SET = "parameterSet";
	public static final String PARAMETER_KEY = "parameterKey";
	public static final String PARAMETER_VALUE = "parameterValue";
	public static final String DESCRIPTION = "description";

	/**
	 * Null until the persistence unit has initialized.
	 */
	public static volatile EntityType<RegulatoryParameterValue> class_;
	public static volatile SingularAttribute<RegulatoryParameterValue, RegulatoryParameterSet> parameterSet;
	public static volatile SingularAttribute<RegulatoryParameterValue, String> parameterKey;
	public static volatile SingularAttribute<RegulatoryParameterValue, BigDecimal> parameterValue;
	public static volatile SingularAttribute<RegulatoryParameterValue, String> description;
}
