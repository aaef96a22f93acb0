/*
 * Static JPA metamodel for Scenario, giving criteria queries typed handles and string names for
 * its ten fields. Audit attributes are inherited from BaseEntityAuditSecurity_.
 */
package ch.horizon.finance.model.simulation;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.model.Currency;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(Scenario.class)
public abstract class Scenario_ extends BaseEntityAuditSecurity_ {

	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String CATEGORY = "category";
	public static final String CURRENCY = "currency";
	/**
	 * Names the Java property baseCase, not the is_base_case column.
	 */
	public static final String BASE_CASE = "baseCase";
	public static final String GLOBAL_INFLATION_RATE = "globalInflationRate";
	public static final String CASH_INTEREST_RATE = "cashInterestRate";
	public static final String DEBIT_INTEREST_RATE = "debitInterestRate";
	public static final String FX_SPREAD = "fxSpread";
	public static final String ASSET_PARAMETERS = "assetParameters";

	/**
	 * The persistence provider assigns these volatile fields when it builds the metamodel.
	 */
	public static volatile EntityType<Scenario> class_;

	public static volatile SingularAttribute<Scenario, String> name;
	public static volatile SingularAttribute<Scenario, String> description;
	public static volatile SingularAttribute<Scenario, ScenarioCategory> category;
	public static volatile SingularAttribute<Scenario, Currency> currency;
	/**
	 * Boolean wrapper for the primitive baseCase field.
	 */
	public static volatile SingularAttribute<Scenario, Boolean> baseCase;
	public static volatile SingularAttribute<Scenario, BigDecimal> globalInflationRate;
	public static volatile SingularAttribute<Scenario, BigDecimal> cashInterestRate;
	public static volatile SingularAttribute<Scenario, BigDecimal> debitInterestRate;
	public static volatile SingularAttribute<Scenario, BigDecimal> fxSpread;
	/**
	 * A SetAttribute rather than a singular one, because assetParameters is a one-to-many Set;
	 * criteria queries reach its elements through a join.
	 */
	public static volatile SetAttribute<Scenario, ScenarioAssetParameter> assetParameters;
}
