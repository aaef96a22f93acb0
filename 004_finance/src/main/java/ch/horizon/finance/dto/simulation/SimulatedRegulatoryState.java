package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Holds the mutable, escalated regulatory parameters during a simulation run.
 * Initialized from the base SwissRegulatoryParameters and escalated monthly
 * by the monthly inflation rate.
 *
 * An optional initial wealth tax exemption replaces the default from the
 * base parameters.
 *
 * Tax curves are carried by reference from the base parameters and are never
 * escalated during a simulation run.
 *
 * Escalation Math:
 * <pre>
 *   escalatedValue = escalatedValue × (1 + monthlyRate)
 * </pre>
 */
public class SimulatedRegulatoryState {

    // AHV (escalated with inflation)
    private BigDecimal escalatedAhvMaxRentSingleMonthly;
    /**
     * The couple maximum is a monthly value in the base parameters, even though this name lacks
     * the suffix.
     */
    private BigDecimal escalatedAhvMaxRentCouple;
    private BigDecimal escalatedAhvMinContribution;
    private BigDecimal escalatedAhvMaxContribution;
    private BigDecimal escalatedAhvNeThreshold;

    // Wealth tax (escalated with inflation)
    private BigDecimal escalatedWealthTaxExemption;

    // Pillar 3a (escalated with inflation)
    private BigDecimal escalatedPillar3aLimitWithPk;
    /**
     * Only the maximum of the without-PK limit escalates. Its percentage is copied unchanged from
     * the base into every snapshot.
     */
    private BigDecimal escalatedPillar3aLimitWithoutPkMax;

    // ALV (escalated with inflation)
    private BigDecimal escalatedAlvCeiling;

    // BVG (escalated with inflation)
    private BigDecimal escalatedBvgCoordination;
    private BigDecimal escalatedBvgMinSalary;
    private BigDecimal escalatedBvgMaxSalary;
    private BigDecimal escalatedBvgMinInsuredSalary;

    // AHV retiree allowance (escalated with inflation)
    private BigDecimal escalatedAhvRetireeAllowance;

    // Income tax brackets (escalated with inflation)
    private BigDecimal escalatedIncomeTaxBracketLow;
    private BigDecimal escalatedIncomeTaxBracketHigh;

    // Wealth tax brackets (escalated with inflation)
    private BigDecimal escalatedWealthTaxBracketLow;
    private BigDecimal escalatedWealthTaxBracketHigh;

    // Reference to base parameters for non-escalated static values
    private SwissRegulatoryParameters baseParameters;

    /**
     * Creates a new simulated regulatory state initialized from base parameters.
     *
     * @param params                    The base SwissRegulatoryParameters (initial snapshot).
     * @param initialWealthTaxExemption Optional wealth tax exemption replacing the base value.
     */
    public SimulatedRegulatoryState(SwissRegulatoryParameters params, BigDecimal initialWealthTaxExemption) {
        // Kept by reference for the static values (rates, retirement ages, tax curves) that
        // evolve() never touches.
        this.baseParameters = params;

        // Copy initial escalated values from base parameters
        this.escalatedAhvMaxRentSingleMonthly = params.ahvMaxRentSingleMonthly();
        // All escalated values start as the unrounded base values. Their scale becomes 10 only
        // after the first positive evolve().
        this.escalatedAhvMaxRentCouple = params.ahvMaxRentCoupleMonthly();
        // Contributions and the NE threshold are annual figures, while the ALV and BVG limits are
        // monthly. All of them escalate by the same monthly rate per tick, because the rate scales
        // the value, not its period.
        this.escalatedAhvMinContribution = params.ahvMinContributionAnnual();
        this.escalatedAhvMaxContribution = params.ahvMaxContributionAnnual();
        this.escalatedAhvNeThreshold = params.ahvNeThresholdIncome();
        this.escalatedPillar3aLimitWithPk = params.pillar3aLimitWithPk();
        this.escalatedPillar3aLimitWithoutPkMax = params.pillar3aLimitWithoutPkMax();
        // The escalated names drop the Monthly suffix, but escalatedAlvCeiling and the BVG fields
        // hold monthly values.
        this.escalatedAlvCeiling = params.alvCeilingMonthly();
        this.escalatedBvgCoordination = params.bvgCoordinationDeductionMonthly();
        this.escalatedBvgMinSalary = params.bvgMinSalaryMonthly();
        this.escalatedBvgMaxSalary = params.bvgMaxSalaryMonthly();
        this.escalatedBvgMinInsuredSalary = params.bvgMinInsuredSalaryMonthly();
        this.escalatedAhvRetireeAllowance = params.ahvRetireeAllowanceMonthly();

        // Wealth tax exemption: use the given value if provided, otherwise use base
        this.escalatedWealthTaxExemption = initialWealthTaxExemption != null
                ? initialWealthTaxExemption
                : params.wealthTaxExemption();

        // Income and wealth tax bracket bounds also escalate, unlike the tax curves, which stay
        // the base reference.
        this.escalatedIncomeTaxBracketLow = params.incomeTaxBracketLow();
        this.escalatedIncomeTaxBracketHigh = params.incomeTaxBracketHigh();
        this.escalatedWealthTaxBracketLow = params.wealthTaxBracketLow();
        this.escalatedWealthTaxBracketHigh = params.wealthTaxBracketHigh();
    }

