/*
 * Static JPA metamodel for ScenarioAssetParameter, giving criteria queries typed handles and
 * string names for its five attributes.
 */
package ch.horizon.finance.model.simulation;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.market.AssetClass;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(ScenarioAssetParameter.class)
public abstract class ScenarioAssetParameter_ extends BaseEntityAuditSecurity_ {

	/**
	 * Each name must equal the matching field name in the entity.
	 */
	public static final String SCENARIO = "scenario";
	public static final String ASSET_CLASS = "assetClass";
	public static final String EXPECTED_RETURN = "expectedReturn";
	public static final String VOLATILITY = "volatility";
	public static final String DIVIDEND_YIELD = "dividendYield";

	public static volatile EntityType<ScenarioAssetParameter> class_;

	/**
	 * Filled by the persistence provider at startup; this handle reaches the Scenario association,
	 * for joins or for filtering by scenario.
	 */
	public static volatile SingularAttribute<ScenarioAssetParameter, Scenario> scenario;
	public static volatile SingularAttribute<ScenarioAssetParameter, AssetClass> assetClass;
	public static volatile SingularAttribute<ScenarioAssetParameter, BigDecimal> expectedReturn;
	public static volatile SingularAttribute<ScenarioAssetParameter, BigDecimal> volatility;
	public static volatile SingularAttribute<ScenarioAssetParameter, BigDecimal> dividendYield;
}
