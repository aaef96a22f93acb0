/*
 * Turns a data gap reported on a consulting case into a UI reaction. The resolver maps the gap to
 * a correction kind, and execute then either opens the matching dialog or selects a fallback
 * workflow step and scrolls to a fallback selector. The callbacks for scrolling, step selection
 * and every dialog travel together in the Actions record. The factory methods build that record
 * either from raw callbacks or from dialog handler objects, and they bind the case into the
 * step-selection callback. Executor keeps the loaders and an actions factory, so a caller only
 * passes a case and a gap. Entity lookups are delegated to ConsultingDataGapLookupSupport.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingBaselineDialogSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingCashflowDialogSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingLinkDialogSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingPersonaDialogSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingPortfolioDialogSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingRealEstateDialogSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingScenarioDialogSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingScrollOrchestrationSupport;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingDataGapCorrectionResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ConsultingDataGapCorrectionSupport {

	private ConsultingDataGapCorrectionSupport() {
	}

	/**
	 * Overload for a fixed Actions instance. The factory ignores the case it receives and always
	 * returns this same record, so its prepareStep stays bound to whatever case it was built with.
	 */
	public static Executor executor(
			Supplier<List<Persona>> availablePersonas,
			Function<Long, List<EmploymentIncome>> employmentIncomeLoader,
			Function<Long, List<RecurringStream>> recurringStreamLoader,
			Function<Long, List<FinancialGoal>> financialGoalLoader,
			Actions actions) {
		return executor(
				availablePersonas,
				employmentIncomeLoader,
				recurringStreamLoader,
				financialGoalLoader,
				ignored -> actions);
	}

	public static Executor executor(
			Supplier<List<Persona>> availablePersonas,
			Function<Long, List<EmploymentIncome>> employmentIncomeLoader,
			Function<Long, List<RecurringStream>> recurringStreamLoader,
			Function<Long, List<FinancialGoal>> financialGoalLoader,
			Function<ConsultingCockpitCase, Actions> actionsFactory) {
		return new Executor(
				availablePersonas,
				employmentIncomeLoader,
				recurringStreamLoader,
				financialGoalLoader,
				actionsFactory);
	}

	/**
	 * Returns a factory that builds a new Actions for each case through actions(...). Every
	 * callback passes through unchanged except selectStepAndCase, which is bound to that case.
	 */
	public static Function<ConsultingCockpitCase, Actions> actionsFactory(
			BiConsumer<String, ConsultingWorkflowStep> scrollToTarget,
			BiConsumer<ConsultingWorkflowStep, ConsultingCockpitCase> selectStepAndCase,
			BiConsumer<ConsultingCockpitCase, String> openCreateBaselineDialog,
			BiConsumer<ConsultingCockpitCase, String> openEditBaselineDialog,
			Consumer<ConsultingCockpitCase> openLinkPersonaDialog,
			TriConsumer<ConsultingCockpitCase, Persona, String> openPersonaDialog,
			Consumer<ConsultingCockpitCase> openLinkPortfolioDialog,
			BiConsumer<ConsultingCockpitCase, String> openScenarioCorrection,
			TriConsumer<ConsultingCockpitCase, ProjectionPortfolio, String> openPortfolioMemberDialog,
			TriConsumer<ConsultingCockpitCase, EmploymentIncome, String> openEmploymentIncomeDialog,
			TriConsumer<ConsultingCockpitCase, RecurringStream, String> openRecurringStreamDialog,
			TriConsumer<ConsultingCockpitCase, FinancialGoal, String> openFinancialGoalDialog,
			TriConsumer<ConsultingCockpitCase, ProjectionRealEstate, String> openRealEstateDialog) {
		return item -> actions(
				item,
				scrollToTarget,
				selectStepAndCase,
				openCreateBaselineDialog,
				openEditBaselineDialog,
				openLinkPersonaDialog,
				openPersonaDialog,
				openLinkPortfolioDialog,
				openScenarioCorrection,
				openPortfolioMemberDialog,
				openEmploymentIncomeDialog,
				openRecurringStreamDialog,
				openFinancialGoalDialog,
				openRealEstateDialog);
	}

	/**
	 * Adapts handler objects to callback shapes through method references. Linking a persona and
	 * linking a portfolio both go through the one link dialog handler, and scrolling uses the
	 * navigator's data-gap scroll.
	 */
	public static Function<ConsultingCockpitCase, Actions> cockpitActions(
			ConsultingScrollOrchestrationSupport.Navigator scrollNavigator,
			BiConsumer<ConsultingWorkflowStep, ConsultingCockpitCase> selectStepAndCase,
			ConsultingBaselineDialogSupport.Handler baselineDialogHandler,
			ConsultingLinkDialogSupport.Handler linkDialogHandler,
			ConsultingPersonaDialogSupport.Handler personaDialogHandler,
			ConsultingPortfolioDialogSupport.Handler portfolioDialogHandler,
			ConsultingScenarioDialogSupport.Handler scenarioDialogHandler,
			ConsultingCashflowDialogSupport.Handler cashflowDialogHandler,
			ConsultingRealEstateDialogSupport.Handler realEstateDialogHandler) {
		return actionsFactory(
				scrollNavigator::scrollToDataGapTarget,
				selectStepAndCase,
				baselineDialogHandler::openCreateBaselineDialog,
				baselineDialogHandler::openEditBaselineDialog,
				linkDialogHandler::openPersonaDialog,
				personaDialogHandler::openPersonaDialog,
				linkDialogHandler::openPortfolioDialog,
				scenarioDialogHandler::openCorrection,
				portfolioDialogHandler::openMemberDialog,
				cashflowDialogHandler::openEmploymentIncomeDialog,
				cashflowDialogHandler::openRecurringStreamDialog,
				cashflowDialogHandler::openFinancialGoalDialog,
				realEstateDialogHandler::openRealEstateDialog);
	}

	/**
	 * The only transformation here is partial application: selectStepAndCase is fixed to item,
	 * which yields the one-argument prepareStep that navigateToCorrection calls.
	 */
	public static Actions actions(
			ConsultingCockpitCase item,
			BiConsumer<String, ConsultingWorkflowStep> scrollToTarget,
			BiConsumer<ConsultingWorkflowStep, ConsultingCockpitCase> selectStepAndCase,
			BiConsumer<ConsultingCockpitCase, String> openCreateBaselineDialog,
			BiConsumer<ConsultingCockpitCase, String> openEditBaselineDialog,
			Consumer<ConsultingCockpitCase> openLinkPersonaDialog,
			TriConsumer<ConsultingCockpitCase, Persona, String> openPersonaDialog,
			Consumer<ConsultingCockpitCase> openLinkPortfolioDialog,
			BiConsumer<ConsultingCockpitCase, String> openScenarioCorrection,
			TriConsumer<ConsultingCockpitCase, ProjectionPortfolio, String> openPortfolioMemberDialog,
			TriConsumer<ConsultingCockpitCase, EmploymentIncome, String> openEmploymentIncomeDialog,
			TriConsumer<ConsultingCockpitCase, RecurringStream, String> openRecurringStreamDialog,
			TriConsumer<ConsultingCockpitCase, FinancialGoal, String> openFinancialGoalDialog,
			TriConsumer<ConsultingCockpitCase, ProjectionRealEstate, String> openRealEstateDialog) {
		return new Actions(
				scrollToTarget,
				step -> selectStepAndCase.accept(step, item),
				openCreateBaselineDialog,
				openEditBaselineDialog,
				openLinkPersonaDialog,
				openPersonaDialog,
				openLinkPortfolioDialog,
				openScenarioCorrection,
				openPortfolioMemberDialog,
				openEmploymentIncomeDialog,
				openRecurringStreamDialog,
				openFinancialGoalDialog,
				openRealEstateDialog);
	}

	/**
	 * Dispatches on the resolved correction kind, and actions must not be null. availablePersonas
	 * is read only in the persona link-or-create branch. Each loader is used only in its own
	 * dialog branch, and only when the gap has an entity id and the case has an active projection.
	 */
	public static void execute(
			ConsultingCockpitCase item,
			DataGap dataGap,
			Supplier<List<Persona>> availablePersonas,
			Function<Long, List<EmploymentIncome>> employmentIncomeLoader,
			Function<Long, List<RecurringStream>> recurringStreamLoader,
			Function<Long, List<FinancialGoal>> financialGoalLoader,
			Actions actions) {
		// Resolved before the null check, because the null branch also needs the correction's
		// fallback selector and fallback step.
		var correction = ConsultingDataGapCorrectionResolver.resolve(dataGap);
		if (item == null || dataGap == null) {
			// Without a case or a gap the code only scrolls. prepareStep is not called here,
			// unlike in navigateToCorrection.
			actions.scrollToTarget().accept(correction.fallbackSelector(), correction.fallbackStep());
			return;
		}
		switch (correction.action()) {
			case SCROLL -> navigateToCorrection(actions, correction);
			case BASELINE_DIALOG -> {
				// A null active projection id opens the create dialog, and any id opens the edit
				// dialog. Both dialogs receive the correction's focus field.
				if (item.activeProjectionId() == null) {
					actions.openCreateBaselineDialog().accept(item, correction.focusField());
				} else {
					actions.openEditBaselineDialog().accept(item, correction.focusField());
				}
			}
			case PERSONA_LINK_OR_CREATE -> {
				// Opens the link dialog when at least one available persona is not yet involved in
				// the case. Otherwise it opens the persona dialog with a null persona. For
				// example, two available personas that are both already involved lead to the
				// persona dialog.
				if (ConsultingDataGapLookupSupport.hasLinkablePersonas(item, availablePersonas.get())) {
					actions.openLinkPersonaDialog().accept(item);
				} else {
					actions.openPersonaDialog().accept(item, null, correction.focusField());
				}
			}
			case PORTFOLIO_LINK_OR_SCROLL -> {
				// A case with no portfolio members gets the link dialog; as soon as any member
				// exists, the gap is handled by navigation instead.
				if (item.portfolioMembers().isEmpty()) {
					actions.openLinkPortfolioDialog().accept(item);
				} else {
					navigateToCorrection(actions, correction);
				}
			}
			case SCENARIO_DIALOG -> actions.openScenarioCorrection().accept(item, correction.focusField());
			// In this branch and the dialog branches below, the gap's entity is looked up first.
			// If nothing is found (null id, no active projection for the loaded kinds, or no
			// match), the code falls back to navigateToCorrection rather than opening a dialog.
			case PERSONA_DIALOG -> ConsultingDataGapLookupSupport.findPersona(item, dataGap.entityId())
					.ifPresentOrElse(
							persona -> actions.openPersonaDialog().accept(item, persona, correction.focusField()),
							() -> navigateToCorrection(actions, correction));
			// The portfolio and real-estate lookups receive the whole gap, because they match the
			// gap's entity id against either the member's own id or the id of the linked entity.
			case PORTFOLIO_MEMBER_DIALOG -> ConsultingDataGapLookupSupport.findPortfolioMember(item, dataGap)
					.ifPresentOrElse(
							member -> actions.openPortfolioMemberDialog().accept(item, member, correction.focusField()),
							() -> navigateToCorrection(actions, correction));
			case EMPLOYMENT_INCOME_DIALOG -> ConsultingDataGapLookupSupport.findEmploymentIncome(item, dataGap.entityId(), employmentIncomeLoader)
					.ifPresentOrElse(
							income -> actions.openEmploymentIncomeDialog().accept(item, income, correction.focusField()),
							() -> navigateToCorrection(actions, correction));
			case RECURRING_STREAM_DIALOG -> ConsultingDataGapLookupSupport.findRecurringStream(item, dataGap.entityId(), recurringStreamLoader)
					.ifPresentOrElse(
							stream -> actions.openRecurringStreamDialog().accept(item, stream, correction.focusField()),
							() -> navigateToCorrection(actions, correction));
			case FINANCIAL_GOAL_DIALOG -> ConsultingDataGapLookupSupport.findFinancialGoal(item, dataGap.entityId(), financialGoalLoader)
					.ifPresentOrElse(
							goal -> actions.openFinancialGoalDialog().accept(item, goal, correction.focusField()),
							() -> navigateToCorrection(actions, correction));
			case REAL_ESTATE_DIALOG -> ConsultingDataGapLookupSupport.findProjectionRealEstate(item, dataGap)
					.ifPresentOrElse(
							member -> actions.openRealEstateDialog().accept(item, member, correction.focusField()),
							() -> navigateToCorrection(actions, correction));
		}
	}

	/**
	 * Prepares the fallback step for the bound case first, then scrolls to the fallback selector
	 * in that same step.
	 */
	private static void navigateToCorrection(
			Actions actions,
			ConsultingDataGapCorrectionResolver.Correction correction) {
		actions.prepareStep().accept(correction.fallbackStep());
		actions.scrollToTarget().accept(correction.fallbackSelector(), correction.fallbackStep());
	}

	/**
	 * prepareStep takes only a step because the case is already bound into it. Each dialog
	 * callback receives the case and, where present, the found entity and the focus field.
	 */
	public record Actions(
			BiConsumer<String, ConsultingWorkflowStep> scrollToTarget,
			Consumer<ConsultingWorkflowStep> prepareStep,
			BiConsumer<ConsultingCockpitCase, String> openCreateBaselineDialog,
			BiConsumer<ConsultingCockpitCase, String> openEditBaselineDialog,
			Consumer<ConsultingCockpitCase> openLinkPersonaDialog,
			TriConsumer<ConsultingCockpitCase, Persona, String> openPersonaDialog,
			Consumer<ConsultingCockpitCase> openLinkPortfolioDialog,
			BiConsumer<ConsultingCockpitCase, String> openScenarioCorrection,
			TriConsumer<ConsultingCockpitCase, ProjectionPortfolio, String> openPortfolioMemberDialog,
			TriConsumer<ConsultingCockpitCase, EmploymentIncome, String> openEmploymentIncomeDialog,
			TriConsumer<ConsultingCockpitCase, RecurringStream, String> openRecurringStreamDialog,
			TriConsumer<ConsultingCockpitCase, FinancialGoal, String> openFinancialGoalDialog,
			TriConsumer<ConsultingCockpitCase, ProjectionRealEstate, String> openRealEstateDialog) {
	}

	/**
	 * Three-argument counterpart of BiConsumer, used for dialogs that take a case, an entity and a
	 * focus field. The persona dialog may receive a null entity.
	 */
	@FunctionalInterface
	public interface TriConsumer<A, B, C> {
		void accept(A first, B second, C third);
	}

	/**
	 * Holds the loaders and the actions factory for repeated use. Every execute call asks the
	 * factory for Actions for that particular case, so a null case reaches the factory as null.
	 */
	public static final class Executor {
		private final Supplier<List<Persona>> availablePersonas;
		private final Function<Long, List<EmploymentIncome>> employmentIncomeLoader;
		private final Function<Long, List<RecurringStream>> recurringStreamLoader;
		private final Function<Long, List<FinancialGoal>> financialGoalLoader;
		private final Function<ConsultingCockpitCase, Actions> actionsFactory;

		private Executor(
				Supplier<List<Persona>> availablePersonas,
				Function<Long, List<EmploymentIncome>> employmentIncomeLoader,
				Function<Long, List<RecurringStream>> recurringStreamLoader,
				Function<Long, List<FinancialGoal>> financialGoalLoader,
				Function<ConsultingCockpitCase, Actions> actionsFactory) {
			this.availablePersonas = availablePersonas;
			this.employmentIncomeLoader = employmentIncomeLoader;
			this.recurringStreamLoader = recurringStreamLoader;
			this.financialGoalLoader = financialGoalLoader;
			this.actionsFactory = actionsFactory;
		}

		public void execute(ConsultingCockpitCase item, DataGap dataGap) {
			ConsultingDataGapCorrectionSupport.execute(
					item,
					dataGap,
					availablePersonas,
					employmentIncomeLoader,
					recurringStreamLoader,
					financialGoalLoader,
					actionsFactory.apply(item));
		}
	}
}
