/*
 * Builds callbacks that change the active workflow step, the selected case, or both in the shared
 * cockpit State. Every path ends in caseSelector.accept(case, false), so none of these paths asks
 * for case details to be loaded. Step changes are normalized and stored before the case selector
 * runs, so the selector sees the new step. bindings() bundles the two step selectors with a scroll
 * navigator that stores steps directly and re-renders through the same case selector.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingActiveStepResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class ConsultingCockpitInteractionSupport {

    private ConsultingCockpitInteractionSupport() {
    }

    public static Consumer<ConsultingWorkflowStep> activeStepSelector(ConsultingCockpitStateSupport.State state,
                                                                      BiConsumer<ConsultingCockpitCase, Boolean> caseSelector) {
        return step -> selectActiveStep(step, state, caseSelector);
    }

    public static BiConsumer<ConsultingWorkflowStep, ConsultingCockpitCase> activeStepCaseSelector(
            ConsultingCockpitStateSupport.State state,
            BiConsumer<ConsultingCockpitCase, Boolean> caseSelector) {
        return (step, consultingCase) -> selectActiveStepAndCase(step, consultingCase, state, caseSelector);
    }

    public static Consumer<ConsultingCockpitCase> caseSelector(BiConsumer<ConsultingCockpitCase, Boolean> caseSelector) {
        return consultingCase -> selectCase(consultingCase, caseSelector);
    }

    public static Runnable selectedCaseRerender(ConsultingCockpitStateSupport.State state,
                                                BiConsumer<ConsultingCockpitCase, Boolean> caseSelector) {
        return () -> rerenderSelectedCase(state, caseSelector);
    }

    /**
     * The navigator receives state::setActiveStep, which stores the step without normalizing it,
     * plus a re-render that selects the current case again.
     */
    public static Bindings bindings(ConsultingCockpitStateSupport.State state,
                                    BiConsumer<ConsultingCockpitCase, Boolean> caseSelector,
                                    ConsultingScrollOrchestrationSupport.JsExecutor jsExecutor) {
        return new Bindings(
                activeStepSelector(state, caseSelector),
                activeStepCaseSelector(state, caseSelector),
                ConsultingScrollOrchestrationSupport.navigator(
                        state::setActiveStep,
                        selectedCaseRerender(state, caseSelector),
                        jsExecutor));
    }

    public static void selectCase(ConsultingCockpitCase consultingCase,
                                  BiConsumer<ConsultingCockpitCase, Boolean> caseSelector) {
        caseSelector.accept(consultingCase, false);
    }

    /**
     * The step is stored first because the case selector reads state.activeStep() when resolving
     * the step after selection. Selecting the already selected case again then applies the
     * normalized step.
     */
    public static void selectActiveStep(ConsultingWorkflowStep step,
                                        ConsultingCockpitStateSupport.State state,
                                        BiConsumer<ConsultingCockpitCase, Boolean> caseSelector) {
        state.setActiveStep(ConsultingActiveStepResolver.normalize(step));
        caseSelector.accept(state.selectedCase(), false);
    }

    /**
     * Same order as selectActiveStep, but the resolver compares the previously selected case in
     * state with the given case, which may differ.
     */
    public static void selectActiveStepAndCase(ConsultingWorkflowStep step,
                                               ConsultingCockpitCase consultingCase,
                                               ConsultingCockpitStateSupport.State state,
                                               BiConsumer<ConsultingCockpitCase, Boolean> caseSelector) {
        state.setActiveStep(ConsultingActiveStepResolver.normalize(step));
        caseSelector.accept(consultingCase, false);
    }

    /**
     * Selects the current case again without loading its details, which re-runs step resolution
     * for the unchanged selection.
     */
    public static void rerenderSelectedCase(ConsultingCockpitStateSupport.State state,
                                            BiConsumer<ConsultingCockpitCase, Boolean> caseSelector) {
        caseSelector.accept(state.selectedCase(), false);
    }

    public record Bindings(Consumer<ConsultingWorkflowStep> activeStepSelector,
                           BiConsumer<ConsultingWorkflowStep, ConsultingCockpitCase> activeStepCaseSelector,
                           ConsultingScrollOrchestrationSupport.Navigator scrollNavigator) {
    }
}
