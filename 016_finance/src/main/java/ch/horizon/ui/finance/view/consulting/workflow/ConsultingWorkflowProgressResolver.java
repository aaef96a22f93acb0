/*
 * Turns a consulting cockpit case and an optional list of quality checks into one progress entry
 * per workflow step. Data gaps that are not INFO are grouped by step, and quality checks are
 * grouped by their target step. For each step, resolve derives a complete flag and an available
 * flag from the case's projection state. put then combines those flags with the step's gap and
 * check counts to produce a status. The returned map is unmodifiable and has an entry for every
 * step except ADVISOR and TASKS. A null case still yields a result: CASE is available and
 * complete, and every other step is unavailable.
 */
package ch.horizon.ui.finance.view.consulting.workflow;

import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingQualityCheck;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ConsultingWorkflowProgressResolver {

    private ConsultingWorkflowProgressResolver() {
    }

    /**
     * Without quality checks, warnings come only from non-blocking data gaps.
     */
    public static Map<ConsultingWorkflowStep, StepProgress> resolve(ConsultingCockpitCase item) {
        return resolve(item, List.of());
    }

    public static Map<ConsultingWorkflowStep, StepProgress> resolve(
            ConsultingCockpitCase item,
            List<ConsultingQualityCheck> qualityChecks) {
        EnumMap<ConsultingWorkflowStep, StepProgress> progress = new EnumMap<>(ConsultingWorkflowStep.class);
        Map<ConsultingWorkflowStep, List<DataGap>> dataGapsByStep = dataGapsByStep(item);
        Map<ConsultingWorkflowStep, List<ConsultingQualityCheck>> qualityChecksByStep = qualityChecksByStep(qualityChecks);
        // CASE is passed true for both flags, so it never resolves to EMPTY. Every later step
        // needs an active projection to be available.
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.CASE, true, true);
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.BASELINE, item != null && item.hasActiveProjection(), true);
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.PERSONAS,
                item != null && item.hasActiveProjection() && !item.involvedPersonas().isEmpty(),
                item != null && item.hasActiveProjection());
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.SCENARIO,
                item != null && item.hasActiveProjection() && item.activeProjectionScenarioName() != null,
                item != null && item.hasActiveProjection());
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.ASSETS,
                item != null && item.hasActiveProjection() && item.primaryCashMemberId() != null,
                item != null && item.hasActiveProjection());
        // CASHFLOWS and REAL_ESTATE count as complete as soon as they are available.
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.CASHFLOWS, item != null && item.hasActiveProjection(), item != null && item.hasActiveProjection());
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.REAL_ESTATE, item != null && item.hasActiveProjection(), item != null && item.hasActiveProjection());
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.TARGET_ALLOCATION,
                targetAllocationReady(item),
                item != null && item.hasActiveProjection());
        // Completion here uses the case's own blockingDataGapCount, not the per-step gaps grouped
        // above.
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.DATA_CHECK,
                item != null && item.hasActiveProjection() && item.blockingDataGapCount() == 0,
                item != null && item.hasActiveProjection());
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.SIMULATION, item != null && item.readyForSimulation(), item != null && item.hasActiveProjection());
        // COMPARISON is never complete, so it resolves only to EMPTY or INCOMPLETE. It is
        // available only when the case is ready for simulation and has no blocking gaps.
        put(progress, dataGapsByStep, qualityChecksByStep,
                ConsultingWorkflowStep.COMPARISON, false,
                item != null && item.readyForSimulation() && item.blockingDataGapCount() == 0);
        // Map.copyOf makes the returned map unmodifiable for callers.
        return Map.copyOf(progress);
    }

    private static Map<ConsultingWorkflowStep, List<ConsultingQualityCheck>> qualityChecksByStep(
            List<ConsultingQualityCheck> qualityChecks) {
        // An empty map lets put fall back to an empty list for every step.
        if (qualityChecks == null || qualityChecks.isEmpty()) {
            return Map.of();
        }
        EnumMap<ConsultingWorkflowStep, List<ConsultingQualityCheck>> grouped =
                new EnumMap<>(ConsultingWorkflowStep.class);
        for (ConsultingQualityCheck check : qualityChecks) {
            // Checks for the same step are kept in list order within that step's list.
            grouped.computeIfAbsent(check.targetStep(), ignored -> new ArrayList<>()).add(check);
        }
        return Map.copyOf(grouped);
    }

    private static Map<ConsultingWorkflowStep, List<DataGap>> dataGapsByStep(ConsultingCockpitCase item) {
        // A missing case, a missing snapshot or an empty gap list all give an empty map.
        if (item == null || item.snapshot() == null || item.snapshot().dataGaps().isEmpty()) {
            return Map.of();
        }
        EnumMap<ConsultingWorkflowStep, List<DataGap>> grouped = new EnumMap<>(ConsultingWorkflowStep.class);
        // INFO gaps are dropped before grouping, so they never add to a blocking or warning count.
        ConsultingDataGapTargetResolver.groupByWorkflowStep(item.snapshot().dataGaps().stream()
                .filter(gap -> gap.severity() != ValidationDiagnostic.Severity.INFO)
                .toList())
                .forEach(group -> grouped.put(group.step(), group.dataGaps()));
        return grouped;
    }

    private static void put(
            Map<ConsultingWorkflowStep, StepProgress> progress,
            Map<ConsultingWorkflowStep, List<DataGap>> dataGapsByStep,
            Map<ConsultingWorkflowStep, List<ConsultingQualityCheck>> qualityChecksByStep,
            ConsultingWorkflowStep step,
            boolean complete,
            boolean available) {
        List<DataGap> dataGaps = dataGapsByStep.getOrDefault(step, List.of());
        // Example: a step with 3 gaps, 1 of them blocking, and 2 quality checks gets blockingCount
        // 1 and warningCount (3 - 1) + 2 = 4.
        long blockingCount = dataGaps.stream().filter(DataGap::blocking).count();
        long warningCount = (dataGaps.size() - blockingCount)
                + qualityChecksByStep.getOrDefault(step, List.of()).size();
        progress.put(step, new StepProgress(step, resolveStatus(complete, available, blockingCount, warningCount),
                blockingCount, warningCount));
    }

    private static StepStatus resolveStatus(boolean complete, boolean available, long blockingCount, long warningCount) {
        // Precedence: unavailable wins even over blocking gaps, then blocking or incomplete, then
        // warnings. Example: available, complete, 0 blocking and 4 warnings gives WARNING.
        if (!available) {
            return StepStatus.EMPTY;
        }
        if (blockingCount > 0 || !complete) {
            return StepStatus.INCOMPLETE;
        }
        if (warningCount > 0) {
            return StepStatus.WARNING;
        }
        return StepStatus.READY;
    }

    private static boolean targetAllocationReady(ConsultingCockpitCase item) {
        // Without an active projection this returns false. With one but no allocations it returns
        // true, so an empty allocation list counts as complete.
        if (item == null || !item.hasActiveProjection() || item.targetAllocations().isEmpty()) {
            return item != null && item.hasActiveProjection();
        }
        // Null percentages are skipped, and compareTo ignores scale, so 60.00 + 40 matches 100. 60
        // + null + 30 sums to 90 and fails.
        var total = item.targetAllocations().stream()
                .map(allocation -> allocation.getTargetPercentage())
                .filter(Objects::nonNull)
                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
        return total.compareTo(java.math.BigDecimal.valueOf(100)) == 0;
    }

    public enum StepStatus {
        EMPTY,
        INCOMPLETE,
        WARNING,
        READY
    }

    /**
     * Carries the status together with the blocking and warning counts computed in put.
     */
    public record StepProgress(ConsultingWorkflowStep step, StepStatus status, long blockingCount, long warningCount) {
    }
}
