/*
 * Holds the withdrawal settings of a projection as a JPA embeddable, so its five values are stored
 * as columns of the owning entity's table rather than in a table of their own. Each field starts
 * with a default, so a new instance can be used before any setter runs. The setters store whatever
 * they are given; only Bean Validation checks the strategy for null.
 */
package ch.horizon.finance.model.projection;

import ch.horizon.finance.model.strategy.WithdrawalStrategy;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

/**
 * Configuration for the withdrawal strategy in a projection.
 */
@Embeddable
public class WithdrawalStrategyParameters {

    /**
     * Stored by enum constant name, so renaming a WithdrawalStrategy constant breaks rows already
     * saved; defaults to MANUAL_PRIORITY.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "withdrawal_strategy")
    private WithdrawalStrategy strategy = WithdrawalStrategy.MANUAL_PRIORITY;

    /**
     * Precision 5 with scale 4 leaves one digit before the point, so values up to 9.9999 fit.
     */
    @Column(name = "target_swr_rate", precision = 5, scale = 4)
    private BigDecimal targetSwrRate = new BigDecimal("0.0400");

    /**
     * Scale 2 keeps two decimals; starts at zero.
     */
    @Column(name = "minimum_cash_buffer", precision = 19, scale = 2)
    private BigDecimal minimumCashBuffer = BigDecimal.ZERO;

    @Column(name = "invest_surplus")
    private boolean investSurplus = true;

    /**
     * Same column limits as targetSwrRate, so it is also capped at 9.9999.
     */
    @Column(name = "rebalancing_tolerance", precision = 5, scale = 4)
    private BigDecimal rebalancingTolerance = new BigDecimal("0.0500");

    /**
     * JPA needs this no-argument constructor to build the embeddable when loading its owner.
     */
    public WithdrawalStrategyParameters() {
    }

    // --- Getters and Setters ---

    public WithdrawalStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(WithdrawalStrategy strategy) {
        this.strategy = strategy;
    }

    public BigDecimal getTargetSwrRate() {
        return targetSwrRate;
    }

    public void setTargetSwrRate(BigDecimal targetSwrRate) {
        this.targetSwrRate = targetSwrRate;
    }

    public BigDecimal getMinimumCashBuffer() {
        return minimumCashBuffer;
    }

    public void setMinimumCashBuffer(BigDecimal minimumCashBuffer) {
        this.minimumCashBuffer = minimumCashBuffer;
    }

    public boolean isInvestSurplus() {
        return investSurplus;
    }

    public void setInvestSurplus(boolean investSurplus) {
        this.investSurplus = investSurplus;
    }

    public BigDecimal getRebalancingTolerance() {
        return rebalancingTolerance;
    }

    public void setRebalancingTolerance(BigDecimal rebalancingTolerance) {
        this.rebalancingTolerance = rebalancingTolerance;
    }
}
