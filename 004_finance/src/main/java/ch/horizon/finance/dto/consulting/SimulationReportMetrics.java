/*
 * Flat set of report metrics taken from one simulation: identity and success, asset values, input
 * counts, retirement and liquidity figures, tax and contribution totals, inflation data, target
 * allocations and retirement assumptions. The canonical constructor normalizes the allocation
 * list. The no-argument constructor gives an all-zero instance. The 25-argument constructor fills
 * retirementAssumptions with RetirementAssumptions.defaults().
 */
package ch.horizon.finance.dto.consulting;

import ch.horizon.finance.model.util.RetirementAssumptions;

import java.math.BigDecimal;
import java.util.List;

public record SimulationReportMetrics(
        String projectionName,
        String scenarioName,
        String baseCurrency,
        boolean successful,
        BigDecimal initialAssets,
        BigDecimal endNetWorth,
        int portfolioCount,
        int incomeSourceCount,
        int financialGoalCount,
        int personaCount,
        BigDecimal annualRetirementExpenses,
        BigDecimal requiredCapital,
        BigDecimal currentWithdrawalRate,
        BigDecimal safetyMarginYears,
        BigDecimal totalTaxesPaid,
        BigDecimal totalIncomeTaxesPaid,
        BigDecimal totalWealthTaxesPaid,
        BigDecimal totalCapitalWithdrawalTaxesPaid,
        BigDecimal totalPillar3aContributions,
        BigDecimal totalBvgContributions,
        BigDecimal globalInflationRate,
        int planningHorizonYears,
        BigDecimal unlinkedPurchasingPowerLoss,
        int failureAge,
        List<AllocationMetric> targetAllocations,
        RetirementAssumptions retirementAssumptions
) {
    public SimulationReportMetrics {
        // Null allocations become an empty list; a non-null list is copied and must not contain
        // null elements.
        targetAllocations = targetAllocations == null ? List.of() : List.copyOf(targetAllocations);
    }

    /**
     * Names and currency stay null, successful is false, every amount, count, horizon and
     * failureAge is zero, allocations are empty and assumptions take their defaults, so amount
     * fields can be read without null checks.
     */
    public SimulationReportMetrics() {
        this(null, null, null, false, BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, 0, 0,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                0, BigDecimal.ZERO, 0, List.of(), RetirementAssumptions.defaults());
    }

    public SimulationReportMetrics(
            String projectionName,
            String scenarioName,
            String baseCurrency,
            boolean successful,
            BigDecimal initialAssets,
            BigDecimal endNetWorth,
            int portfolioCount,
            int incomeSourceCount,
            int financialGoalCount,
            int personaCount,
            BigDecimal annualRetirementExpenses,
            BigDecimal requiredCapital,
            BigDecimal currentWithdrawalRate,
            BigDecimal safetyMarginYears,
            BigDecimal totalTaxesPaid,
            BigDecimal totalIncomeTaxesPaid,
            BigDecimal totalWealthTaxesPaid,
            BigDecimal totalCapitalWithdrawalTaxesPaid,
            BigDecimal totalPillar3aContributions,
            BigDecimal totalBvgContributions,
            BigDecimal globalInflationRate,
            int planningHorizonYears,
            BigDecimal unlinkedPurchasingPowerLoss,
            int failureAge,
            List<AllocationMetric> targetAllocations
    ) {
        // Delegates with RetirementAssumptions.defaults(), so call sites that have no assumptions
        // of their own get the defaults.
        this(projectionName, scenarioName, baseCurrency, successful, initialAssets, endNetWorth, portfolioCount,
                incomeSourceCount, financialGoalCount, personaCount, annualRetirementExpenses, requiredCapital,
                currentWithdrawalRate, safetyMarginYears, totalTaxesPaid, totalIncomeTaxesPaid, totalWealthTaxesPaid,
                totalCapitalWithdrawalTaxesPaid, totalPillar3aContributions, totalBvgContributions,
                globalInflationRate, planningHorizonYears, unlinkedPurchasingPowerLoss, failureAge, targetAllocations,
                RetirementAssumptions.defaults());
    }

    /**
     * One target share per asset class; a null percentage is stored as zero, so sums over
     * allocations need no null checks.
     */
    public record AllocationMetric(String assetClass, BigDecimal percentage) {
        public AllocationMetric {
            percentage = percentage == null ? BigDecimal.ZERO : percentage;
        }
    }
}
