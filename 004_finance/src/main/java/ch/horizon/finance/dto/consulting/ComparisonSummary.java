/*
 * Deltas between two simulation outcomes, with a verdict flag, a headline and driver texts.
 */
package ch.horizon.finance.dto.consulting;

import java.math.BigDecimal;
import java.util.List;

public record ComparisonSummary(
        BigDecimal deltaFinalNetWorth,
        BigDecimal deltaLiquidityYears,
        BigDecimal deltaTaxSavings,
        boolean proposalImprovesOutcome,
        String headline,
        List<String> drivers
) {
    public ComparisonSummary {
        // Null drivers become an empty list.
        drivers = drivers == null ? List.of() : List.copyOf(drivers);
    }
}
