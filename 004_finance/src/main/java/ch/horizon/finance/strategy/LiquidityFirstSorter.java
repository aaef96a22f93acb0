/*
 * Orders portfolios for withdrawal by a three-level key, and the lowest number is drawn first. The
 * first key is a tax rank from the portfolio's classification, the second a liquidity rank from
 * its largest asset-class allocation, and the third the manual withdrawal priority. The result is
 * a new list collected from a stream, so the input list keeps its order. Portfolios equal on all
 * three keys keep their input order, because sorting an ordered stream is stable.
 */
package ch.horizon.finance.strategy;

import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.simulation.SimulationStateContext;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Sorter that prioritizes 'Liquiditäts-Optimierung'.
 * Ordering: Liquid assets first (Cash, Fixed Income, Public Equities) -> Illiquid assets last (Real Estate).
 * Tax treatment is respected as the primary factor; liquidity decides within the same tax classification.
 */
public class LiquidityFirstSorter implements WithdrawalSorter {

    @Override
    public List<ProjectionPortfolio> sort(List<ProjectionPortfolio> portfolios, SimulationStateContext context) {
        // Tax rank always wins over liquidity. A pension portfolio holding mostly cash is keyed
        // 100 then 1, so it still follows a private portfolio that is mostly real estate, keyed 1
        // then 50.
        return portfolios.stream()
                .sorted(compareByTaxEfficiency()
                        .thenComparing(compareByLiquidity())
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
                // Pension plans rank 100, above the 99 given to missing or unlisted
                // classifications, so they sort after all of them.
                return 100;
            default:
                return 99;
            }
        });
    }

    private Comparator<ProjectionPortfolio> compareByLiquidity() {
        return Comparator.comparingInt(portfolio -> {
            Portfolio p = portfolio.getPortfolio();
            if (p == null || p.getAssetAllocations().isEmpty())
                return 99;

            // Priority focuses on the dominant asset class in the portfolio
            AssetClass primaryClass = p.getAssetAllocations().stream()
                    .max(Comparator.comparing(AssetAllocationEntry::getPercentage))
                    .map(AssetAllocationEntry::getAssetClass)
                    .orElse(null);

            // An allocation whose asset class is null leaves the mapped Optional empty. It then
            // ends up here and ranks 99, the same as a portfolio with no allocations.
            if (primaryClass == null)
                return 99;

            // Example: 70% CASH and 30% EQUITIES makes CASH dominant, giving rank 1. A portfolio
            // that is 60% REAL_ESTATE gets rank 50 and is drawn after it.
            switch (primaryClass) {
            case CASH:
                return 1;
            case FIXED_INCOME:
                return 5;
            case EQUITIES:
            case ETF:
            case ROBO_ADVISOR:
            case ASSET_MANAGEMENT:
                return 10;
            case REAL_ESTATE:
            case CRYPTO:
            case COMMODITIES:
                return 50;
            default:
                return 99;
            }
        });
    }

    private Comparator<ProjectionPortfolio> compareByManualPriority() {
        // An unset priority becomes 999, so among portfolios tied on the earlier keys it comes
        // after every smaller explicit priority.
        return Comparator.comparingInt(
                portfolio -> portfolio.getWithdrawalPriority() != null ? portfolio.getWithdrawalPriority() : 999);
    }
}
