/*
 * Condenses a consulting case and an optional list of quality checks into one guidance summary.
 * The summary holds the top priority, the workflow step to send the user to, the first open task,
 * the advisor's executive summary and the most severe check. resolve first picks the first task
 * and the most severe check. priority then ranks the case through a fixed chain of tests, and
 * targetStep maps the winning priority to a step. All helpers are static, and the class keeps no
 * state.
 */
package ch.horizon.ui.finance.view.consulting.workflow;

import ch.horizon.finance.dto.consulting.AdvisorSnapshot;
import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingQualityCheck;

import java.util.Comparator;
import java.util.List;

/**
 * Verdichtet Coach, Validierung, Vergleich und Aufgaben zu einer fokussierten Führungshilfe.
 */
public final class ConsultingGuidanceSummaryResolver {

    private ConsultingGuidanceSummaryResolver() {
    }

    public static GuidanceSummary resolve(ConsultingCockpitCase consultingCase) {
        // An empty list makes topQualityCheck return null, so this overload can never produce
        // QUALITY_CHECK.
        return resolve(consultingCase, List.of());
    }

    public static GuidanceSummary resolve(ConsultingCockpitCase consultingCase,
            List<ConsultingQualityCheck> qualityChecks) {
        // Every step here tolerates a null case: priority returns BASELINE_MISSING, targetStep
        // gives BASELINE, and the task and advisor summary stay null.
        CaseTask nextTask = nextTask(consultingCase);
        AdvisorSnapshot advisorSnapshot = consultingCase != null ? consultingCase.advisorSnapshot() : null;
        String advisorSummary = advisorSnapshot != null ? advisorSnapshot.executiveSummary() : null;
        ConsultingQualityCheck qualityCheck = topQualityCheck(qualityChecks);
        // The chosen check is carried in the summary even when a higher-ranked priority wins, for
        // example BLOCKING_DATA_GAP.
        GuidancePriority priority = priority(consultingCase, qualityCheck);
        return new GuidanceSummary(priority,
                targetStep(priority, consultingCase, nextTask, qualityCheck),
                nextTask,
                advisorSummary,
                qualityCheck);
    }

    private static CaseTask nextTask(ConsultingCockpitCase consultingCase) {
        if (consultingCase == null || consultingCase.snapshot() == null
                || consultingCase.snapshot().caseTasks().isEmpty()) {
            return null;
        }
        // The first task is whatever comes first in the snapshot's list; nothing is sorted here.
        return consultingCase.snapshot().caseTasks().getFirst();
    }

    private static GuidancePriority priority(ConsultingCockpitCase consultingCase,
            ConsultingQualityCheck qualityCheck) {
        // The order of these tests is the ranking, and the first match wins. For example, an
        // active projection with no blocking gaps, no quality check, a stale simulation and a
        // comparison pair yields SIMULATION_STALE, not PROPOSAL_COMPARISON.
        if (consultingCase == null || !consultingCase.hasActiveProjection()) {
            return GuidancePriority.BASELINE_MISSING;
        }
        if (consultingCase.blockingDataGapCount() > 0) {
            return GuidancePriority.BLOCKING_DATA_GAP;
        }
        if (qualityCheck != null) {
            return GuidancePriority.QUALITY_CHECK;
        }
        if (consultingCase.simulationStale()) {
            return GuidancePriority.SIMULATION_STALE;
        }
        if (hasComparisonPair(consultingCase)) {
            return GuidancePriority.PROPOSAL_COMPARISON;
        }
        // Pending only when the case is ready for simulation but has no result yet; a result that
        // is merely stale was already caught above.
        if (consultingCase.readyForSimulation() && !consultingCase.hasSimulationResult()) {
            return GuidancePriority.SIMULATION_PENDING;
        }
        if (consultingCase.dataGapCount() > 0) {
            return GuidancePriority.DATA_GAP;
        }
        // Recomputes the task instead of reusing the one from resolve; both read the same first
        // list entry.
        if (nextTask(consultingCase) != null) {
            return GuidancePriority.OPEN_TASK;
        }
        return GuidancePriority.READY;
    }

    private static boolean hasComparisonPair(ConsultingCockpitCase consultingCase) {
        // A pair needs two non-null, different ids; a proposal id equal to the baseline id counts
        // as no comparison.
        return consultingCase.baselineProjectionId() != null
                && consultingCase.proposalProjectionId() != null
                && !consultingCase.baselineProjectionId().equals(consultingCase.proposalProjectionId());
    }

    private static ConsultingWorkflowStep targetStep(GuidancePriority priority,
            ConsultingCockpitCase consultingCase,
            CaseTask nextTask,
            ConsultingQualityCheck qualityCheck) {
        // The switch is exhaustive over the enum, so a new priority constant will not compile
        // until it is mapped here.
        return switch (priority) {
            case BASELINE_MISSING, SIMULATION_PENDING -> ConsultingWorkflowStep.BASELINE;
            case BLOCKING_DATA_GAP, DATA_GAP -> ConsultingActiveStepResolver.defaultStep(consultingCase);
            case QUALITY_CHECK -> qualityCheck != null ? qualityCheck.targetStep() : ConsultingWorkflowStep.DATA_CHECK;
            case SIMULATION_STALE, PROPOSAL_COMPARISON -> ConsultingWorkflowStep.ADVISOR;
            // OPEN_TASK is only chosen when a task exists. For client-discussion tasks the
            // resolved target is an action with a null step, so the summary's target step is null
            // then.
            case OPEN_TASK -> ConsultingTaskTargetResolver.resolve(nextTask, consultingCase).step();
            case READY -> ConsultingWorkflowStep.ADVISOR;
        };
    }

    private static ConsultingQualityCheck topQualityCheck(List<ConsultingQualityCheck> qualityChecks) {
        if (qualityChecks == null || qualityChecks.isEmpty()) {
            return null;
        }
        // Example: checks with WARNING, INFO and ERROR rank 2, 1 and 3, so the ERROR check is
        // returned.
        return qualityChecks.stream()
                .max(Comparator.comparingInt(check -> severityRank(check.severity())))
                .orElse(null);
    }

    private static int severityRank(ValidationDiagnostic.Severity severity) {
        // A missing severity ranks like INFO, so it never outranks a warning or an error.
        return switch (severity != null ? severity : ValidationDiagnostic.Severity.INFO) {
            case ERROR -> 3;
            case WARNING -> 2;
            case INFO -> 1;
        };
    }

/**
     * Hauptaussagen für den Sitzungsfluss.
     */
public record GuidanceSummary(
           GuidancePriority priority,
           ConsultingWorkflowStep targetStep,
           CaseTask nextTask,
           String advisorSummary,
           ConsultingQualityCheck qualityCheck) {

    }

    /**
     * Declaration order matches the order of the tests in priority.
     */
    public enum GuidancePriority {
        BASELINE_MISSING,
        BLOCKING_DATA_GAP,
        QUALITY_CHECK,
        SIMULATION_STALE,
        PROPOSAL_COMPARISON,
        SIMULATION_PENDING,
        DATA_GAP,
        OPEN_TASK,
        READY
    }
}
