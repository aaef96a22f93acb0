/*
 * Static JPA metamodel for the tax bracket entity. The provider fills it at startup. Criteria
 * queries use it to filter brackets by tariff and to order them by sortOrder.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

/**
 * JPA metamodel for {@link TaxBracket}.
 */
@StaticMetamodel(TaxBracket.class)
public abstract class TaxBracket_ extends BaseEntityAudit_ {

	/**
	 * TARIFF names the many-to-one, so a path through it joins the tariff.
	 */
	public static final String TARIFF = "tariff";
	public static final String SORT_ORDER = "sortOrder";
	public static final String THRESHOLD_AMOUNT = "thresholdAmount";
	public static final String EFFECTIVE_RATE_PERCENT = "effectiveRatePercent";

	/**
	 * Null until the persistence unit has initialized.
	 */
	public static volatile EntityType<TaxBracket> class_;
	public static volatile SingularAttribute<TaxBracket, TaxTariff> tariff;
	public static volatile SingularAttribute<TaxBracket, Integer> sortOrder;
	public static volatile SingularAttribute<TaxBracket, BigDecimal> thresholdAmount;
	public static volatile SingularAttribute<TaxBracket, BigDecimal> effectiveRatePercent;
}
