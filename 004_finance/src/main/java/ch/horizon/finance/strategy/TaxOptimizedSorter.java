/*
 * Orders portfolios for withdrawal by tax rank first and manual withdrawal priority second, lower
 * numbers drawn first, into a new list. Equal keys keep their input order. It uses the same tax
 * rank values and priority default as the liquidity-first ordering but has no asset-class step.
 */
package ch.horizon.finance.strategy;

import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.simulation.SimulationStateContext;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Sorter that prioritizes 'Steueroptimiert'.
 * Ordering based on tax classification, then manual priority.
 */
public class TaxOptimizedSorter implements WithdrawalSorter {

    @Override
    public List<ProjectionPortfolio> sort(List<ProjectionPortfolio> portfolios, SimulationStateContext context) {
        // Example: a private portfolio with priority 20 is keyed 1 then 20, so it precedes a
        // tax-exempt portfolio with priority 1, keyed 10 then 1.
        return portfolios.stream()
                .sorted(compareByTaxEfficiency()
                        .thenComparing(compareByManualPriority()))
                .collect(Collectors.toList());
    }

    private Comparator<ProjectionPortfolio> compareByTaxEfficiency() {
        return Comparator.comparingInt(portfolio -> {
            Portfolio p = portfolio.getPortfolio();
            if (p == null || p.getTaxClassification() == null)
                return 99;

            // Tax efficiency defined by TaxClassification
            switch (p.getTaxClassification()) {
            case PRIVATE_ASSETS:
                return 1;
            case TAX_EXEMPT:
                return 10;
            case QUALIFIED_PENSION_PLAN:
                // 100 is above the 99 given to missing or unlisted classifications, so pension
                // plans follow even those.
                return 100; // sorted last
            default:
                return 99;
            }
        });
    }

    private Comparator<ProjectionPortfolio> compareByManualPriority() {
        // A null priority becomes 999 and breaks ties only within the same tax rank.
        return Comparator.comparingInt(
                portfolio -> portfolio.getWithdrawalPriority() != null ? portfolio.getWithdrawalPriority() : 999);
    }
}
