/*
 * Full state of a consulting case: validation, data gaps, tasks, active outcome, comparison and
 * advisor summary.
 */
package ch.horizon.finance.dto.consulting;

import java.util.List;

public record ConsultingCaseSnapshot(
        ConsultingCase consultingCase,
        ValidationResult validationResult,
        List<DataGap> dataGaps,
        List<CaseTask> caseTasks,
        SimulationOutcome activeOutcome,
        ComparisonSummary comparisonSummary,
        AdvisorSnapshot advisorSnapshot
) {
    public ConsultingCaseSnapshot {
        // Only the two lists are normalized; the other components may stay null.
        dataGaps = dataGaps == null ? List.of() : List.copyOf(dataGaps);
        caseTasks = caseTasks == null ? List.of() : List.copyOf(caseTasks);
    }
}
