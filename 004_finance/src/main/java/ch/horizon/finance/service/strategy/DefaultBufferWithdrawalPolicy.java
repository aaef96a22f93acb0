package ch.horizon.finance.service.strategy;

import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.service.simulation.SimulationEngineContext;
import ch.horizon.finance.service.simulation.WithdrawalPolicy;

import java.math.BigDecimal;

/**
 * The default persona-agnostic policy for cash-flow management in the simulator.
 *
 * <p>This policy enforces a minimum cash buffer on the primary cash member portfolio (clearing).
 * If clearing falls below the target level, withdrawals are triggered. If it exceeds the minimum,
 * the surplus is invested when the withdrawal parameters allow it.
 */
public class DefaultBufferWithdrawalPolicy implements WithdrawalPolicy {

    private final WithdrawalStrategyService withdrawalService;

    public DefaultBufferWithdrawalPolicy(WithdrawalStrategyService withdrawalService) {
        this.withdrawalService = withdrawalService;
    }

    @Override
    public void process(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot, boolean isMandatory) {
        // 0. Process pending planned liquidations
        withdrawalService.processPlannedLiquidations(context, snapshot);

        // A missing buffer or clearing balance counts as zero. With no buffer, any positive
        // clearing balance is surplus and any negative one triggers a withdrawal.
        BigDecimal minBuffer = context.getMinimumCashBuffer();
        if (minBuffer == null) {
            minBuffer = BigDecimal.ZERO;
        }
        BigDecimal currentClearing = universe.getClearingBalance();
        if (currentClearing == null) {
            currentClearing = BigDecimal.ZERO;
        }

        // 1. Deficit: trigger withdrawals to refill the buffer
        if (currentClearing.compareTo(minBuffer) < 0) {
            // The strict comparison above makes this positive: buffer 10,000 and clearing 2,500
            // request 7,500.
            BigDecimal grossRequired = minBuffer.subtract(currentClearing);
            if (grossRequired.signum() > 0) {
                withdrawalService.executeWithdrawal(context, grossRequired, snapshot);
            }
        }
        // 2. Surplus: invest the amount above the buffer
        else if (currentClearing.compareTo(minBuffer) > 0) {
            if (context.getProjection().withdrawalParameters().investSurplus()) {
                // Only the excess over the buffer is passed on: clearing 12,000 and buffer 10,000
                // invest 2,000. Equal balances do nothing.
                BigDecimal surplus = currentClearing.subtract(minBuffer);
                withdrawalService.executeInvestment(context, surplus, snapshot);
            }
        }
    }
}
