/*
 * Gathers the consulting cockpit's services, text helpers and action and dialog handlers into one
 * immutable Bindings record, then turns that record into section components. A caller builds the
 * record with bindings(...), wraps it with factories(...), and asks the Factories for each section
 * it needs. Each factory method reads the shared record, binds the collaborator methods it needs
 * as references and constructs a new section on every call, so nothing is cached. Sections share
 * only the collaborators held in the record, and the locale is read from its supplier at the
 * moment a section is created.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.ui.finance.service.ConsultingDisplayMapper;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitService;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingActionExecutionSupport;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingDataGapCorrectionSupport;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingQualityCheckSupport;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingSimulationFreshnessNoticeSupport;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingTargetAllocationSupport;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingTaskActionSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingCockpitDialogHandlerSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingDialogLifecycleSupport;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitTextSupport;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingViewCallbackSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingNavigationSupport;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Creates Consulting section components with one shared type-safe dependency bag.
 */
public final class ConsultingCockpitSectionFactorySupport {

   /**
    * Holds only static entry points, so it is never instantiated.
    */
   private ConsultingCockpitSectionFactorySupport() {
   }

   /**
    * Creates the shared dependency bag used by all section factories.
    */
   public static Bindings bindings(
         ConsultingDisplayMapper displayMapper,
         Supplier<Locale> localeSupplier,
         String messagePrefix,
         Function<String, String> translation,
         ConsultingCockpitService cockpitService,
         ConsultingViewCallbackSupport.Bindings viewCallbacks,
         ConsultingQualityCheckSupport.Handler qualityCheckHandler,
         ConsultingActionExecutionSupport.Executor actionExecutor,
         Consumer<ConsultingWorkflowStep> activeStepSelector,
         ConsultingTaskActionSupport.Handler taskActionHandler,
         ConsultingDataGapCorrectionSupport.Executor dataGapCorrectionExecutor,
         ConsultingNavigationSupport.Navigator navigator,
         ConsultingTargetAllocationSupport.Handler targetAllocationHandler,
         ConsultingDialogLifecycleSupport.Completion dialogCompletion,
         ConsultingCockpitDialogHandlerSupport.Handlers dialogHandlers) {
      // Arguments are passed by position, so their order must match the record's component order.
      // Adding a collaborator means extending the parameter list, this call and the record
      // together. Nothing is checked for null here; a null collaborator fails only when a factory
      // method dereferences it, for example while binding a method reference.
      return new Bindings(
            displayMapper, localeSupplier, messagePrefix, translation, cockpitService, viewCallbacks, qualityCheckHandler,
            actionExecutor, activeStepSelector, taskActionHandler, dataGapCorrectionExecutor,
            navigator, targetAllocationHandler, dialogCompletion, dialogHandlers
      );
   }

   /**
    * Creates the domain-focused section factories for the given bindings.
    */
   public static Factories factories(Bindings bindings) {
      // Factories holds no state beyond the record, so repeated calls with the same bindings give
      // equivalent factories.
      return new Factories(bindings);
   }

   /**
    * Immutable carrier for every collaborator a section may need, and each factory method picks
    * its own subset. messagePrefix and translation are used only for the simulation freshness
    * notices.
    */
   public record Bindings(
         ConsultingDisplayMapper displayMapper,
         Supplier<Locale> localeSupplier,
         String messagePrefix,
         Function<String, String> translation,
         ConsultingCockpitService cockpitService,
         ConsultingViewCallbackSupport.Bindings viewCallbacks,
         ConsultingQualityCheckSupport.Handler qualityCheckHandler,
         ConsultingActionExecutionSupport.Executor actionExecutor,
         Consumer<ConsultingWorkflowStep> activeStepSelector,
         ConsultingTaskActionSupport.Handler taskActionHandler,
         ConsultingDataGapCorrectionSupport.Executor dataGapCorrectionExecutor,
         ConsultingNavigationSupport.Navigator navigator,
         ConsultingTargetAllocationSupport.Handler targetAllocationHandler,
         ConsultingDialogLifecycleSupport.Completion dialogCompletion,
         ConsultingCockpitDialogHandlerSupport.Handlers dialogHandlers) {
   }

