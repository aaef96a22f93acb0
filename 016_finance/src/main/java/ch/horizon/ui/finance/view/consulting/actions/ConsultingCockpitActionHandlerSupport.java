/*
 * Wires the consulting cockpit's action handlers from one bundle of services, state, callbacks and
 * dialog handlers. bindings only packs its thirteen arguments into a Bindings record. handlers
 * then builds the quality-check, report-dialog, data-gap-correction, target-allocation,
 * task-action and action-execution handlers from that record and returns them together. The report
 * dialog handler is built once and shared: it is returned in Handlers and also feeds the action
 * executor, so VIEW_REPORT uses that same instance. The report dialog and the action executor read
 * the selection through the State instance at call time.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.ui.finance.service.SimulationReportRenderer;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitService;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingCockpitDialogHandlerSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingDialogLifecycleSupport;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingViewCallbackSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCockpitInteractionSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCockpitStateSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingNavigationSupport;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ConsultingCockpitActionHandlerSupport {

    private ConsultingCockpitActionHandlerSupport() {
    }

    /**
     * Performs no checks and sets no defaults, so null arguments are stored as given and only
     * surface when handlers dereferences them.
     */
    public static Bindings bindings(
            ConsultingCockpitService cockpitService,
            SimulationReportRenderer reportRenderer,
            ConsultingCockpitStateSupport.State state,
            Function<ConsultingCockpitCase, ConsultingCockpitCase> caseDetailsLoader,
            Supplier<Locale> localeSupplier,
            String messagePrefix,
            Function<String, String> translation,
            BiConsumer<ConsultingCockpitCase, Boolean> caseSelector,
            ConsultingCockpitInteractionSupport.Bindings interactions,
            ConsultingCockpitDialogHandlerSupport.Handlers dialogHandlers,
            ConsultingDialogLifecycleSupport.Completion dialogCompletion,
            ConsultingNavigationSupport.Navigator navigator,
            ConsultingViewCallbackSupport.Bindings viewCallbacks) {
        return new Bindings(
                cockpitService,
                reportRenderer,
                state,
                caseDetailsLoader,
                localeSupplier,
                messagePrefix,
                translation,
                caseSelector,
                interactions,
                dialogHandlers,
                dialogCompletion,
                navigator,
                viewCallbacks);
    }

    /**
     * Creates new handler instances on each call and caches nothing, so two calls yield two
     * independent sets. Bound method references such as
     * bindings.cockpitService()::loadEmploymentIncomes evaluate their receiver here, so a null
     * service, navigator or callback bundle throws at wiring time rather than on first use.
     */
    public static Handlers handlers(Bindings bindings) {
        // The quality check receives three of the service's loaders, the scroll-to-gap target and
        // the active-step selector from the interaction bindings.
        var qualityCheckHandler = ConsultingQualityCheckSupport.handler(
                bindings.cockpitService()::loadEmploymentIncomes,
                bindings.cockpitService()::loadRecurringStreams,
                bindings.cockpitService()::loadFinancialGoals,
                bindings.interactions().scrollNavigator()::scrollToDataGapTarget,
                bindings.interactions().activeStepSelector());
        // The freshness text is built from the configured prefix and translation function and is
        // passed only to the report dialog.
        var simulationFreshnessText = ConsultingSimulationFreshnessNoticeSupport.prefixedText(
                bindings.messagePrefix(),
                bindings.translation());
        // The report dialog is given both the selected-case reader and the setSelectedCase writer
        // on State, alongside caseDetailsLoader; its other texts come from viewCallbacks rather
        // than the raw translation function.
        var reportDialogBindings = ConsultingReportDialogSupport.bindings(
                bindings.state()::selectedCase,
                bindings.caseDetailsLoader(),
                bindings.state()::setSelectedCase,
                bindings.viewCallbacks()::showReportUnavailableError,
                bindings.localeSupplier(),
                simulationFreshnessText,
                bindings.viewCallbacks()::text,
                bindings.reportRenderer()::renderHtml,
                ConsultingReportDialogSupport.dialogOpener(bindings.viewCallbacks()::text)
        );
        // Must exist before actionExecutor below, which takes this instance as its report
        // callback.
        var reportDialogHandler = ConsultingReportDialogSupport.handler(reportDialogBindings);
        // The data-gap corrector uses the persona loader in addition to the three loaders shared
        // with the quality check. It routes its corrections through seven of the cockpit's dialog
        // handlers, plus the scroll navigator and the active-step case selector.
        var dataGapCorrectionExecutor = ConsultingDataGapCorrectionSupport.executor(
                bindings.cockpitService()::loadPersonas,
                bindings.cockpitService()::loadEmploymentIncomes,
                bindings.cockpitService()::loadRecurringStreams,
                bindings.cockpitService()::loadFinancialGoals,
                ConsultingDataGapCorrectionSupport.cockpitActions(
                        bindings.interactions().scrollNavigator(),
                        bindings.interactions().activeStepCaseSelector(),
                        bindings.dialogHandlers().baselineDialogHandler(),
                        bindings.dialogHandlers().linkDialogHandler(),
                        bindings.dialogHandlers().personaDialogHandler(),
                        bindings.dialogHandlers().portfolioDialogHandler(),
                        bindings.dialogHandlers().scenarioDialogHandler(),
                        bindings.dialogHandlers().cashflowDialogHandler(),
                        bindings.dialogHandlers().realEstateDialogHandler()));
        // Links saving target allocations to completeCaseUpdate from the dialog completion.
        var targetAllocationHandler = ConsultingTargetAllocationSupport.handler(
                bindings.cockpitService()::saveTargetAllocations,
                bindings.dialogCompletion()::completeCaseUpdate);
        // Task actions share the comparison navigator and proposal dialog with the action
        // executor, but they scroll by step rather than to a data gap.
        var taskActionHandler = ConsultingTaskActionSupport.handler(
                bindings.viewCallbacks()::text,
                bindings.interactions().scrollNavigator()::scrollToStep,
                bindings.navigator()::openComparison,
                bindings.dialogHandlers().proposalDialogHandler()::openCreateProposalDialog);
        // The executor reads state.selectedCase on each execute, so selection changes made after
        // wiring are picked up; the raw caseSelector is adapted for OPEN_CASE inside
        // cockpitActions.
        var actionExecutor = ConsultingActionExecutionSupport.executor(
                bindings.state()::selectedCase,
                ConsultingActionExecutionSupport.cockpitActions(
                        bindings.caseSelector(),
                        bindings.dialogHandlers().baselineDialogHandler(),
                        bindings.dialogHandlers().proposalDialogHandler(),
                        bindings.interactions().scrollNavigator(),
                        bindings.navigator(),
                        reportDialogHandler,
                        bindings.viewCallbacks()));
        return new Handlers(
                qualityCheckHandler,
                reportDialogHandler,
                dataGapCorrectionExecutor,
                targetAllocationHandler,
                taskActionHandler,
                actionExecutor);
    }

    /**
     * Keeps the inputs unchanged; messagePrefix and translation are used only to build the
     * freshness text, while viewCallbacks supplies the other texts and the error callbacks.
     */
    public record Bindings(
            ConsultingCockpitService cockpitService,
            SimulationReportRenderer reportRenderer,
            ConsultingCockpitStateSupport.State state,
            Function<ConsultingCockpitCase, ConsultingCockpitCase> caseDetailsLoader,
            Supplier<Locale> localeSupplier,
            String messagePrefix,
            Function<String, String> translation,
            BiConsumer<ConsultingCockpitCase, Boolean> caseSelector,
            ConsultingCockpitInteractionSupport.Bindings interactions,
            ConsultingCockpitDialogHandlerSupport.Handlers dialogHandlers,
            ConsultingDialogLifecycleSupport.Completion dialogCompletion,
            ConsultingNavigationSupport.Navigator navigator,
            ConsultingViewCallbackSupport.Bindings viewCallbacks) {
    }

    /**
     * Holds the six products of handlers in the order they are built.
     */
    public record Handlers(
            ConsultingQualityCheckSupport.Handler qualityCheckHandler,
            ConsultingReportDialogSupport.Handler reportDialogHandler,
            ConsultingDataGapCorrectionSupport.Executor dataGapCorrectionExecutor,
            ConsultingTargetAllocationSupport.Handler targetAllocationHandler,
            ConsultingTaskActionSupport.Handler taskActionHandler,
            ConsultingActionExecutionSupport.Executor actionExecutor) {
    }
}
