/*
 * Static JPA metamodel for the Persona entity. The persistence provider fills each volatile static
 * attribute when the persistence unit starts, and Criteria queries use these typed attributes, or
 * the matching string constants, to name Persona's properties without string literals. Audit and
 * security attributes come from the extended base metamodel class. Each constant's text must equal
 * the entity's property name, so renaming a property in Persona needs the same change here.
 */
package ch.horizon.finance.model.persona;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.pension.RetirementMode;
import ch.horizon.finance.model.tax.TaxData;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDate;

@StaticMetamodel(Persona.class)
public abstract class Persona_ extends BaseEntityAuditSecurity_ {

	public static final String FIRST_NAME = "firstName";
	public static final String BIRTH_DATE = "birthDate";
	public static final String RETIREMENT_MODE = "retirementMode";
	public static final String TARGET_RETIREMENT_AGE = "targetRetirementAge";
	public static final String SELF_EMPLOYED = "selfEmployed";
	public static final String CIVIL_STATUS = "civilStatus";
	public static final String GENDER = "gender";
	public static final String TAX_DATA = "taxData";

	/**
	 * Stays null until the provider has initialised the metamodel, as do the attribute fields
	 * below; code that reads them earlier gets null.
	 */
	public static volatile EntityType<Persona> class_;

	public static volatile SingularAttribute<Persona, String> firstName;
	public static volatile SingularAttribute<Persona, LocalDate> birthDate;
	public static volatile SingularAttribute<Persona, RetirementMode> retirementMode;
	public static volatile SingularAttribute<Persona, Integer> targetRetirementAge;
	public static volatile SingularAttribute<Persona, Boolean> selfEmployed;
	public static volatile SingularAttribute<Persona, CivilStatus> civilStatus;
	public static volatile SingularAttribute<Persona, Gender> gender;
	public static volatile SingularAttribute<Persona, TaxData> taxData;

}