   /**
    * A section created earlier keeps the collaborators and the locale value that were captured
    * when it was made.
    */
   public record Factories(Bindings bindings) {

      public ConsultingCockpitFlowSections flowSections() {
         // A fresh freshness bundle is built for each section, so flow and data sections do not
         // share one instance.
         ConsultingSimulationFreshnessNoticeSupport.Bindings simulationFreshness = simulationFreshnessBindings();
         // Bound method references such as bindings.viewCallbacks()::text evaluate their receiver
         // here. viewCallbacks, qualityCheckHandler, taskActionHandler, actionExecutor and the
         // case dialog handler must therefore be non-null when this runs, or a
         // NullPointerException is thrown. The locale is taken once from the supplier and passed
         // on as a plain value.
         return new ConsultingCockpitFlowSections(ConsultingCockpitFlowSections.bindings(
               bindings.displayMapper(), bindings.localeSupplier().get(), bindings.viewCallbacks()::text,
               bindings.viewCallbacks()::pluralText, bindings.viewCallbacks()::resolvedMessage,
               ConsultingCockpitTextSupport::formatProbability, bindings.viewCallbacks()::projectionTypeText,
               bindings.viewCallbacks()::currencyLabel, bindings.viewCallbacks()::workflowStepLabel,
               bindings.qualityCheckHandler()::resolve, simulationFreshness::statusLabel, simulationFreshness::statusDetail,
               simulationFreshness.noticeFactory(), bindings.taskActionHandler()::actionLabel, bindings.actionExecutor()::execute,
               bindings.activeStepSelector(), bindings.taskActionHandler()::executeForCase,
               bindings.dialogHandlers().caseDialogHandler()::openEditCaseDialog,
               bindings.dialogHandlers().caseDialogHandler()::openDeleteCaseDialog));
      }

      public ConsultingCockpitDataSections dataSections() {
         ConsultingSimulationFreshnessNoticeSupport.Bindings simulationFreshness = simulationFreshnessBindings();
         // Unlike flowSections, no locale value is passed. The quality check handler supplies both
         // resolve and executeAction, proposals open through the proposal dialog handler, and
         // comparisons open through the navigator.
         return new ConsultingCockpitDataSections(ConsultingCockpitDataSections.bindings(
               bindings.displayMapper(), bindings.viewCallbacks()::text, bindings.viewCallbacks()::groupCountText,
               bindings.viewCallbacks()::resolvedMessage, ConsultingCockpitTextSupport::formatProbability,
               bindings.viewCallbacks()::workflowStepLabel, bindings.qualityCheckHandler()::resolve,
               simulationFreshness.noticeFactory(), bindings.dataGapCorrectionExecutor()::execute,
               bindings.qualityCheckHandler()::executeAction, bindings.taskActionHandler()::executeForCase,
               bindings.dialogHandlers().proposalDialogHandler()::openCreateProposalDialog,
               bindings.navigator()::openComparison));
      }