    /**
     * Evolves (escalates) all regulatory values by one monthly inflation step.
     * Does nothing for a zero or negative rate.
     *
     * <p>Formula: escalated = escalated × (1 + monthly_rate)
     *
     * @param monthlyFactor The per-tick monthly inflation rate.
     */
    public void evolve(BigDecimal monthlyFactor) {
        // Zero or negative rates leave every value unchanged, so escalation never lowers a
        // threshold. A null rate throws here.
        if (monthlyFactor.signum() <= 0) {
            return;
        }

        // The same factor applies to every value. Example: rate 0.001 turns 2000 into 2002 after
        // one call and 2004.002 after two.
        BigDecimal factor = BigDecimal.ONE.add(monthlyFactor);

        // Rounding to 10 decimals HALF_UP after every step keeps the scale from growing across
        // many ticks, unlike the unrounded factor in SimulatedMarketState.
        escalatedAhvMaxRentSingleMonthly = escalatedAhvMaxRentSingleMonthly.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedAhvMaxRentCouple = escalatedAhvMaxRentCouple.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedAhvMinContribution = escalatedAhvMinContribution.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedAhvMaxContribution = escalatedAhvMaxContribution.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedAhvNeThreshold = escalatedAhvNeThreshold.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedWealthTaxExemption = escalatedWealthTaxExemption.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedPillar3aLimitWithPk = escalatedPillar3aLimitWithPk.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedPillar3aLimitWithoutPkMax = escalatedPillar3aLimitWithoutPkMax.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedAlvCeiling = escalatedAlvCeiling.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedBvgCoordination = escalatedBvgCoordination.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedBvgMinSalary = escalatedBvgMinSalary.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedBvgMaxSalary = escalatedBvgMaxSalary.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedBvgMinInsuredSalary = escalatedBvgMinInsuredSalary.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedAhvRetireeAllowance = escalatedAhvRetireeAllowance.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedIncomeTaxBracketLow = escalatedIncomeTaxBracketLow.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedIncomeTaxBracketHigh = escalatedIncomeTaxBracketHigh.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedWealthTaxBracketLow = escalatedWealthTaxBracketLow.multiply(factor).setScale(10, RoundingMode.HALF_UP);
        escalatedWealthTaxBracketHigh = escalatedWealthTaxBracketHigh.multiply(factor).setScale(10, RoundingMode.HALF_UP);
    }

    /**
     * Builds a fresh SwissRegulatoryParameters snapshot from the current escalated state.
     * Mutable values are replaced with escalated figures; static values
     * (rates, retirement ages, tax curves) carry over from the base.
     */
    public SwissRegulatoryParameters toSwissRegulatoryParameters() {
        // Returns a new snapshot on each call. The positional order must match the
        // SwissRegulatoryParameters constructor, because a reordering there would silently swap
        // BigDecimal arguments of the same type.
        return new SwissRegulatoryParameters(
                baseParameters.year(),
                // AHV (escalated)
                escalatedAhvMaxRentSingleMonthly,
                escalatedAhvMaxRentCouple,
                escalatedAhvMinContribution,
                escalatedAhvMaxContribution,
                escalatedAhvNeThreshold,
                // Pillar 3a (escalated)
                escalatedPillar3aLimitWithPk,
                escalatedPillar3aLimitWithoutPkMax,
                baseParameters.pillar3aLimitWithoutPkPercent(),
                // Static rates (not escalated)
                baseParameters.employeeSocialSecurityRate(),
                baseParameters.selfEmployedSocialSecurityRate(),
                baseParameters.withholdingTaxRate(),
                // Wealth tax (escalated)
                escalatedWealthTaxExemption,
                // AHV/ALV static rates
                baseParameters.employeeAhvRate(),
                baseParameters.employeeAlvRate(),
                // ALV/BVG (escalated)
                escalatedAlvCeiling,
                escalatedBvgCoordination,
                escalatedBvgMinSalary,
                escalatedBvgMaxSalary,
                escalatedBvgMinInsuredSalary,
                baseParameters.bvgMinimumInterestRate(),
                // AHV retiree allowance (escalated)
                escalatedAhvRetireeAllowance,
                // Other
                baseParameters.realEstateWealthTaxFactor(),
                baseParameters.imputedRentalValueYield(),
                // Tax brackets (escalated)
                escalatedIncomeTaxBracketLow,
                escalatedIncomeTaxBracketHigh,
                escalatedWealthTaxBracketLow,
                escalatedWealthTaxBracketHigh,
                // Retirement ages (static)
                baseParameters.retirementAgeMale(),
                baseParameters.retirementAgeFemaleBase(),
                // Tax curves (static reference)
                baseParameters.taxCurves()
        );
    }
}
