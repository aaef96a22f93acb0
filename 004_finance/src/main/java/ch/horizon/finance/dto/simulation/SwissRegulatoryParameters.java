/*
 * Immutable record holding one tax year's Swiss social-security, pension, tax and retirement-age
 * parameters, plus the tax curves used with them. The canonical constructor replaces a null curve
 * set with TaxCurveSet.currentBaseline(). The shorter constructor takes every other field and
 * passes that baseline explicitly. currentBaseline builds a fresh instance from literal values
 * through the shorter constructor, and a few alias accessors expose existing fields under second
 * names.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;

/**
 * Swiss regulatory parameters for a specific tax year.
 */
public record SwissRegulatoryParameters(
        int year,

        // ── AHV/AVS ──
        BigDecimal ahvMaxRentSingleMonthly,
        BigDecimal ahvMaxRentCoupleMonthly,
        BigDecimal ahvMinContributionAnnual,
        BigDecimal ahvMaxContributionAnnual,
        BigDecimal ahvNeThresholdIncome,

        // ── Pillar 3a ──
        BigDecimal pillar3aLimitWithPk,
        BigDecimal pillar3aLimitWithoutPkMax,
        BigDecimal pillar3aLimitWithoutPkPercent,

        BigDecimal employeeSocialSecurityRate,
        BigDecimal selfEmployedSocialSecurityRate,
        BigDecimal withholdingTaxRate,
        BigDecimal wealthTaxExemption,

        BigDecimal employeeAhvRate,
        BigDecimal employeeAlvRate,
        BigDecimal alvCeilingMonthly,

        // ── BVG/LPP ──
        BigDecimal bvgCoordinationDeductionMonthly,
        BigDecimal bvgMinSalaryMonthly,
        BigDecimal bvgMaxSalaryMonthly,
        BigDecimal bvgMinInsuredSalaryMonthly,
        BigDecimal bvgMinimumInterestRate,

        // ── AHV Income / Drawdown ──
        BigDecimal ahvRetireeAllowanceMonthly,

        // ── Wealth Tax ──
        BigDecimal realEstateWealthTaxFactor,
        BigDecimal imputedRentalValueYield,

        // ── Tax-curve brackets ──
        BigDecimal incomeTaxBracketLow,
        BigDecimal incomeTaxBracketHigh,
        BigDecimal wealthTaxBracketLow,
        BigDecimal wealthTaxBracketHigh,

        // ── Retirement ──
        BigDecimal retirementAgeMale,
        BigDecimal retirementAgeFemaleBase,

        // ── Tax curves ──
        TaxCurveSet taxCurves
) {
    /**
     * Compact constructor that runs on every construction path, so taxCurves is never null on a
     * built instance.
     */
    public SwissRegulatoryParameters {
        if (taxCurves == null) taxCurves = TaxCurveSet.currentBaseline();
    }

    /** Constructor without tax curves; taxCurves defaults to the baseline. */
    public SwissRegulatoryParameters(
            int year,
            BigDecimal ahvMaxRentSingleMonthly, BigDecimal ahvMaxRentCoupleMonthly,
            BigDecimal ahvMinContributionAnnual, BigDecimal ahvMaxContributionAnnual, BigDecimal ahvNeThresholdIncome,
            BigDecimal pillar3aLimitWithPk, BigDecimal pillar3aLimitWithoutPkMax, BigDecimal pillar3aLimitWithoutPkPercent,
            BigDecimal employeeSocialSecurityRate, BigDecimal selfEmployedSocialSecurityRate,
            BigDecimal withholdingTaxRate, BigDecimal wealthTaxExemption,
            BigDecimal employeeAhvRate, BigDecimal employeeAlvRate, BigDecimal alvCeilingMonthly,
            BigDecimal bvgCoordinationDeductionMonthly, BigDecimal bvgMinSalaryMonthly,
            BigDecimal bvgMaxSalaryMonthly, BigDecimal bvgMinInsuredSalaryMonthly,
            BigDecimal bvgMinimumInterestRate,
            BigDecimal ahvRetireeAllowanceMonthly,
            BigDecimal realEstateWealthTaxFactor, BigDecimal imputedRentalValueYield,
            BigDecimal incomeTaxBracketLow, BigDecimal incomeTaxBracketHigh,
            BigDecimal wealthTaxBracketLow, BigDecimal wealthTaxBracketHigh,
            BigDecimal retirementAgeMale, BigDecimal retirementAgeFemaleBase) {
        // All parameters are passed by position and nearly all are BigDecimal, so swapping two of
        // them still compiles and assigns values to the wrong fields. The order must match the
        // record components exactly.
        this(year,
                ahvMaxRentSingleMonthly, ahvMaxRentCoupleMonthly,
                ahvMinContributionAnnual, ahvMaxContributionAnnual, ahvNeThresholdIncome,
                pillar3aLimitWithPk, pillar3aLimitWithoutPkMax, pillar3aLimitWithoutPkPercent,
                employeeSocialSecurityRate, selfEmployedSocialSecurityRate,
                withholdingTaxRate, wealthTaxExemption,
                employeeAhvRate, employeeAlvRate, alvCeilingMonthly,
                bvgCoordinationDeductionMonthly, bvgMinSalaryMonthly,
                bvgMaxSalaryMonthly, bvgMinInsuredSalaryMonthly,
                bvgMinimumInterestRate,
                ahvRetireeAllowanceMonthly,
                realEstateWealthTaxFactor, imputedRentalValueYield,
                incomeTaxBracketLow, incomeTaxBracketHigh,
                wealthTaxBracketLow, wealthTaxBracketHigh,
                retirementAgeMale, retirementAgeFemaleBase,
                TaxCurveSet.currentBaseline());
    }

    // ── Alias accessors ──

    public BigDecimal maximumAhvRentCouple() { return ahvMaxRentCoupleMonthly; }
    /**
     * These aliases return the field itself with no conversion; realEstateTaxValueReduction
     * returns realEstateWealthTaxFactor unchanged.
     */
    public BigDecimal ahvMinimumContributionThreshold() { return ahvMinContributionAnnual; }
    public BigDecimal realEstateTaxValueReduction() { return realEstateWealthTaxFactor; }
    public BigDecimal pillar3aLimitWithPensionFund() { return pillar3aLimitWithPk; }

    /**
     * Each call builds a new instance. The rate fields do not share one scale:
     * employeeSocialSecurityRate is 0.0625 and employeeAhvRate 0.053, while withholdingTaxRate is
     * 35.00. Code reading a rate must therefore treat each field by its own convention.
     */
    public static SwissRegulatoryParameters currentBaseline() {
        // Monthly and annual fields stay in their own units, such as alvCeilingMonthly at 12350.00
        // beside ahvMaxContributionAnnual at 26500.00. The retirement ages are BigDecimal, so a
        // fractional age such as 64.25 can be held.
        return new SwissRegulatoryParameters(
                2025,
                new BigDecimal("2520.00"), new BigDecimal("3780.00"),
                new BigDecimal("530.00"), new BigDecimal("26500.00"), new BigDecimal("5000.00"),
                new BigDecimal("7258.00"), new BigDecimal("36288.00"), new BigDecimal("20.00"),
                new BigDecimal("0.0625"),
                new BigDecimal("0.1000"),
                new BigDecimal("35.00"), new BigDecimal("100000.00"),
                new BigDecimal("0.053"), new BigDecimal("0.011"),
                new BigDecimal("12350.00"),
                new BigDecimal("2205.00"), new BigDecimal("1890.00"),
                new BigDecimal("7560.00"), new BigDecimal("315.00"),
                new BigDecimal("1.25"),
                new BigDecimal("1400.00"),
                new BigDecimal("0.70"), new BigDecimal("0.025"),
                new BigDecimal("100000.00"), new BigDecimal("250000.00"),
                new BigDecimal("500000.00"), new BigDecimal("2000000.00"),
                new BigDecimal("65.0"), new BigDecimal("64.25"));
    }
}
