/*
 * Accumulates one simulation year's tax-relevant amounts, both as household totals and as
 * per-persona sums keyed by persona id, which the getters then read. The adders are called as cash
 * flows happen during the year. At year end, reset clears the annual figures, and
 * transitionWithholdingTax carries the current year's withholding tax over as prior-year tax.
 * Because reset zeros the current withholding tax but keeps the prior-year figure,
 * transitionWithholdingTax must run before reset, and setStartOfYearNetWorth must run after it.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SimulationTaxState {

    private BigDecimal annualTaxableInvestmentIncome = BigDecimal.ZERO;
    private BigDecimal annualTaxableYieldInflow = BigDecimal.ZERO;
    private BigDecimal annualTaxableCapitalGains = BigDecimal.ZERO;
    /**
     * Not cleared by reset; only transitionWithholdingTax overwrites it, so it survives into the
     * following year.
     */
    private BigDecimal priorYearWithholdingTax = BigDecimal.ZERO;
    private BigDecimal currentYearWithholdingTax = BigDecimal.ZERO;
    private BigDecimal annualCapitalWithdrawals = BigDecimal.ZERO;
    private BigDecimal annualTaxDeductions = BigDecimal.ZERO;
    private BigDecimal annualDebitInterestPaid = BigDecimal.ZERO;

    private BigDecimal annualImputedRentalValue = BigDecimal.ZERO;
    private BigDecimal annualOtherTaxableIncome = BigDecimal.ZERO;
    private BigDecimal annualSocialSecurityContributions = BigDecimal.ZERO;
    private BigDecimal annualBvgContributions = BigDecimal.ZERO;
    private BigDecimal totalTaxableIncome = BigDecimal.ZERO;
    private BigDecimal startOfYearNetWorth = BigDecimal.ZERO;
    private BigDecimal annualWithdrawalsNet = BigDecimal.ZERO;

    /**
     * Per-persona maps are filled with merge, so repeated calls for one persona add up. A null
     * persona id skips the map, but the household total, where there is one, is still updated.
     */
    private final Map<Long, BigDecimal> personaEmploymentIncome = new HashMap<>();
    private final Map<Long, BigDecimal> personaAhvIncome = new HashMap<>();
    private final Map<Long, BigDecimal> personaNonAhvPensionIncome = new HashMap<>();
    private final Map<Long, BigDecimal> personaSocialSecurityContributions = new HashMap<>();
    private final Map<Long, BigDecimal> annualPensionContributions = new HashMap<>();
    
    private final Map<Long, BigDecimal> annual3aContributions = new HashMap<>();
    private final Map<Long, BigDecimal> personaOtherIncome = new HashMap<>();
    private final Map<Long, BigDecimal> personaInterestExpense = new HashMap<>();
    private final Map<Long, BigDecimal> personaDeductions = new HashMap<>();

    public SimulationTaxState() {}

    /**
     * Clears every annual total and per-persona map except priorYearWithholdingTax. It also zeros
     * startOfYearNetWorth, which must be set again afterwards.
     */
    public void reset() {
        this.annualTaxableInvestmentIncome = BigDecimal.ZERO;
        this.annualTaxableYieldInflow = BigDecimal.ZERO;
        this.annualTaxableCapitalGains = BigDecimal.ZERO;
        this.currentYearWithholdingTax = BigDecimal.ZERO;
        this.annualCapitalWithdrawals = BigDecimal.ZERO;
        this.annualTaxDeductions = BigDecimal.ZERO;
        this.totalTaxableIncome = BigDecimal.ZERO;
        this.annualWithdrawalsNet = BigDecimal.ZERO;
        this.startOfYearNetWorth = BigDecimal.ZERO;
        this.annualDebitInterestPaid = BigDecimal.ZERO;
        this.annualImputedRentalValue = BigDecimal.ZERO;
        this.annualOtherTaxableIncome = BigDecimal.ZERO;
        this.annualSocialSecurityContributions = BigDecimal.ZERO;
        this.annualBvgContributions = BigDecimal.ZERO;
        this.personaEmploymentIncome.clear();
        this.personaAhvIncome.clear();
        this.personaNonAhvPensionIncome.clear();
        this.personaSocialSecurityContributions.clear();
        this.annualPensionContributions.clear();
        this.annual3aContributions.clear();
        this.personaOtherIncome.clear();
        this.personaInterestExpense.clear();
        this.personaDeductions.clear();
    }

    /**
     * Example: after withholding of 350 and 150 this year, the call makes the prior-year figure
     * 500 and restarts the current one at zero.
     */
    public void transitionWithholdingTax() {
        this.priorYearWithholdingTax = this.currentYearWithholdingTax;
        this.currentYearWithholdingTax = BigDecimal.ZERO;
    }

    public void addWithholdingTax(BigDecimal amount) {
        // A null amount is ignored, and negative amounts count by magnitude, so -35 adds 35.
        if (amount != null) this.currentYearWithholdingTax = this.currentYearWithholdingTax.add(amount.abs());
    }

    /**
     * Takes the absolute value, so calls of -500 and 300 for persona 7 give 800 both in the total
     * and for that persona. A null amount throws.
     */
    public void addSocialSecurityContribution(Long personaId, BigDecimal amount) {
        this.annualSocialSecurityContributions = this.annualSocialSecurityContributions.add(amount.abs());
        if (personaId != null) this.personaSocialSecurityContributions.merge(personaId, amount.abs(), BigDecimal::add);
    }

    /**
     * Feeds the household BVG total and the per-persona map read by getAnnualPensionContributions.
     */
    public void addBvgContribution(Long personaId, BigDecimal amount) {
        this.annualBvgContributions = this.annualBvgContributions.add(amount.abs());
        if (personaId != null) this.annualPensionContributions.merge(personaId, amount.abs(), BigDecimal::add);
    }

    /**
     * Kept only per persona and not added to totalTaxableIncome. With a null persona id the amount
     * is dropped, and the sign is kept as given.
     */
    public void addEmploymentIncome(Long personaId, BigDecimal amount) {
        if (personaId != null) this.personaEmploymentIncome.merge(personaId, amount, BigDecimal::add);
    }

    public void addTaxDeduction(Long personaId, BigDecimal amount) {
        this.annualTaxDeductions = this.annualTaxDeductions.add(amount.abs());
        if (personaId != null) this.personaDeductions.merge(personaId, amount.abs(), BigDecimal::add);
    }

    /**
     * Adds the signed amount to totalTaxableIncome and to the persona's other-income sum;
     * addOtherIncome routes here too.
     */
    public void addTaxableIncome(Long personaId, BigDecimal amount) {
        this.totalTaxableIncome = this.totalTaxableIncome.add(amount);
        if (personaId != null) this.personaOtherIncome.merge(personaId, amount, BigDecimal::add);
    }

    /**
     * Both this method and addDebitInterestPaid add to annualDebitInterestPaid, but only this one
     * also records the persona.
     */
    public void addInterestExpense(Long personaId, BigDecimal amount) {
        this.annualDebitInterestPaid = this.annualDebitInterestPaid.add(amount.abs());
        if (personaId != null) this.personaInterestExpense.merge(personaId, amount.abs(), BigDecimal::add);
    }

    /**
     * AHV and other pension income both raise totalTaxableIncome but go to separate maps, which
     * getAnnualPensionIncome adds back together.
     */
    public void addAhvIncome(Long personaId, BigDecimal amount) {
        this.totalTaxableIncome = this.totalTaxableIncome.add(amount);
        if (personaId != null) this.personaAhvIncome.merge(personaId, amount, BigDecimal::add);
    }

    public void addPensionIncome(Long personaId, BigDecimal amount) {
        this.totalTaxableIncome = this.totalTaxableIncome.add(amount);
        if (personaId != null) this.personaNonAhvPensionIncome.merge(personaId, amount, BigDecimal::add);
    }

    /**
     * Kept only per persona, with its sign; getAnnual3aContributions sums the map values for the
     * household.
     */
    public void add3aContribution(Long personaId, BigDecimal amount) {
        if (personaId != null) this.annual3aContributions.merge(personaId, amount, BigDecimal::add);
    }
    
    public void addOtherIncome(Long personaId, BigDecimal amount) {
        this.addTaxableIncome(personaId, amount);
    }

    /**
     * The persona id is not used; only the household total grows.
     */
    public void addImputedRentalValue(Long personaId, BigDecimal amount) {
        this.annualImputedRentalValue = this.annualImputedRentalValue.add(amount);
    }

    public void addDebitInterestPaid(BigDecimal amount) {
        this.annualDebitInterestPaid = this.annualDebitInterestPaid.add(amount.abs());
    }

    public BigDecimal getAnnual3aContribution(Long personaId) {
        // A null or unknown persona id yields zero, since entries are only stored for non-null
        // ids.
        return annual3aContributions.getOrDefault(personaId, BigDecimal.ZERO);
    }

    public BigDecimal getAnnual3aContributions() {
        return annual3aContributions.values().stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal getAnnualEmploymentIncome(Long personaId) {
        return personaEmploymentIncome.getOrDefault(personaId, BigDecimal.ZERO);
    }

    public BigDecimal getAnnualPensionContributions(Long personaId) {
        return annualPensionContributions.getOrDefault(personaId, BigDecimal.ZERO);
    }

    public BigDecimal getAnnualPensionIncome(Long personaId) {
        return personaAhvIncome.getOrDefault(personaId, BigDecimal.ZERO)
                .add(personaNonAhvPensionIncome.getOrDefault(personaId, BigDecimal.ZERO));
    }

    public BigDecimal getPersonaSocialSecurityContributions(Long personaId) {
        return personaSocialSecurityContributions.getOrDefault(personaId, BigDecimal.ZERO);
    }

    public BigDecimal getTotalTaxableIncome() {
        return totalTaxableIncome;
    }

    public BigDecimal getAnnualImputedRentalValue() {
        return annualImputedRentalValue;
    }

    public BigDecimal getAnnualSocialSecurityContributions() {
        return annualSocialSecurityContributions;
    }

    public BigDecimal getAnnualBvgContributions() {
        return annualBvgContributions;
    }

    public BigDecimal getAnnualTaxDeductions() {
        return annualTaxDeductions;
    }

    public BigDecimal getAnnualDebitInterestPaid() {
        return annualDebitInterestPaid;
    }

    public BigDecimal getPriorYearWithholdingTax() {
        return priorYearWithholdingTax;
    }

    public BigDecimal getAnnualWithdrawalsNet() {
        return annualWithdrawalsNet;
    }

    /**
     * Adds the signed amount, so negative inputs lower the net total.
     */
    public void addWithdrawalNet(BigDecimal amount) {
        this.annualWithdrawalsNet = this.annualWithdrawalsNet.add(amount);
    }

    public void addCapitalWithdrawal(BigDecimal amount) {
        // A null amount is ignored, and amounts are stored by magnitude.
        if (amount != null) {
            this.annualCapitalWithdrawals = this.annualCapitalWithdrawals.add(amount.abs());
        }
    }

    public BigDecimal getAnnualCapitalWithdrawals() {
        return annualCapitalWithdrawals;
    }

    /**
     * Counts toward both the yield-inflow total and totalTaxableIncome.
     */
    public void addTaxableYieldInflow(BigDecimal amount) {
        this.annualTaxableYieldInflow = this.annualTaxableYieldInflow.add(amount);
        this.totalTaxableIncome = this.totalTaxableIncome.add(amount);
    }

    /**
     * Adds only to the field returned by getAnnualTaxableInvestmentIncome and leaves
     * totalTaxableIncome unchanged.
     */
    public void addTaxFreeInvestmentIncome(BigDecimal amount) {
        this.annualTaxableInvestmentIncome = this.annualTaxableInvestmentIncome.add(amount);
    }

    public BigDecimal getStartOfYearNetWorth() {
        return startOfYearNetWorth;
    }

    /**
     * reset zeros this value, so set it after reset for the new year.
     */
    public void setStartOfYearNetWorth(BigDecimal value) {
        this.startOfYearNetWorth = value;
    }

    public BigDecimal getAnnualTaxableYieldInflow() {
        return annualTaxableYieldInflow;
    }

    public BigDecimal getAnnualTaxableInvestmentIncome() {
        return annualTaxableInvestmentIncome;
    }
}
