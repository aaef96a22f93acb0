/*
 * Risk indicators of a simulation: inflation rate, purchasing-power loss, horizon, failure age,
 * recommendation counts and an exposure flag.
 */
package ch.horizon.finance.dto.consulting;

import java.math.BigDecimal;

public record RiskSummary(
        BigDecimal globalInflationRate,
        BigDecimal unlinkedPurchasingPowerLoss,
        int planningHorizonYears,
        int failureAge,
        long criticalRecommendationCount,
        long warningRecommendationCount,
        boolean inflationExposure
) {
}
