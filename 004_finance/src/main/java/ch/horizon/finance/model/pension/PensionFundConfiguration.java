/*
 * Holds pension fund (BVG) settings that are stored in the columns of the entity that embeds them:
 * a contribution mode, a lazily loaded target portfolio, a coordination-deduction flag, an
 * optional insured salary basis, four age-band rates and an employer factor. The class only stores
 * values and computes no contributions itself. Only the employer factor getter substitutes a
 * default for null; every other getter returns the field exactly as it is held.
 */
package ch.horizon.finance.model.pension;

import ch.horizon.finance.model.projection.ProjectionPortfolio;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.math.BigDecimal;

/**
 * Embeddable pension fund configuration.
 * Contains BVG contribution settings and employer matching parameters.
 */
@Embeddable
public class PensionFundConfiguration {

    /**
     * Stored as the constant's name rather than its ordinal, so reordering BvgContributionMode is
     * harmless but renaming a constant leaves stored rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "bvg_mode")
    private BvgContributionMode mode = BvgContributionMode.NONE;

    /** Target projection portfolio for BVG contributions. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "bvg_target_portfolio_id")
    private ProjectionPortfolio targetProjectionPortfolio;

    /** Whether the coordination deduction (Koordinationsabzug) is applied. */
    @Column(name = "bvg_apply_coordination")
    private boolean applyCoordinationDeduction = true;

    /** Custom insured salary basis; null when not set. */
    @Column(name = "bvg_insured_salary_basis", precision = 19, scale = 2)
    private BigDecimal insuredSalaryBasis;

    /** Custom contribution rate for age 25-34. */
    @Column(name = "bvg_rate_25_34", precision = 5, scale = 4)
    private BigDecimal customRateAge25to34;

    /** Custom contribution rate for age 35-44. */
    @Column(name = "bvg_rate_35_44", precision = 5, scale = 4)
    private BigDecimal customRateAge35to44;

    /** Custom contribution rate for age 45-54. */
    @Column(name = "bvg_rate_45_54", precision = 5, scale = 4)
    private BigDecimal customRateAge45to54;

    /** Custom contribution rate for age 55-65. */
    @Column(name = "bvg_rate_55_65", precision = 5, scale = 4)
    private BigDecimal customRateAge55to65;

    /** Employer contribution factor; a null value reads as 1. */
    @Column(name = "bvg_employer_factor", precision = 5, scale = 4)
    private BigDecimal employerContributionFactor = BigDecimal.ONE;

    /* ================= Getters & Setters ================= */

    public BvgContributionMode getMode() { return mode; }
    /**
     * No null check: a null mode is kept as null and getMode returns it, because the NONE default
     * applies only to new instances.
     */
    public void setMode(BvgContributionMode mode) { this.mode = mode; }

    /**
     * The association is lazy, so the returned portfolio may stay uninitialized until it is first
     * accessed inside an open persistence context.
     */
    public ProjectionPortfolio getTargetProjectionPortfolio() { return targetProjectionPortfolio; }
    public void setTargetProjectionPortfolio(ProjectionPortfolio targetProjectionPortfolio) {
        this.targetProjectionPortfolio = targetProjectionPortfolio;
    }

    /**
     * A primitive boolean, so it is never null; new instances start as true.
     */
    public boolean isApplyCoordinationDeduction() { return applyCoordinationDeduction; }
    public void setApplyCoordinationDeduction(boolean applyCoordinationDeduction) {
        this.applyCoordinationDeduction = applyCoordinationDeduction;
    }

    /**
     * Null means that no custom basis is set, so callers must handle null.
     */
    public BigDecimal getInsuredSalaryBasis() { return insuredSalaryBasis; }
    public void setInsuredSalaryBasis(BigDecimal insuredSalaryBasis) {
        this.insuredSalaryBasis = insuredSalaryBasis;
    }

    /**
     * The rate columns hold one integer digit and four decimals (precision 5, scale 4), so 0.0700
     * fits but 10 does not.
     */
    public BigDecimal getCustomRateAge25to34() { return customRateAge25to34; }
    public void setCustomRateAge25to34(BigDecimal customRateAge25to34) {
        this.customRateAge25to34 = customRateAge25to34;
    }

    public BigDecimal getCustomRateAge35to44() { return customRateAge35to44; }
    public void setCustomRateAge35to44(BigDecimal customRateAge35to44) {
        this.customRateAge35to44 = customRateAge35to44;
    }

    public BigDecimal getCustomRateAge45to54() { return customRateAge45to54; }
    public void setCustomRateAge45to54(BigDecimal customRateAge45to54) {
        this.customRateAge45to54 = customRateAge45to54;
    }

    /**
     * The four bands cover 25 to 65; no method here chooses a band from an age.
     */
    public BigDecimal getCustomRateAge55to65() { return customRateAge55to65; }
    public void setCustomRateAge55to65(BigDecimal customRateAge55to65) {
        this.customRateAge55to65 = customRateAge55to65;
    }

    /**
     * Null falls back to ONE, so a factor that was cleared through the setter or loaded as NULL
     * reads as 1, while a stored 0 still reads as 0.
     */
    public BigDecimal getEmployerContributionFactor() {
        return employerContributionFactor != null ? employerContributionFactor : BigDecimal.ONE;
    }
    /**
     * Stores the value exactly as given; the fallback to ONE exists only in the getter, so the
     * column can still be persisted as NULL.
     */
    public void setEmployerContributionFactor(BigDecimal employerContributionFactor) {
        this.employerContributionFactor = employerContributionFactor;
    }
}
