package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.portfolio.LiquidationParameters;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

/** JPA StaticMetamodel for {@link ProjectionPortfolio}. */
@StaticMetamodel(ProjectionPortfolio.class)
public abstract class ProjectionPortfolio_ extends BaseEntityAuditSecurity_ {

    /** Static metamodel attribute name: {@value}. */
    public static final String PROJECTION                   = "projection";
    /** Static metamodel attribute name: {@value}. */
    public static final String PORTFOLIO                    = "portfolio";
    /** Static metamodel attribute name: {@value}. */
    public static final String REFERENCE_SNAPSHOT           = "referenceSnapshot";
    /** Static metamodel attribute name: {@value}. */
    public static final String PERSONA                      = "persona";
    /** Static metamodel attribute name: {@value}. */
    public static final String MANUAL_OVERRIDE_VALUE        = "manualOverrideValue";
    /** Static metamodel attribute name: {@value}. */
    public static final String CALCULATED_START_VALUE       = "calculatedStartValue";
    /** Static metamodel attribute name: {@value}. */
    public static final String WITHDRAWAL_PRIORITY          = "withdrawalPriority";
    /** Static metamodel attribute name: {@value}. */
    public static final String INVESTMENT_PRIORITY          = "investmentPriority";
    /** Static metamodel attribute name: {@value}. */
    public static final String EXPECTED_RETURN_DELTA        = "expectedReturnDelta";
    /** Static metamodel attribute name: {@value}. */
    public static final String ANNUAL_FEE_RATE              = "annualFeeRate";
    /** Static metamodel attribute name: {@value}. */
    public static final String MAX_ANNUAL_CONTRIBUTION      = "maxAnnualContribution";
    /** Static metamodel attribute name: {@value}. */
    public static final String LIQUIDATION_PARAMETERS       = "liquidationParameters";
    /** Static metamodel attribute name: {@value}. */
    public static final String INVESTMENT_PROFILE_OVERRIDE  = "investmentProfileOverride";
    /** Static metamodel attribute name: {@value}. */
    public static final String LIQUIDATION_TARGET_MEMBER    = "liquidationTargetMember";

    /** Static metamodel class reference. */
    public static volatile EntityType<ProjectionPortfolio> class_;
    /** Static metamodel attribute for {@code projection}. */
    public static volatile SingularAttribute<ProjectionPortfolio, Projection> projection;
    /** Static metamodel attribute for {@code portfolio}. */
    public static volatile SingularAttribute<ProjectionPortfolio, Portfolio> portfolio;
    /** Static metamodel attribute for {@code referenceSnapshot}. */
    public static volatile SingularAttribute<ProjectionPortfolio, PortfolioSnapshot> referenceSnapshot;
    /** Static metamodel attribute for {@code persona}. */
    public static volatile SingularAttribute<ProjectionPortfolio, Persona> persona;
    /** Static metamodel attribute for {@code manualOverrideValue}. */
    public static volatile SingularAttribute<ProjectionPortfolio, BigDecimal> manualOverrideValue;
    /** Static metamodel attribute for {@code calculatedStartValue}. */
    public static volatile SingularAttribute<ProjectionPortfolio, BigDecimal> calculatedStartValue;
    /** Static metamodel attribute for {@code withdrawalPriority}. */
    public static volatile SingularAttribute<ProjectionPortfolio, Integer> withdrawalPriority;
    /** Static metamodel attribute for {@code investmentPriority}. */
    public static volatile SingularAttribute<ProjectionPortfolio, Integer> investmentPriority;
    /** Static metamodel attribute for {@code expectedReturnDelta}. */
    public static volatile SingularAttribute<ProjectionPortfolio, BigDecimal> expectedReturnDelta;
    /** Static metamodel attribute for {@code annualFeeRate}. */
    public static volatile SingularAttribute<ProjectionPortfolio, BigDecimal> annualFeeRate;
    /** Static metamodel attribute for {@code maxAnnualContribution}. */
    public static volatile SingularAttribute<ProjectionPortfolio, BigDecimal> maxAnnualContribution;
    /** Static metamodel attribute for {@code liquidationParameters}. */
    public static volatile SingularAttribute<ProjectionPortfolio, LiquidationParameters> liquidationParameters;
    /** Static metamodel attribute for {@code investmentProfileOverride}. */
    public static volatile SingularAttribute<ProjectionPortfolio, InvestmentProfile> investmentProfileOverride;
    /** Static metamodel attribute for {@code liquidationTargetMember}. */
    public static volatile SingularAttribute<ProjectionPortfolio, ProjectionPortfolio> liquidationTargetMember;

}
