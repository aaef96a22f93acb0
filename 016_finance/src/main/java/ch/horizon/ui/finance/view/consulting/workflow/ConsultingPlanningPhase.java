package ch.horizon.ui.finance.view.consulting.workflow;

import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import java.util.List;
import java.util.Map;

/**
 * Führt Beratung und Finanzplanung in wenige, nachvollziehbare Phasen zusammen.
 *
 * <p>Bestehende technische Schritte bleiben erreichbar und werden als interne Themen der passenden
 * Phase zugeordnet.</p>
 */
public enum ConsultingPlanningPhase {

    /**
     * Declaration order is the phase order, because previous() and next() walk it by ordinal.
     * Phases with empty topics are decided before the topic check in isComplete, where an empty
     * list would otherwise count as complete.
     */
    CASE("case", ConsultingWorkflowStep.CASE, List.of()),

    SITUATION("situation", ConsultingWorkflowStep.PERSONAS, List.of(
            ConsultingWorkflowStep.PERSONAS,
            ConsultingWorkflowStep.ASSETS,
            ConsultingWorkflowStep.REAL_ESTATE,
            ConsultingWorkflowStep.CASHFLOWS)),

    BASELINE("baseline", ConsultingWorkflowStep.BASELINE, List.of(
            ConsultingWorkflowStep.BASELINE,
            ConsultingWorkflowStep.SCENARIO,
            ConsultingWorkflowStep.TARGET_ALLOCATION)),

    CHECK("check", ConsultingWorkflowStep.DATA_CHECK, List.of(ConsultingWorkflowStep.DATA_CHECK)),

    CALCULATE("calculate", ConsultingWorkflowStep.SIMULATION, List.of()),

    COMPARE("compare", ConsultingWorkflowStep.COMPARISON, List.of()),

    RESULTS("results", ConsultingWorkflowStep.ADVISOR, List.of(
            ConsultingWorkflowStep.ADVISOR,
            ConsultingWorkflowStep.TASKS));

    private final String key;
    private final ConsultingWorkflowStep entryStep;
    private final List<ConsultingWorkflowStep> topics;

    ConsultingPlanningPhase(String key, ConsultingWorkflowStep entryStep, List<ConsultingWorkflowStep> topics) {
        this.key = key;
        this.entryStep = entryStep;
        this.topics = topics;
    }

    public String key() {
        return key;
    }

    public ConsultingWorkflowStep entryStep() {
        return entryStep;
    }

    public List<ConsultingWorkflowStep> topics() {
        return topics;
    }

    /**
     * A null case is never complete. Only SITUATION and BASELINE fall through to the topic check,
     * and they are incomplete until the snapshot has a validation result.
     */
    public boolean isComplete(ConsultingCockpitCase consultingCase) {
        if (consultingCase == null) {
            return false;
        }
        // "Case" is complete when a financial plan with a non-blank name is selected.
        if (this == CASE) {
            return consultingCase.financialPlanId() != null
                    && consultingCase.financialPlanName() != null
                    && !consultingCase.financialPlanName().isBlank();
        }
        // "Compare" is complete when a comparison is ready.
        if (this == COMPARE) {
            return consultingCase.hasReadyComparison();
        }
        // "Results" is never marked as complete.
        if (this == RESULTS) {
            return false;
        }
        // "Calculate" is complete as soon as the results phase is available.
        if (this == CALCULATE) {
            return RESULTS.isAvailable(consultingCase);
        }
        // The remaining phases need a validation result.
        if (consultingCase.snapshot() != null && consultingCase.snapshot().validationResult() != null) {
            // "Check" is complete when calculation is available, no data gaps remain and all diagnostics are INFO.
            if (this == CHECK) {
                // Requiring CALCULATE to be available means a missing projection or any blocking
                // data gap also keeps CHECK incomplete.
                return CALCULATE.isAvailable(consultingCase)
                        && consultingCase.dataGapCount() == 0
                        && consultingCase.snapshot().validationResult().diagnostics().stream()
                        .allMatch(diagnostic -> diagnostic.severity() == ValidationDiagnostic.Severity.INFO);
            }
            Map<ConsultingWorkflowStep, ConsultingWorkflowProgressResolver.StepProgress> progress = ConsultingWorkflowProgressResolver
                    .resolve(consultingCase);
            // It is defined here that this phase is "complete" if all topics associated with it are "ready".
            return topics.stream().allMatch(
                    step -> progress.get(step).status() == ConsultingWorkflowProgressResolver.StepStatus.READY);
        }
        return false;
    }

    public boolean isAvailable(ConsultingCockpitCase consultingCase) {
        if (consultingCase == null) {
            return false;
        }
        // Phases up to CHECK are open for any non-null case. Only calculating, comparing and
        // results depend on projection and data state.
        if (this != CALCULATE && this != COMPARE && this != RESULTS) {
            return true;
        }

        boolean ready = consultingCase.hasActiveProjection()
                && consultingCase.readyForSimulation()
                && consultingCase.blockingDataGapCount() == 0;
        // RESULTS additionally needs a simulation result that is not stale. A stale run therefore
        // locks RESULTS and, through it, the completeness of CALCULATE.
        return ready && (this != RESULTS
                || (consultingCase.hasSimulationResult() && !consultingCase.simulationStale()));
    }

    /**
     * Returns null at the first phase, just as next() returns null at the last.
     */
    public ConsultingPlanningPhase previous() {
        return ordinal() == 0 ? null : values()[ordinal() - 1];
    }

    public ConsultingPlanningPhase next() {
        return ordinal() == values().length - 1 ? null : values()[ordinal() + 1];
    }

    /**
     * A null step maps to CASE. The switch has no default, so a new workflow step must be assigned
     * a phase here before the code compiles.
     */
    public static ConsultingPlanningPhase forStep(ConsultingWorkflowStep step) {
        if (step == null) {
            return CASE;
        }
        return switch (step) {
            case CASE -> CASE;
            case PERSONAS, ASSETS, REAL_ESTATE, CASHFLOWS -> SITUATION;
            case BASELINE, SCENARIO, TARGET_ALLOCATION -> BASELINE;
            case DATA_CHECK -> CHECK;
            case SIMULATION -> CALCULATE;
            case COMPARISON -> COMPARE;
            case ADVISOR, TASKS -> RESULTS;
        };
    }
}
