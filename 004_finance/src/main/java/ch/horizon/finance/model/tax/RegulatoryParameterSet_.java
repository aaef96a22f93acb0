/*
 * Static JPA metamodel for the parameter set entity, used to build type-checked criteria queries.
 * The string constants give the entity's Java field names for string-based paths. The JPA provider
 * fills the volatile attributes when the persistence unit starts; until then they are null.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;

/**
 * JPA metamodel for {@link RegulatoryParameterSet}.
 */
@StaticMetamodel(RegulatoryParameterSet.class)
public abstract class RegulatoryParameterSet_ extends BaseEntityAudit_ {

	/**
	 * Each constant must match the entity's Java field name exactly. YEAR is "year", not the
	 * column name parameter_year.
	 */
	public static final String JURISDICTION_CODE = "jurisdictionCode";
	public static final String YEAR = "year";
	public static final String NAME = "name";
	public static final String SOURCE = "source";
	public static final String STATUS = "status";
	public static final String VALID_FROM = "validFrom";
	public static final String VALID_TO = "validTo";
	public static final String VALUES = "values";
	public static final String TARIFFS = "tariffs";

	/**
	 * These stay null until the persistence unit has been initialized, so touching them earlier
	 * fails with a NullPointerException.
	 */
	public static volatile EntityType<RegulatoryParameterSet> class_;
	public static volatile SingularAttribute<RegulatoryParameterSet, String> jurisdictionCode;
	public static volatile SingularAttribute<RegulatoryParameterSet, Integer> year;
	public static volatile SingularAttribute<RegulatoryParameterSet, String> name;
	public static volatile SingularAttribute<RegulatoryParameterSet, String> source;
	public static volatile SingularAttribute<RegulatoryParameterSet, RegulatoryParameterSetStatus> status;
	public static volatile SingularAttribute<RegulatoryParameterSet, LocalDate> validFrom;
	public static volatile SingularAttribute<RegulatoryParameterSet, LocalDate> validTo;
	/**
	 * These are declared as ListAttribute because the entity uses List fields. Changing a field to
	 * a Set would require a SetAttribute here.
	 */
	public static volatile ListAttribute<RegulatoryParameterSet, RegulatoryParameterValue> values;
	public static volatile ListAttribute<RegulatoryParameterSet, TaxTariff> tariffs;
}
