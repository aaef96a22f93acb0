/*
 * Immutable list of consulting recommendations, with counts of its critical and warning entries.
 */
package ch.horizon.finance.dto.consulting;

import java.util.List;

public record RecommendationSet(List<ConsultingRecommendation> recommendations) {
    public RecommendationSet {
        // A null list becomes an empty one; the no-argument constructor and of() both end here.
        recommendations = recommendations == null ? List.of() : List.copyOf(recommendations);
    }

    public RecommendationSet() {
        this(List.of());
    }

    public static RecommendationSet of(List<ConsultingRecommendation> recommendations) {
        return new RecommendationSet(recommendations);
    }

    /**
     * Both counters scan severitySource(), so an INFO or null severity is counted by neither.
     */
    public long criticalCount() {
        return severitySource().stream().filter(item -> item == ConsultingRecommendation.Severity.CRITICAL).count();
    }

    public long warningCount() {
        return severitySource().stream().filter(item -> item == ConsultingRecommendation.Severity.WARNING).count();
    }

    /**
     * Builds a fresh list on each call; Stream.toList() accepts null severities.
     */
    private List<ConsultingRecommendation.Severity> severitySource() {
        return recommendations.stream().map(ConsultingRecommendation::severity).toList();
    }
}
