/*
 * Static JPA metamodel for the LiquidationParameters embeddable. It holds an EmbeddableType and
 * one typed attribute per field, set by the provider at startup.
 */
package ch.horizon.finance.model.portfolio;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

/**
 * Criteria paths reach these attributes through the owning entity's embedded attribute.
 */
@StaticMetamodel(LiquidationParameters.class)
public abstract class LiquidationParameters_ {

	public static final String EARLIEST_WITHDRAWAL_AGE = "earliestWithdrawalAge";
	public static final String PLANNED_LIQUIDATION_AGE = "plannedLiquidationAge";
	public static final String LIQUIDATION_FEE = "liquidationFee";
	public static final String CONVERSION_RATE = "conversionRate";

	public static volatile EmbeddableType<LiquidationParameters> class_;

	public static volatile SingularAttribute<LiquidationParameters, Integer> earliestWithdrawalAge;
	public static volatile SingularAttribute<LiquidationParameters, Integer> plannedLiquidationAge;
	public static volatile SingularAttribute<LiquidationParameters, BigDecimal> liquidationFee;
	public static volatile SingularAttribute<LiquidationParameters, BigDecimal> conversionRate;

}
