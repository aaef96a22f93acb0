/*
 * Selects a consulting case. It optionally loads the case's details, works out which workflow step
 * should be active, and writes both into the shared cockpit State. selectCase holds that logic,
 * and Selector is a record that binds it to one state and one loader. detailLoader adapts
 * ConsultingDialogLifecycleSupport into such a loader, and SelectionBinding is a consumer whose
 * target can be bound after the consumer has been handed out.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingDialogLifecycleSupport;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingActiveStepResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ConsultingCaseSelectionSupport {

    private ConsultingCaseSelectionSupport() {
    }

    public static Selector cockpitSelector(ConsultingCockpitStateSupport.State state,
                                           Function<ConsultingCockpitCase, ConsultingCockpitCase> detailLoader) {
        return new Selector(state, detailLoader);
    }

    public static SelectionBinding selectionBinding() {
        return new SelectionBinding();
    }

    /**
     * Delegates to loadCaseDetails with the given case list accessors and refresher, and a no-op
     * final callback.
     */
    public static Function<ConsultingCockpitCase, ConsultingCockpitCase> detailLoader(
            Function<Long, ConsultingCockpitCase> detailsLoader,
            Supplier<List<ConsultingCockpitCase>> cases,
            Consumer<List<ConsultingCockpitCase>> updateCases,
            Runnable filteredCasesRefresher) {
        return consultingCase -> ConsultingDialogLifecycleSupport.loadCaseDetails(
                consultingCase,
                detailsLoader,
                cases,
                updateCases,
                filteredCasesRefresher,
                ignored -> {
                }
        );
    }

    /**
     * The previous case is read before setSelection overwrites it, so the resolver can compare the
     * old plan id (null when nothing was selected) with the new case. The loader runs only when
     * loadDetails is true and the case is non-null; a null request clears the selection.
     */
    public static SelectionResult selectCase(ConsultingCockpitStateSupport.State state,
                                             ConsultingCockpitCase requestedCase,
                                             boolean loadDetails,
                                             Function<ConsultingCockpitCase, ConsultingCockpitCase> detailLoader) {
        ConsultingCockpitCase previous = state.selectedCase();
        ConsultingCockpitCase selected = loadDetails && requestedCase != null
                ? detailLoader.apply(requestedCase)
                : requestedCase;
        ConsultingWorkflowStep step = ConsultingActiveStepResolver.resolveAfterCaseSelection(
                previous == null ? null : previous.financialPlanId(),
                selected,
                state.activeStep());
        // Case and step are stored in a single call.
        state.setSelection(selected, step);
        return new SelectionResult(selected, step);
    }

    public record SelectionResult(ConsultingCockpitCase selectedCase, ConsultingWorkflowStep activeStep) {
    }

    /**
     * Captures one state and loader, so callers pass only the case and the loadDetails flag; the
     * result of selectCase is discarded.
     */
    public record Selector(
            ConsultingCockpitStateSupport.State state,
            Function<ConsultingCockpitCase, ConsultingCockpitCase> detailLoader) {

        public void selectCase(ConsultingCockpitCase consultingCase, boolean loadDetails) {
            ConsultingCaseSelectionSupport.selectCase(state, consultingCase, loadDetails, detailLoader);
        }
    }

    /**
     * Lets a consumer be handed out before the real selector exists. Calling accept before bind
     * throws an IllegalStateException, and calling bind again replaces the target.
     */
    public static final class SelectionBinding implements Consumer<ConsultingCockpitCase> {

        private Consumer<ConsultingCockpitCase> selector;

        public void bind(Consumer<ConsultingCockpitCase> selector) {
            this.selector = selector;
        }

        @Override
        public void accept(ConsultingCockpitCase consultingCase) {
            if (selector == null) {
                throw new IllegalStateException("Consulting case selection is not initialized");
            }
            selector.accept(consultingCase);
        }
    }
}
