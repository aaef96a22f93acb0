package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.simulation.SimulatedPersonaState;
import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.lifecycle.LifecycleEvent;
import ch.horizon.finance.service.cashflow.CashflowOrchestratorService;
import ch.horizon.finance.service.strategy.LifecycleEngineService;
import ch.horizon.finance.service.strategy.WithdrawalStrategyService;

import java.util.List;

/**
 * Coordinator which dictates the sequential execution of the phases of a simulation step.
 */
public class SimulationPhasePipeline {

    /**
     * Executes a standard monthly simulation cycle.
     */
    public void executeMonthlyStep(
            SimulatedUniverse universe, 
            SimulationEngineContext context, 
            SimulationSnapshot snapshot, 
            List<LifecycleEvent> timeline,
            MarketEngine marketEngine,
            CashflowOrchestratorService cashflowOrchestratorService,
            WithdrawalStrategyService withdrawalStrategyService,
            LifecycleEngineService lifecycleEngineService
    ) {
        // First, calculate portfolio growth.
        marketEngine.calculateMonthlyGrowth(universe, context, snapshot);
        
        // Process inflows and outflows.
        cashflowOrchestratorService.processMonthlyCashflows(context, snapshot);

        // Allow withdrawal policy to balance the transactional cash buffer again.
        context.getWithdrawalPolicy().process(context.getUniverse(), context, snapshot);

        // Dynamic persona triggers
        for (SimulatedPersonaState pState : context.getUniverse().getPersonaStates().values()) {
            // Growth on the opening balance comes first, then cashflows, then the withdrawal
            // policy. Triggers run after that, so cash moved by an event is only rebalanced in the
            // next step.
            for (LifecycleEvent event : pState.checkTriggers(context)) {
                lifecycleEngineService.executeEvent(event, context, snapshot);
            }
        }

        // Static timeline execution
        if (timeline != null) {
            for (LifecycleEvent event : timeline) {
                // An event fires only if its date equals the step's current date, and a date no
                // step lands on never fires. Dynamic triggers of the same step run before these.
                if (event.date().equals(context.getCurrentDate())) {
                    lifecycleEngineService.executeEvent(event, context, snapshot);
                }
            }
        }
    }
}
