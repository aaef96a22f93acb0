package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;

/**
 * WithdrawalPolicy strategies implement the cash management rules.
 * Following the Strategy Pattern, this interface encapsulates different liquidity management approaches.
 */
public interface WithdrawalPolicy {
    /**
     * Processes the liquidity needs for the current date.
     * 
     * @param universe The current state of all personas.
     * @param context The simulation context for configuration access.
     * @param snapshot The snapshot to record any transactions or logs.
     */
    default void process(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot) {
        // The plain overload always passes force as false.
        process(universe, context, snapshot, false);
    }

    void process(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot, boolean force);
}
