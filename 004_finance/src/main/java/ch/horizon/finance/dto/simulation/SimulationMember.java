/*
 * Pairs a member's shared configuration with the balance and other values that change during one
 * run. The copy constructor lets each run start from a template member without copying the
 * configuration, and isLiquidatable decides from the configuration and the run's
 * SimulationStateContext whether the balance may be drawn on.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.simulation.SimulationStateContext;
import ch.horizon.finance.model.tax.TaxClassification;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Represents a single wrapper around immutable configuration and mutable
 * per-run-state.
 * Eliminates the need to deep-copy config objects for every simulation run.
 */
public class SimulationMember {
    /**
     * Shared by all copies made through the copy constructor; only the fields below belong to each
     * copy.
     */
    private final SimulationMemberConfig config;
    private BigDecimal balance;
    private BigDecimal annualPensionContribution = BigDecimal.ZERO;

    // Cached per-run values
    private BigDecimal effectiveReturn = BigDecimal.ZERO;
    private BigDecimal dividendYield = BigDecimal.ZERO;
    private BigDecimal effectiveAnnualFee = BigDecimal.ZERO;
    private BigDecimal cachedTaxRate = BigDecimal.ZERO;
    private BigDecimal annuity = BigDecimal.ZERO;

    public SimulationMember(SimulationMemberConfig config, BigDecimal initialBalance) {
        this.config = config;
        // A null initial balance becomes zero, so arithmetic on the balance can start without a
        // null check.
        this.balance = initialBalance != null ? initialBalance : BigDecimal.ZERO;
    }

    public SimulationMember(SimulationMember other) {
        // Copies references only; BigDecimal values are immutable, so copies cannot affect each
        // other through them, but the config object is the same instance.
        this.config = other.config;
        this.balance = other.balance;
        this.annualPensionContribution = other.annualPensionContribution;
        this.effectiveReturn = other.effectiveReturn;
        this.dividendYield = other.dividendYield;
        this.effectiveAnnualFee = other.effectiveAnnualFee;
        this.cachedTaxRate = other.cachedTaxRate;
        this.annuity = other.annuity;
    }

    public SimulationMemberConfig getConfig() {
        return config;
    }

    public SimulatedTargetPortfolio getTargetPortfolio() {
        return config.targetPortfolio();
    }

    public SimulatedPersona getPersona() {
        return config.persona();
    }

    public SimulatedPortfolioConfig getPortfolioConfig() {
        return config.portfolioConfig();
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public Long getId() {
        return config.id();
    }

    public String getLabel() {
        return config.label();
    }

    public BigDecimal getCachedLiquidationFee() {
        return config.liquidationFee();
    }

    public boolean isLiquidatable(
            SimulationStateContext context) {
        // Checked first: a member without portfolio configuration or target portfolio is never
        // liquidatable, even if it is the primary cash member.
        if (config.portfolioConfig() == null || getTargetPortfolio() == null)
            return false;

        // The primary cash member is always liquidatable
        if (Objects.equals(getId(), context.getPrimaryCashMemberId()))
            return true;

        TaxClassification tClass = config.taxClassification();

        // 1. Private and tax-exempt assets are always liquidatable
        if (tClass == TaxClassification.PRIVATE_ASSETS || tClass == TaxClassification.TAX_EXEMPT)
            return true;

        // 2. Other assets are only liquidatable once the persona is retired or has
        // reached the earliest withdrawal age
        if (config.persona() == null)
            return false;

        Long pId = config.persona().id();
        boolean isRetired = context.isRetired(pId);
        // Retirement unlocks every remaining member tied to a persona, whatever its earliest
        // withdrawal age.
        if (isRetired)
            return true;

        // A positive earliest withdrawal age unlocks the balance from that age on: with 60, age 59
        // gives false and age 60 true. A null or non-positive age leaves retirement as the only
        // way in.
        Integer earlyAge = config.earliestWithdrawalAge();
        if (earlyAge != null && earlyAge > 0) {
            int currentAge = context.getAge(pId);
            return currentAge >= earlyAge;
        }

        return false;
    }

    public BigDecimal getAnnualPensionContribution() {
        return annualPensionContribution;
    }

    /**
     * Accumulates across calls until resetAnnualState clears it; a null amount fails in
     * BigDecimal.add.
     */
    public void addAnnualPensionContribution(BigDecimal amount) {
        this.annualPensionContribution = this.annualPensionContribution.add(amount);
    }

    /**
     * Clears only the pension contribution; the balance, the cached rates and the annuity are
     * kept.
     */
    public void resetAnnualState() {
        this.annualPensionContribution = BigDecimal.ZERO;
    }

    public BigDecimal getEffectiveReturn() {
        return effectiveReturn;
    }

    public void setEffectiveReturn(BigDecimal effectiveReturn) {
        this.effectiveReturn = effectiveReturn;
    }

    public BigDecimal getDividendYield() {
        return dividendYield;
    }

    public void setDividendYield(BigDecimal dividendYield) {
        this.dividendYield = dividendYield;
    }

    public BigDecimal getEffectiveAnnualFee() {
        return effectiveAnnualFee;
    }

    public void setEffectiveAnnualFee(BigDecimal effectiveAnnualFee) {
        this.effectiveAnnualFee = effectiveAnnualFee;
    }

    public BigDecimal getCachedTaxRate() {
        return cachedTaxRate;
    }

    public void setCachedTaxRate(BigDecimal cachedTaxRate) {
        this.cachedTaxRate = cachedTaxRate;
    }

    public BigDecimal getAnnuity() {
        return annuity;
    }

    public void setAnnuity(BigDecimal annuity) {
        this.annuity = annuity;
    }
}
