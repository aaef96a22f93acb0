/*
 * Builds the list of cockpit actions for a case and enables each one from the case's projection
 * ids, data-gap count and simulation readiness, and from whether the session is in demo mode. A
 * null case, or one without an active projection, gets a five-entry list in which only baseline
 * creation can be enabled. Any other case gets an eight-entry list. List order matters, because
 * the next-best-action resolver falls back to the first enabled entry.
 */
package ch.horizon.ui.finance.service.consulting;

import ch.horizon.core.service.security.DemoAccess;

import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ConsultingActionRegistry {

    public List<ConsultingAction> actionsFor(ConsultingCockpitCase consultingCase) {
        // Demo sessions get the write actions disabled. Simulation, comparison, report and data
        // completion do not depend on this flag.
        boolean writable = !DemoAccess.isDemo();
        boolean hasProjection = consultingCase != null && consultingCase.hasActiveProjection();
        // A comparison needs two different projections. Baseline 7 with proposal 9 enables it;
        // baseline 7 with proposal 7, or a missing id, does not.
        boolean hasComparisonPair = consultingCase != null
                && consultingCase.baselineProjectionId() != null
                && consultingCase.proposalProjectionId() != null
                && !consultingCase.baselineProjectionId().equals(consultingCase.proposalProjectionId());
        boolean hasDataGaps = consultingCase != null && consultingCase.dataGapCount() > 0;
        boolean readyForSimulation = consultingCase != null && consultingCase.readyForSimulation();

        // A null case also lands here, since every flag above is false for it.
        if (!hasProjection) {
            return List.of(
                    new ConsultingAction(ConsultingActionType.CREATE_BASELINE, "action.create-baseline",
                            VaadinIcon.PLUS_CIRCLE, writable),
                    new ConsultingAction(ConsultingActionType.CREATE_PROPOSAL, "action.create-proposal", VaadinIcon.COPY, false),
                    new ConsultingAction(ConsultingActionType.START_SIMULATION, "action.start-simulation", VaadinIcon.ROCKET, false),
                    new ConsultingAction(ConsultingActionType.COMPLETE_DATA, "action.complete-data", VaadinIcon.CLIPBOARD_CHECK, false),
                    new ConsultingAction(ConsultingActionType.VIEW_REPORT, "action.view-report", VaadinIcon.FILE_TEXT, false));
        }

        // Baseline creation is absent from this list. Onboarding and meeting are listed but always
        // disabled.
        return List.of(
                new ConsultingAction(
                        ConsultingActionType.EDIT_PROJECTION, "action.edit-projection", VaadinIcon.PENCIL, hasProjection && writable),
                new ConsultingAction(
                        ConsultingActionType.CREATE_PROPOSAL,
                        "action.create-proposal",
                        VaadinIcon.COPY,
                        hasProjection && writable),
                new ConsultingAction(
                        ConsultingActionType.START_SIMULATION,
                        "action.start-simulation",
                        VaadinIcon.ROCKET,
                        readyForSimulation),
                new ConsultingAction(
                        ConsultingActionType.OPEN_COMPARISON, "action.open-comparison", VaadinIcon.COPY_O, hasComparisonPair),
                new ConsultingAction(ConsultingActionType.VIEW_REPORT, "action.view-report", VaadinIcon.FILE_TEXT, hasProjection),
                new ConsultingAction(ConsultingActionType.COMPLETE_DATA, "action.complete-data", VaadinIcon.CLIPBOARD_CHECK, hasDataGaps),
                new ConsultingAction(ConsultingActionType.START_ONBOARDING, "action.start-onboarding", VaadinIcon.USER_CARD, false),
                new ConsultingAction(ConsultingActionType.OPEN_MEETING, "action.open-meeting", VaadinIcon.EYE, false));
    }
}
