/*
 * JPA static metamodel for Portfolio, letting criteria queries and string-based APIs refer to its
 * attributes without hand-typed names. Each name constant pairs with a volatile attribute field
 * for the same attribute. The persistence provider assigns those fields when the persistence unit
 * starts, so reading them earlier yields null.
 */
package ch.horizon.finance.model.portfolio;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.tax.TaxClassification;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(Portfolio.class)
public abstract class Portfolio_ extends BaseEntityAuditSecurity_ {
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String TYPE = "type";
    public static final String ASSET_ALLOCATIONS = "assetAllocations";
    public static final String PERSONAS = "personas";
    public static final String CURRENCY = "currency";
    public static final String INVESTMENT_PROFILE = "investmentProfile";
    public static final String ANNUAL_FEE_RATE = "annualFeeRate";
    public static final String TAX_CLASSIFICATION = "taxClassification";
    /**
     * The constant spells the attribute name exactly as is1ePlan, so renaming the entity field
     * means changing this value too, or string-based queries stop matching.
     */
    public static final String IS1E_PLAN = "is1ePlan";
    public static final String LIQUIDATION_PARAMETERS = "liquidationParameters";

    public static volatile EntityType<Portfolio> class_;
    public static volatile SingularAttribute<Portfolio, String> name;
    public static volatile SingularAttribute<Portfolio, String> description;
    public static volatile SingularAttribute<Portfolio, PortfolioType> type;
    /**
     * assetAllocations and personas are collection attributes typed as SetAttribute, so criteria
     * code has to join them rather than read them as single values; every other attribute here is
     * a SingularAttribute.
     */
    public static volatile SetAttribute<Portfolio, AssetAllocationEntry> assetAllocations;
    public static volatile SetAttribute<Portfolio, Persona> personas;
    public static volatile SingularAttribute<Portfolio, Currency> currency;
    public static volatile SingularAttribute<Portfolio, InvestmentProfile> investmentProfile;
    public static volatile SingularAttribute<Portfolio, BigDecimal> annualFeeRate;
    public static volatile SingularAttribute<Portfolio, TaxClassification> taxClassification;
    public static volatile SingularAttribute<Portfolio, Boolean> is1ePlan;
    public static volatile SingularAttribute<Portfolio, LiquidationParameters> liquidationParameters;
}
