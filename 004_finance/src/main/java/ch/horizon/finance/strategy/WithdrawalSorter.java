package ch.horizon.finance.strategy;

import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.simulation.SimulationStateContext;

import java.util.List;

/**
 * Strategy interface for sorting portfolios during withdrawal.
 * Defines the priority sequence for monetizing assets.
 */
public interface WithdrawalSorter {

    /**
     * Sorts a list of projection portfolios based on the strategy's logic.
     * 
     * @param portfolios The list of portfolios available for withdrawal
     * @param context    Current simulation context
     * @return Ordered list of portfolios for monetization
     */
    List<ProjectionPortfolio> sort(List<ProjectionPortfolio> portfolios, SimulationStateContext context);
}