      public ConsultingCockpitDetailSections detailSections() {
         // Persona, portfolio and real estate each get a link opener from linkDialogHandler plus
         // openers from their own handler. The two persona openers share the name
         // openPersonaDialog, so only argument order tells them apart. Money and percent
         // formatting come from the static text helpers, and target allocation is saved through
         // its handler's save method.
         return new ConsultingCockpitDetailSections(ConsultingCockpitDetailSections.bindings(
               bindings.viewCallbacks()::text, bindings.viewCallbacks()::prefixedText,
               ConsultingCockpitTextSupport::formatMoney, ConsultingCockpitTextSupport::formatPercent,
               bindings.localeSupplier().get(), bindings.viewCallbacks()::showErrorMessage,
               bindings.dialogHandlers().linkDialogHandler()::openPersonaDialog,
               bindings.dialogHandlers().personaDialogHandler()::openPersonaDialog,
               bindings.dialogHandlers().personaDialogHandler()::openRemovePersonaDialog,
               bindings.dialogHandlers().linkDialogHandler()::openPortfolioDialog,
               bindings.dialogHandlers().portfolioDialogHandler()::setPrimaryCashMember,
               bindings.dialogHandlers().portfolioDialogHandler()::openMemberDialog,
               bindings.dialogHandlers().portfolioDialogHandler()::openRemoveDialog,
               bindings.dialogHandlers().linkDialogHandler()::openRealEstateDialog,
               bindings.dialogHandlers().realEstateDialogHandler()::openRealEstateDialog,
               bindings.dialogHandlers().realEstateDialogHandler()::openRemoveDialog,
               bindings.targetAllocationHandler()::save));
      }

      public ConsultingCockpitScenarioSection scenarioSection() {
         // The cockpit service supplies the projection loader, the scenario and asset parameter
         // loaders and updateProjectionScenario. The section also receives the scenario dialog
         // opener, the completion callback that refreshes and reselects a saved case, and the
         // success message callback.
         return new ConsultingCockpitScenarioSection(ConsultingCockpitScenarioSection.bindings(
               bindings.viewCallbacks()::text, bindings.viewCallbacks()::prefixedText,
               ConsultingCockpitTextSupport::formatPercent, bindings.cockpitService()::loadProjectionForEditing,
               bindings.cockpitService()::loadScenarios, bindings.cockpitService()::loadScenarioAssetParameters,
               bindings.cockpitService()::updateProjectionScenario,
               bindings.dialogHandlers().scenarioDialogHandler()::openScenarioDialog,
               bindings.dialogCompletion()::refreshAndSelectSavedCase,
               bindings.viewCallbacks()::showSuccessMessage));
      }

      public ConsultingCockpitCashflowSection cashflowSection() {
         // The cockpit service supplies the employment income, recurring stream and financial goal
         // loaders. Each of these three kinds gets an open and a delete dialog opener from the
         // cashflow dialog handler, six openers in all.
         return new ConsultingCockpitCashflowSection(ConsultingCockpitCashflowSection.bindings(
               bindings.viewCallbacks()::text, bindings.viewCallbacks()::prefixedText,
               ConsultingCockpitTextSupport::formatMoney, bindings.localeSupplier().get(),
               bindings.cockpitService()::loadEmploymentIncomes, bindings.cockpitService()::loadRecurringStreams,
               bindings.cockpitService()::loadFinancialGoals,
               bindings.dialogHandlers().cashflowDialogHandler()::openEmploymentIncomeDialog,
               bindings.dialogHandlers().cashflowDialogHandler()::openDeleteEmploymentIncomeDialog,
               bindings.dialogHandlers().cashflowDialogHandler()::openRecurringStreamDialog,
               bindings.dialogHandlers().cashflowDialogHandler()::openDeleteRecurringStreamDialog,
               bindings.dialogHandlers().cashflowDialogHandler()::openFinancialGoalDialog,
               bindings.dialogHandlers().cashflowDialogHandler()::openDeleteFinancialGoalDialog));
      }

      private ConsultingSimulationFreshnessNoticeSupport.Bindings simulationFreshnessBindings() {
         // Captures the current locale, the message prefix and translation used for notice texts,
         // the view text resolver and the action executor. Notice actions therefore run through
         // the same executor as the flow sections' own actions.
         return ConsultingSimulationFreshnessNoticeSupport.bindings(
               bindings.localeSupplier().get(), bindings.messagePrefix(), bindings.translation(),
               bindings.viewCallbacks()::text, bindings.actionExecutor()::execute);
      }
   }
}
