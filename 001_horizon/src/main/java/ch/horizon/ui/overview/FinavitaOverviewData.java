package ch.horizon.ui.overview;

import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;

import java.util.List;
import java.util.Set;

/**
 * Snapshot of only menu targets and data that were usable during loading.
 *
 * @param topics topic-to-view permission intersection
 * @param wealth wealth summary when available, otherwise an absent value
 * @param steps at most three actionable steps
 * @param unavailableAreas areas whose data could not be loaded
 */
public record FinavitaOverviewData(
        Set<FinavitaOverviewTopic> topics,
        PortfolioSummaryDTO wealth,
        List<FinavitaOverviewStep> steps,
        List<String> unavailableAreas) {

    /**
     * Copies make the snapshot immutable. Null collections, and null topics or areas, throw. Steps
     * beyond the third are dropped, so callers may pass longer lists.
     */
    public FinavitaOverviewData {
        topics = Set.copyOf(topics);
        steps = steps.stream().limit(3).toList();
        unavailableAreas = List.copyOf(unavailableAreas);
    }
}
