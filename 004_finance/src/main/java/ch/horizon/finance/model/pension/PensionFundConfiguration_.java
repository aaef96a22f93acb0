/*
 * Static JPA metamodel for PensionFundConfiguration. The string constants name each attribute, and
 * the static attribute fields give typed references for Criteria queries. The persistence provider
 * fills those volatile fields at startup, and they are null until then, so code that runs earlier
 * can use only the string constants.
 */
package ch.horizon.finance.model.pension;

import ch.horizon.finance.model.projection.ProjectionPortfolio;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

/**
 * The annotation ties this class to PensionFundConfiguration, which lets the provider find the
 * fields it must populate.
 */
@StaticMetamodel(PensionFundConfiguration.class)
public abstract class PensionFundConfiguration_ {

    /**
     * Each value must match the Java field name, not the column name: "mode", not bvg_mode.
     */
    public static final String MODE = "mode";
    public static final String TARGET_PROJECTION_PORTFOLIO = "targetProjectionPortfolio";
    public static final String APPLY_COORDINATION_DEDUCTION = "applyCoordinationDeduction";
    public static final String INSURED_SALARY_BASIS = "insuredSalaryBasis";
    public static final String CUSTOM_RATE_AGE25TO34 = "customRateAge25to34";
    public static final String CUSTOM_RATE_AGE35TO44 = "customRateAge35to44";
    public static final String CUSTOM_RATE_AGE45TO54 = "customRateAge45to54";
    public static final String CUSTOM_RATE_AGE55TO65 = "customRateAge55to65";
    public static final String EMPLOYER_CONTRIBUTION_FACTOR = "employerContributionFactor";

    /**
     * Describes the embeddable type as a whole rather than a single attribute.
     */
    public static volatile EmbeddableType<PensionFundConfiguration> class_;

    public static volatile SingularAttribute<PensionFundConfiguration, BvgContributionMode> mode;
    public static volatile SingularAttribute<PensionFundConfiguration, ProjectionPortfolio> targetProjectionPortfolio;
    /**
     * Typed as Boolean, the boxed form of the primitive field.
     */
    public static volatile SingularAttribute<PensionFundConfiguration, Boolean> applyCoordinationDeduction;
    public static volatile SingularAttribute<PensionFundConfiguration, BigDecimal> insuredSalaryBasis;
    public static volatile SingularAttribute<PensionFundConfiguration, BigDecimal> customRateAge25to34;
    public static volatile SingularAttribute<PensionFundConfiguration, BigDecimal> customRateAge35to44;
    public static volatile SingularAttribute<PensionFundConfiguration, BigDecimal> customRateAge45to54;
    public static volatile SingularAttribute<PensionFundConfiguration, BigDecimal> customRateAge55to65;
    public static volatile SingularAttribute<PensionFundConfiguration, BigDecimal> employerContributionFactor;
}
