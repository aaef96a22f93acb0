/*
 * Picks one primary action for a case and lists the others as secondary. A fixed chain of case
 * conditions names a preferred action type, and the first match decides. That type is looked up in
 * the case's own action list. If it is missing or disabled, the first enabled action in list order
 * wins instead.
 */
package ch.horizon.ui.finance.service.consulting;

import java.util.List;

public final class ConsultingNextBestActionResolver {

    private static final String RERUN_SIMULATION_LABEL = "action.rerun-simulation";

    private ConsultingNextBestActionResolver() {
    }

    /**
     * A null case or null action list gives an empty list, so the primary is null and the
     * secondary list is empty.
     */
    public static ConsultingPrioritizedActions resolve(ConsultingCockpitCase consultingCase) {
        var allActions = consultingCase != null && consultingCase.actions() != null
                ? consultingCase.actions()
                : List.<ConsultingAction>of();

        ConsultingAction primary = choosePrimary(consultingCase, allActions);
        // Filtering by type, not by instance, means a relabelled rerun action removes the original
        // start-simulation entry even though the labels differ. With no primary, all actions stay.
        var secondary = allActions.stream()
                .filter(action -> primary == null || action.type() != primary.type())
                .toList();

        return new ConsultingPrioritizedActions(primary, secondary);
    }

    private static ConsultingAction choosePrimary(ConsultingCockpitCase consultingCase, List<ConsultingAction> actions) {
        // Ist der Kandidat nicht aktiviert, gilt die erste aktivierte Aktion, ersatzweise der Kandidat selbst.
        ConsultingAction candidate = candidateForState(consultingCase, actions);
        if (candidate != null && candidate.enabled()) {
            return candidate;
        }
        // Example: a demo case without a projection has only a disabled CREATE_BASELINE and no
        // enabled action, so that disabled candidate becomes primary.
        return actions.stream()
                .filter(ConsultingAction::enabled)
                .findFirst()
                .orElse(candidate);
    }

    private static ConsultingAction candidateForState(ConsultingCockpitCase consultingCase, List<ConsultingAction> actions) {
        if (consultingCase == null || !consultingCase.hasActiveProjection()) {
            return find(actions, ConsultingActionType.CREATE_BASELINE);
        }
        // Blockierende Datenlücken haben Vorrang vor allen übrigen Fällen.
        if (consultingCase.blockingDataGapCount() > 0) {
            return find(actions, ConsultingActionType.COMPLETE_DATA);
        }
        // Ein veraltetes Ergebnis führt zur erneuten Simulation.
        if (consultingCase.simulationStale() && consultingCase.readyForSimulation()) {
            return relabel(find(actions, ConsultingActionType.START_SIMULATION), RERUN_SIMULATION_LABEL);
        }
        if (consultingCase.readyForSimulation() && !consultingCase.hasSimulationResult()) {
            return find(actions, ConsultingActionType.START_SIMULATION);
        }
        // Example: with a result, baseline 7 and proposal 9 lead to the comparison. With proposal
        // 7, the next branch picks the report instead.
        if (consultingCase.hasSimulationResult() && hasComparisonPair(consultingCase)) {
            return find(actions, ConsultingActionType.OPEN_COMPARISON);
        }
        if (consultingCase.hasSimulationResult()) {
            return find(actions, ConsultingActionType.VIEW_REPORT);
        }
        // Reached only without a simulation result, so non-blocking gaps come before editing.
        if (consultingCase.dataGapCount() > 0) {
            return find(actions, ConsultingActionType.COMPLETE_DATA);
        }
        return find(actions, ConsultingActionType.EDIT_PROJECTION);
    }

    // Basis- und Vorschlagsprojektion sind gesetzt und verschieden.
    private static boolean hasComparisonPair(ConsultingCockpitCase consultingCase) {
        return consultingCase.baselineProjectionId() != null
                && consultingCase.proposalProjectionId() != null
                && !consultingCase.baselineProjectionId().equals(consultingCase.proposalProjectionId());
    }

    /**
     * Returns the first entry of the type, or null when the list lacks it; choosePrimary then
     * falls back to the first enabled action.
     */
    private static ConsultingAction find(List<ConsultingAction> actions, ConsultingActionType type) {
        return actions.stream()
                .filter(action -> action.type() == type)
                .findFirst()
                .orElse(null);
    }

    /**
     * Keeps type, icon and enabled flag; a null input stays null.
     */
    private static ConsultingAction relabel(ConsultingAction action, String labelKey) {
        return action == null
                ? null
                : new ConsultingAction(action.type(), labelKey, action.icon(), action.enabled());
    }
}
