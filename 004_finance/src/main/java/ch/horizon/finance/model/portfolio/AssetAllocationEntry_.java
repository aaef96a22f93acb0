/*
 * Static JPA metamodel for AssetAllocationEntry. The provider sets the typed attributes at
 * startup, and Criteria queries use them or the string constants.
 */
package ch.horizon.finance.model.portfolio;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.market.AssetClass;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(AssetAllocationEntry.class)
public abstract class AssetAllocationEntry_ extends BaseEntityAuditSecurity_ {

	public static final String PORTFOLIO = "portfolio";
	public static final String ASSET_CLASS = "assetClass";
	public static final String PERCENTAGE = "percentage";

	public static volatile EntityType<AssetAllocationEntry> class_;

	/**
	 * Matches the mappedBy name on Portfolio.assetAllocations, so this property holds the foreign
	 * key for that association.
	 */
	public static volatile SingularAttribute<AssetAllocationEntry, Portfolio> portfolio;
	public static volatile SingularAttribute<AssetAllocationEntry, AssetClass> assetClass;
	public static volatile SingularAttribute<AssetAllocationEntry, BigDecimal> percentage;

}
