/*
 * Everything produced for one simulation run: the raw result, flat report metrics,
 * recommendations, the per-topic summaries and run metadata.
 */
package ch.horizon.finance.dto.consulting;

import ch.horizon.finance.dto.simulation.SimulationResult;

public record SimulationOutcome(
        SimulationResult simulationResult,
        SimulationReportMetrics reportMetrics,
        RecommendationSet recommendations,
        OutcomeSummary outcomeSummary,
        LiquiditySummary liquiditySummary,
        RiskSummary riskSummary,
        TaxSummary taxSummary,
        RetirementSummary retirementSummary,
        SimulationRunMetadata runMetadata
) {
}
