/*
 * Turns a cockpit action type into one call on a set of injected callbacks for the selected case.
 * Callers build an Actions record, either directly from nine callbacks or through cockpitActions
 * from dialog handlers and navigators, and then wrap it with a case supplier in an Executor.
 * Executor.execute reads the supplier and passes the case to the static execute. That method
 * applies its guards (no case, write gate, missing active projection) before dispatching. The
 * class holds no state of its own, and every effect goes through the callbacks.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.ui.finance.service.consulting.ConsultingActionType;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingBaselineDialogSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingCaseDialogSupport;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingViewCallbackSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCockpitInteractionSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingNavigationSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingScrollOrchestrationSupport;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ConsultingActionExecutionSupport {

    private ConsultingActionExecutionSupport() {
    }

    /**
     * Binds the supplier rather than a case, so each execute call acts on whatever case is
     * selected at that moment, not the one selected when the executor was built.
     */
    public static Executor executor(
            Supplier<ConsultingCockpitCase> selectedCase,
            Actions actions) {
        return new Executor(selectedCase, actions);
    }

    public static Actions actions(
            Consumer<ConsultingCockpitCase> openCase,
            Consumer<ConsultingCockpitCase> openCreateBaselineDialog,
            Consumer<ConsultingCockpitCase> openEditBaselineDialog,
            Consumer<ConsultingCockpitCase> openCreateProposalDialog,
            Consumer<ConsultingCockpitCase> scrollToFirstDataGap,
            Consumer<Long> openSimulation,
            Consumer<Long> openComparison,
            Runnable openReportDialog,
            Consumer<String> showError) {
        return new Actions(
                openCase,
                openCreateBaselineDialog,
                openEditBaselineDialog,
                openCreateProposalDialog,
                scrollToFirstDataGap,
                openSimulation,
                openComparison,
                openReportDialog,
                showError);
    }

    /**
     * Adapts the cockpit's handlers to the nine callbacks by method reference, and each receiver
     * expression such as baselineDialogHandler is evaluated here, so a null handler fails when
     * this method runs rather than when the action fires. openCase goes through the interaction
     * support's caseSelector wrapper instead of the raw BiConsumer.
     */
    public static Actions cockpitActions(
            BiConsumer<ConsultingCockpitCase, Boolean> caseSelector,
            ConsultingBaselineDialogSupport.Handler baselineDialogHandler,
            ConsultingCaseDialogSupport.ProposalHandler proposalDialogHandler,
            ConsultingScrollOrchestrationSupport.Navigator scrollNavigator,
            ConsultingNavigationSupport.Navigator navigator,
            ConsultingReportDialogSupport.Handler reportDialogHandler,
            ConsultingViewCallbackSupport.Bindings viewCallbacks) {
        return actions(
                ConsultingCockpitInteractionSupport.caseSelector(caseSelector),
                baselineDialogHandler::openCreateBaselineDialog,
                baselineDialogHandler::openEditBaselineDialog,
                proposalDialogHandler::openCreateProposalDialog,
                scrollNavigator::scrollToFirstDataGap,
                navigator::openSimulation,
                navigator::openComparison,
                reportDialogHandler::open,
                viewCallbacks::showError);
    }

    public static void execute(
            ConsultingActionType type,
            ConsultingCockpitCase selectedCase,
            Actions actions) {
        // With no selected case every action is a silent no-op, and no error message key is sent.
        if (selectedCase == null) {
            return;
        }
        // The write gate runs before any dispatch, so it covers each type reporting
        // requiresWriteAccess, including the three types below that need no active projection.
        if (type.requiresWriteAccess()) {
            DemoAccess.checkWriteAllowed();
        }
        // These three types return before the projection check, so they still run when
        // activeProjectionId is null.
        if (type == ConsultingActionType.OPEN_CASE) {
            actions.openCase().accept(selectedCase);
            return;
        }
        if (type == ConsultingActionType.CREATE_BASELINE) {
            actions.openCreateBaselineDialog().accept(selectedCase);
            return;
        }
        if (type == ConsultingActionType.EDIT_PROJECTION) {
            actions.openEditBaselineDialog().accept(selectedCase);
            return;
        }
        // All remaining actions need an active projection.
        if (selectedCase.activeProjectionId() == null) {
            actions.showError().accept("notification.no-active-projection");
            return;
        }
        switch (type) {
            case CREATE_PROPOSAL -> actions.openCreateProposalDialog().accept(selectedCase);
            case COMPLETE_DATA -> actions.scrollToFirstDataGap().accept(selectedCase);
            case START_SIMULATION -> {
                // A case not ready for simulation gets an error message key and then a scroll to
                // its first data gap; the simulation is opened with the active projection id only
                // when readiness holds.
                if (!selectedCase.readyForSimulation()) {
                    actions.showError().accept("notification.simulation-blocked");
                    actions.scrollToFirstDataGap().accept(selectedCase);
                    return;
                }
                actions.openSimulation().accept(selectedCase.activeProjectionId());
            }
            // Compares against the baseline projection when one exists, otherwise the active one:
            // with baseline 7 and active 12 the comparison gets 7, and with baseline null and
            // active 12 it gets 12.
            case OPEN_COMPARISON -> actions.openComparison().accept(
                    selectedCase.baselineProjectionId() != null
                            ? selectedCase.baselineProjectionId()
                            : selectedCase.activeProjectionId());
            // The report callback takes no argument, so here the selected case only matters for
            // the guards above.
            case VIEW_REPORT -> actions.openReportDialog().run();
            // These two types only send a message key and open nothing.
            case START_ONBOARDING, OPEN_MEETING -> actions.showError().accept("notification.native-flow-pending");
            // Any other type ends silently here, and the types already handled above never reach
            // this switch.
            default -> { }
        }
    }

    /**
     * Holds one callback per dispatch target; the two Long consumers receive projection ids, and
     * showError receives a message key such as notification.no-active-projection, not display
     * text.
     */
    public record Actions(
            Consumer<ConsultingCockpitCase> openCase,
            Consumer<ConsultingCockpitCase> openCreateBaselineDialog,
            Consumer<ConsultingCockpitCase> openEditBaselineDialog,
            Consumer<ConsultingCockpitCase> openCreateProposalDialog,
            Consumer<ConsultingCockpitCase> scrollToFirstDataGap,
            Consumer<Long> openSimulation,
            Consumer<Long> openComparison,
            Runnable openReportDialog,
            Consumer<String> showError) {
    }

    public static final class Executor {
        private final Supplier<ConsultingCockpitCase> selectedCase;
        private final Actions actions;

        private Executor(
                Supplier<ConsultingCockpitCase> selectedCase,
                Actions actions) {
            this.selectedCase = selectedCase;
            this.actions = actions;
        }

        /**
         * A null from the supplier is passed through, and execute then treats the call as a no-op.
         */
        public void execute(ConsultingActionType type) {
            ConsultingActionExecutionSupport.execute(type, selectedCase.get(), actions);
        }
    }
}
