/*
 * Static JPA metamodel for RealEstate, giving criteria queries compile-checked handles and string
 * names for the fourteen fields declared there. Audit attributes are inherited from
 * BaseEntityAuditSecurity_.
 */
package ch.horizon.finance.model.property;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.cashflow.EscalationParameters;
import ch.horizon.finance.model.persona.Persona;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Static metamodel for {@link RealEstate}. This mirrors attribute metadata for
 * typed criteria queries.
 */
@StaticMetamodel(RealEstate.class)
public abstract class RealEstate_ extends BaseEntityAuditSecurity_ {
	/**
	 * Each name must match the RealEstate field exactly, since lookups by attribute name resolve
	 * through it.
	 */
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String CURRENCY = "currency";
	public static final String MARKET_VALUE = "marketValue";
	public static final String IMPUTED_RENTAL_VALUE = "imputedRentalValue";
	public static final String IMPUTED_RENTAL_ESCALATION = "imputedRentalEscalation";
	public static final String MAINTENANCE_COST_RATE = "maintenanceCostRate";
	public static final String OWNER = "owner";
	public static final String MORTGAGE_AMOUNT = "mortgageAmount";
	public static final String MORTGAGE_INTEREST_RATE = "mortgageInterestRate";
	public static final String AMORTIZATION_RATE = "amortizationRate";
	public static final String STRESS_INTEREST_RATE = "stressInterestRate";
	public static final String PURCHASE_PRICE = "purchasePrice";
	public static final String PURCHASE_DATE = "purchaseDate";

	/**
	 * The provider assigns these volatile fields while building the metamodel; until then they are
	 * null.
	 */
	public static volatile EntityType<RealEstate> class_;
	public static volatile SingularAttribute<RealEstate, String> name;
	public static volatile SingularAttribute<RealEstate, String> description;
	public static volatile SingularAttribute<RealEstate, Currency> currency;
	public static volatile SingularAttribute<RealEstate, BigDecimal> marketValue;
	public static volatile SingularAttribute<RealEstate, BigDecimal> imputedRentalValue;
	/**
	 * Singular even though the target is an embeddable: the whole rule is one path, and its parts
	 * are reached with a further get.
	 */
	public static volatile SingularAttribute<RealEstate, EscalationParameters> imputedRentalEscalation;
	public static volatile SingularAttribute<RealEstate, BigDecimal> maintenanceCostRate;
	/**
	 * Refers to the owning Persona association, so queries on owner attributes go through a join
	 * or a path on this handle.
	 */
	public static volatile SingularAttribute<RealEstate, Persona> owner;
	public static volatile SingularAttribute<RealEstate, BigDecimal> mortgageAmount;
	public static volatile SingularAttribute<RealEstate, BigDecimal> mortgageInterestRate;
	public static volatile SingularAttribute<RealEstate, BigDecimal> amortizationRate;
	public static volatile SingularAttribute<RealEstate, BigDecimal> stressInterestRate;
	public static volatile SingularAttribute<RealEstate, BigDecimal> purchasePrice;
	public static volatile SingularAttribute<RealEstate, LocalDate> purchaseDate;
}
