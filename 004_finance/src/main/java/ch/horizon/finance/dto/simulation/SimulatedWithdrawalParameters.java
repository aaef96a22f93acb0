package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.strategy.WithdrawalStrategy;

import java.math.BigDecimal;

/**
 * Parameters for the withdrawal and rebalancing behavior within the
 * simulation.
 */
public record SimulatedWithdrawalParameters(
        WithdrawalStrategy strategy,

        BigDecimal targetSwrRate,

        BigDecimal minimumCashBuffer,

        boolean investSurplus,

        BigDecimal rebalancingTolerance) {
}
