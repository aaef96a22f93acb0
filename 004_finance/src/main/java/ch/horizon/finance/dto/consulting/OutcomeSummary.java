/*
 * Headline figures of one simulation run: names, currency, success, start and end wealth, counts
 * of inputs and a headline text.
 */
package ch.horizon.finance.dto.consulting;

import java.math.BigDecimal;

public record OutcomeSummary(
        String projectionName,
        String scenarioName,
        String baseCurrency,
        boolean successful,
        BigDecimal initialAssets,
        BigDecimal endNetWorth,
        int portfolioCount,
        int incomeSourceCount,
        int financialGoalCount,
        String headline
) {
}
