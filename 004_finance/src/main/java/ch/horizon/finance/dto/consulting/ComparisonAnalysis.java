/*
 * Pairs a raw comparison result with its summarized interpretation.
 */
package ch.horizon.finance.dto.consulting;

import ch.horizon.finance.dto.simulation.ComparisonResult;

public record ComparisonAnalysis(ComparisonResult comparisonResult, ComparisonSummary comparisonSummary) {
}
