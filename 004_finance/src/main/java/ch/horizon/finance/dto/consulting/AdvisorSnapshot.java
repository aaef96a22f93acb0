/*
 * Advisor-facing text summary: risks, recommendations, a comparison headline and next steps.
 */
package ch.horizon.finance.dto.consulting;

import java.util.List;

public record AdvisorSnapshot(String executiveSummary, List<String> topRisks, List<String> topRecommendations,
                              String comparisonHeadline, List<String> nextSteps) {
    public AdvisorSnapshot {
        // A null list becomes an empty one, so readers need no null checks; a non-null list is
        // copied and must hold no nulls.
        topRisks = topRisks == null ? List.of() : List.copyOf(topRisks);
        topRecommendations = topRecommendations == null ? List.of() : List.copyOf(topRecommendations);
        nextSteps = nextSteps == null ? List.of() : List.copyOf(nextSteps);
    }
}
