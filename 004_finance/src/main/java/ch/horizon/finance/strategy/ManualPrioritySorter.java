/*
 * Orders portfolios only by their manual withdrawal priority, lowest first, into a new list. An
 * unset priority counts as 999, so those portfolios follow every smaller explicit value, and equal
 * keys keep their input order.
 */
package ch.horizon.finance.strategy;

import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.simulation.SimulationStateContext;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Sorter that uses the manual priority defined in the portfolio configuration.
 */
public class ManualPrioritySorter implements WithdrawalSorter {

    @Override
    public List<ProjectionPortfolio> sort(List<ProjectionPortfolio> portfolios, SimulationStateContext context) {
        return portfolios.stream()
                .sorted(Comparator.comparingInt(
                        p -> p.getWithdrawalPriority() != null ? p.getWithdrawalPriority() : 999))
                .collect(Collectors.toList());
    }
}
