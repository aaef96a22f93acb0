/*
 * Serves the "consulting" route: a paged queue of consulting cases and, once a case is chosen, a
 * phase workbench with planning sections, an inline case editor and dialogs for editing
 * projections. The constructor wires many support helpers around one shared state object.
 * Selection, phase, step and details-open flags live in that state as signals, and an effect
 * mirrors them into the browser URL. beforeEnter restores the same selection from query
 * parameters. Dialog saves pass through preservePlanningStep, so the user stays on the step they
 * were working on.
 */
package ch.horizon.ui.finance.view.consulting;

import ch.horizon.finance.service.cashflow.PlanningCashflowEditorService;
import ch.horizon.finance.service.consulting.ConsultingEngineFacade;
import ch.horizon.finance.service.projection.ProjectionPlanningManagementService;
import ch.horizon.finance.service.projection.ProjectionPortfolioEditorService;
import ch.horizon.finance.service.projection.ProjectionRealEstateReplacementService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.FlowWorkbenchLayoutConfiguration;
import ch.horizon.ui.base.workbench.WorkbenchDirectoryLayout;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.finance.dialog.projection.ConsultingPlanningManagementDialog;
import ch.horizon.ui.finance.dialog.projection.PlanningCashflowEditorDialog;
import ch.horizon.ui.finance.dialog.projection.ProjectionPortfolioEditorDialog;
import ch.horizon.ui.finance.dialog.projection.ProjectionRealEstateReplacementDialog;
import ch.horizon.ui.finance.service.ConsultingDisplayMapper;
import ch.horizon.ui.finance.service.SimulationReportRenderer;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitService;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingCockpitActionHandlerSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingCockpitDialogHandlerSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingDialogChromeSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingDialogLifecycleSupport;
import ch.horizon.ui.finance.view.consulting.sections.ConsultingCockpitSectionFactorySupport;
import ch.horizon.ui.finance.view.consulting.sections.PlanningAnnualCashflowChart;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingViewCallbackSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCaseEditor;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCaseQueueSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCaseSelectionSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCockpitInteractionSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCockpitLayoutSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingCockpitStateSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingNavigationSupport;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingPhaseWorkbench;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingPlanningSelector;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingReturnContext;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingPlanningPhase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingSectionAnchorSupport;
import ch.horizon.ui.finance.view.projection.SimulationCockpitView;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ScrollIntoViewOption;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;

import jakarta.annotation.security.RolesAllowed;

import java.util.Locale;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "consulting", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
		icon = VaadinIcon.BRIEFCASE,
		titleKey = "finance.layout.menu.consulting-cockpit",
		order = 35,
		featureKey = "FINANCE_COCKPIT",
		parentTitleKey = "finance.layout.menu.planning")
public class ConsultingCockpitView extends BaseView implements FlowWorkbenchLayoutConfiguration {

	/**
	 * Prepended to every translation key in the callbacks below, and also returned by
	 * getI18nPrefix.
	 */
	private static final String I18N_PREFIX = "consulting.cockpit.view.";
	/**
	 * Shared selection state (cases, selected case, phase, step, overview and details-open
	 * signals) passed to nearly every helper; the URL effect and all private methods read and
	 * write it.
	 */
	private final ConsultingCockpitStateSupport.State state = ConsultingCockpitStateSupport.state();
	private final ConsultingCockpitLayoutSupport.WorkbenchComponents workbench = ConsultingCockpitLayoutSupport.workbenchComponents();
	private final ConsultingViewCallbackSupport.Bindings viewCallbacks;
	private final ConsultingCockpitService cockpitService;
	private final ConsultingCaseSelectionSupport.Selector caseSelector;
	private final ConsultingCaseEditor caseEditor;
	/**
	 * Assigned only by workbench.configure near the end of the constructor; translateView does
	 * nothing while it is still null.
	 */
	private WorkbenchDirectoryLayout listLayout;
	private ConsultingCaseQueueSupport.Controller caseQueueController;
	/**
	 * Locale the labels were last rendered in; translateView compares it with getLocale() so
	 * labels are rebuilt only when the locale actually changes.
	 */
	private Locale renderedLocale;
	/**
	 * Last location written by the URL effect, so replaceState runs only when the computed
	 * location differs from it.
	 */
	private String renderedLocation;

	/**
	 * Construction order matters: later helpers take earlier locals as arguments. Lambdas that
	 * call selectCase are registered before caseSelector is assigned, so they must not run before
	 * that assignment.
	 */
	public ConsultingCockpitView(NavigationService navigationService,
			ConsultingCockpitService cockpitService,
			SimulationReportRenderer reportRenderer,
			ProjectionPortfolioEditorService portfolioEditorService,
			PlanningCashflowEditorService cashflowEditorService,
			ProjectionPlanningManagementService planningManagementService,
			ProjectionRealEstateReplacementService realEstateReplacementService,
			ConsultingEngineFacade engine,
			@Qualifier("applicationTaskExecutor") AsyncTaskExecutor executor) {
		super(navigationService);
		this.cockpitService = cockpitService;
		var displayMapper = new ConsultingDisplayMapper();
		var navigator = ConsultingNavigationSupport.navigator(navigationService, state);
		// Four lookups: a plain key under the view prefix, a key under a caller-given prefix, a
		// key with one count argument, and a key with total and blocked arguments.
		this.viewCallbacks = ConsultingViewCallbackSupport.bindings(
				key -> i18n(key).get(),
				(prefix, key) -> i18n(key).prefix(prefix).get(),
				(key, count) -> getTranslation(I18N_PREFIX + key, count),
				(key, total, blocked) -> getTranslation(I18N_PREFIX + key, total, blocked));
		// Created unbound; it is bound to caseQueueController::refreshPages once the controller
		// exists, and every later "refresh the list" call goes through it.
		var refreshCases = ConsultingCaseQueueSupport.refreshBinding();
		// Bound further down to select a case and open its details, so dialog completion can drive
		// selection without knowing about the view.
		var selectionBinding = ConsultingCaseSelectionSupport.selectionBinding();
		var dialogChrome = ConsultingDialogChromeSupport.chrome(viewCallbacks::text);
		var dialogCompletion = ConsultingDialogLifecycleSupport.completion(
				refreshCases,
				state::cases,
				selectionBinding,
				viewCallbacks::showSuccess,
				viewCallbacks::showNoActiveProjectionError);
		var interactions = ConsultingCockpitInteractionSupport.bindings(
				state,
				this::selectCase,
				(script, parameters) -> getElement().executeJs(script, parameters));
		var dialogHandlerBindings = ConsultingCockpitDialogHandlerSupport.bindings(
				cockpitService,
				dialogChrome,
				viewCallbacks,
				dialogCompletion,
				workbench::clearFilters,
				refreshCases,
				interactions);
		var dialogHandlers = ConsultingCockpitDialogHandlerSupport.handlers(dialogHandlerBindings);
		// Portfolio quick edits complete inside preservePlanningStep, so after the case is
		// reloaded the user is returned to the same step or phase overview.
		dialogHandlers.portfolioDialogHandler().useCaseUpdateCompletion((updated, key) -> preservePlanningStep(
				() -> dialogCompletion.completeCaseUpdate(updated, key)));
		// The full portfolio editor reloads the case with the projection id returned by the save,
		// then completes the update with the assets notification key.
		dialogHandlers.portfolioDialogHandler().useFullEditor((item, portfolio, field) ->
				new ProjectionPortfolioEditorDialog(item.activeProjectionId(), portfolio.getId(), field,
						portfolioEditorService, updated -> preservePlanningStep(() ->
								dialogCompletion.completeCaseUpdate(
										cockpitService.loadCaseDetails(item.financialPlanId(), updated.getId()),
										"assets.notification.updated"))).open());
		// Same pattern for cashflows: reload the case for the saved projection, then notify with
		// the cashflow key.
		dialogHandlers.cashflowDialogHandler().useFullEditor((item, source, field) ->
				PlanningCashflowEditorDialog.open(item.activeProjectionId(), source, field, cashflowEditorService,
						updated -> preservePlanningStep(() -> dialogCompletion.completeCaseUpdate(
								cockpitService.loadCaseDetails(item.financialPlanId(), updated.getId()),
								"cashflows.notification.saved"))));
		// Keys starting with "#" are resolved without the view prefix
		this.caseEditor = new ConsultingCaseEditor(
				key -> key.startsWith("#") ? i18n(key.substring(1)).prefix("").get() : viewCallbacks.text(key),
				cockpitService,
				state::selectedCase,
				saved -> preservePlanningStep(() -> {
					// A save made while details are closed counts as creating a new case, and in
					// that case the list filters are cleared.
					var creating = !state.detailsOpenSignal().peek();
					if (creating) {
						workbench.clearFilters();
					}
					// The selection is captured before the refresh. For an existing case with an
					// active projection, details are reloaded for that projection so the planning
					// does not change; otherwise the saved object is used. Example: editing plan 7
					// while projection 12 is active reloads (7, 12).
					var current = state.selectedCase();
					refreshCases.run();
					var selected = !creating && current != null && current.activeProjectionId() != null
							? cockpitService.loadCaseDetails(saved.financialPlanId(), current.activeProjectionId())
							: saved;
					// Selecting without opening details avoids the scroll, then details are shown
					// explicitly.
					selectCase(selected, false);
					state.showDetails();
				}),
				this::returnFromCaseEditor,
				deleted -> {
					// Clearing the selection also returns to the list (selectCase with null calls
					// showCaseList) before the queue is refreshed.
					selectCase(null, false);
					refreshCases.run();
				});
		// A null item means the editor is opened for a new case, so the list is shown and the
		// selection cleared first.
		dialogHandlers.caseDialogHandler().bindInlineEditor(item -> {
			if (item == null) {
				showCaseList();
				state.setSelectedCase(null);
			}
			caseEditor.open(item);
		});
		// The queue controller reads cases and the selected case from state, and its create action
		// opens the create-case dialog.
		this.caseQueueController = workbench.queueController(
				state::cases,
				this::getLocale,
				viewCallbacks::emptyProjectionLabel,
				viewCallbacks::text,
				displayMapper::formatCaseStatus,
				this::selectCase,
				state.selectedCaseSignal(),
				state::selectedCase,
				dialogHandlers.caseDialogHandler()::openCreateCaseDialog);
		// Pages are fetched through loadCases and countCases; refreshCases is bound here so later
		// refreshes reload those pages.
		caseQueueController.bindPages(cockpitService::loadCases, cockpitService::countCases);
		refreshCases.bind(caseQueueController::refreshPages);
		// The active projection is kept only when the requested id is the selected case's plan.
		// Example: with plan 7 on projection 12 selected, loading 7 uses 12 and loading 9 uses
		// null, which is passed on to loadCaseDetails.
		var caseDetailsLoader = ConsultingCaseSelectionSupport.detailLoader(
				id -> {
					var selected = state.selectedCase();
					Long activeProjection = selected == null || !java.util.Objects.equals(id, selected.financialPlanId())
							? null
							: selected.activeProjectionId();
					return cockpitService.loadCaseDetails(id, activeProjection);
				},
				state::cases,
				state::setCases,
				caseQueueController::refreshItems);
		var actionHandlerBindings = ConsultingCockpitActionHandlerSupport.bindings(
				cockpitService,
				reportRenderer,
				state,
				caseDetailsLoader,
				this::getLocale,
				I18N_PREFIX,
				this::getTranslation,
				this::selectCase,
				interactions,
				dialogHandlers,
				dialogCompletion,
				navigator,
				viewCallbacks);
		var actionHandlers = ConsultingCockpitActionHandlerSupport.handlers(actionHandlerBindings);
		var sectionFactoryBindings = ConsultingCockpitSectionFactorySupport.bindings(
				displayMapper,
				this::getLocale,
				I18N_PREFIX,
				this::getTranslation,
				cockpitService,
				viewCallbacks,
				actionHandlers.qualityCheckHandler(),
				actionHandlers.actionExecutor(),
				interactions.activeStepSelector(),
				actionHandlers.taskActionHandler(),
				actionHandlers.dataGapCorrectionExecutor(),
				navigator,
				actionHandlers.targetAllocationHandler(),
				dialogCompletion,
				dialogHandlers);
		var sectionFactories = ConsultingCockpitSectionFactorySupport.factories(sectionFactoryBindings);
		// Assigned only after caseDetailsLoader exists, because the selector loads details through
		// it.
		this.caseSelector = ConsultingCaseSelectionSupport.cockpitSelector(state, caseDetailsLoader);

		// Each factory is handed over as a supplier, so sections are obtained only when a step is
		// rendered; planning loading, real-estate replacement and the annual cashflow chart are
		// attached here.
		var detailFactories = ConsultingSectionAnchorSupport.activeStepSectionFactories(
				() -> sectionFactories.flowSections()
						.withPlanningLoader(cockpitService::loadProjectionForEditing),
				() -> sectionFactories.detailSections().withRealEstateReplacer((item, real) ->
						new ProjectionRealEstateReplacementDialog(item.activeProjectionId(), real,
								realEstateReplacementService, updated -> preservePlanningStep(() ->
										dialogCompletion.completeCaseUpdate(
												cockpitService.loadCaseDetails(item.financialPlanId(), updated.getId()),
												"real-estates.notification.updated"))).open()),
				sectionFactories::scenarioSection,
				() -> sectionFactories.cashflowSection().withAnnualOverview(item ->
						new PlanningAnnualCashflowChart(item, engine, executor, viewCallbacks::text)),
				sectionFactories::dataSections);
		// Step content is resolved through the anchor support; the proposal section compares
		// variants via comparePlanning, and actions run through the shared action executor.
		var phaseWorkbench = new ConsultingPhaseWorkbench(
				state,
				(step, item) -> ConsultingSectionAnchorSupport.activeStepSection(step, item, detailFactories),
				item -> sectionFactories.dataSections().proposalVariantSection(item, this::comparePlanning),
				actionHandlers.actionExecutor()::execute);
		var planningSelector = new ConsultingPlanningSelector(state, this::selectPlanning);
		// Does nothing without a selected case that has an active projection. The management
		// dialog can open the create-proposal dialog, reload the case after an update, or hand off
		// to completePlanningDeletion.
		var managePlanning = new Button(viewCallbacks.text("planning.manage.title"), VaadinIcon.COG.create(), event -> {
			var item = state.selectedCase();
			if (item == null || !item.hasActiveProjection()) {
				return;
			}
			new ConsultingPlanningManagementDialog(portfolioEditorService.loadPlanning(item.activeProjectionId()),
					planningManagementService,
					() -> dialogHandlers.proposalDialogHandler().openCreateProposalDialog(item),
					() -> preservePlanningStep(() -> dialogCompletion.completeCaseUpdate(
							cockpitService.loadCaseDetails(item.financialPlanId(), item.activeProjectionId()),
							"planning.manage.updated")),
					() -> completePlanningDeletion(item.financialPlanId(), refreshCases))
					.open();
		});
		managePlanning.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		// The enabled state follows the same condition as the click guard, through the
		// selected-case signal.
		managePlanning.bindEnabled(state.selectedCaseSignal()
				.map(item -> item != null && item.hasActiveProjection()));
		var planningControls = new VerticalLayout(planningSelector, managePlanning);
		planningControls.setPadding(false);
		planningControls.setSpacing(false);
		phaseWorkbench.setPlanningSelector(planningControls);
		workbench.summaryContent().add(phaseWorkbench);
		// Keeps the browser URL in sync with the open case, phase and planning
		Signal.effect(this, () -> {
			// Each signal is read with get() so the effect reruns whenever any of them changes. A
			// closed view or no case gives "consulting"; otherwise the return context builds a
			// location from the plan, phase and projection.
			var item = state.selectedCaseSignal().get();
			var phase = state.activePhaseSignal().get();
			var open = state.detailsOpenSignal().get();
			var location = !open || item == null
					? "consulting"
					: new ConsultingReturnContext(item.financialPlanId(), phase, item.activeProjectionId())
							.location();
			// Skips the history call when the location is unchanged, for example when only an
			// unrelated signal fired.
			if (!Objects.equals(renderedLocation, location)) {
				getUI().ifPresent(ui -> ui.getPage().getHistory().replaceState(null, location));
				renderedLocation = location;
			}
		});
		// Selection coming from dialog completion never scrolls, and it opens details only for a
		// non-null case.
		selectionBinding.bind(item -> {
			selectCase(item, false);
			if (item != null) {
				state.showDetails();
			}
		});
		// The back action first asks the editor whether leaving is allowed, then shows the list
		// and scrolls the view to its top.
		this.listLayout = workbench.configure(this, caseQueueController, viewCallbacks,
				state.detailsOpenSignal(),
				() -> caseEditor.requestLeave(() -> {
					showCaseList();
					scrollIntoView(ScrollIntoViewOption.Behavior.AUTO,
							ScrollIntoViewOption.Block.START,
							ScrollIntoViewOption.Inline.NEAREST);
				}),
				caseEditor.editingSignal());
		// The mode section and the case context are both shown only while details are open and no
		// edit is in progress.
		caseEditor.modeSection().bindVisible(Signal.computed(() ->
				state.detailsOpenSignal().get() && !caseEditor.editingSignal().get()));
		caseEditor.bindPanels(workbench.summaryContent(), this);
		// Toggles the "editing" class name from the editor's editing signal.
		bindClassName("editing", caseEditor.editingSignal());
		phaseWorkbench.caseContext().bindVisible(Signal.computed(() ->
				state.detailsOpenSignal().get() && !caseEditor.editingSignal().get()));
		// Inserting at count minus one places the component just before the current last child;
		// the next call does the same, so the mode section ends up after the case context and both
		// stay before that last child.
		addComponentAtIndex(getComponentCount() - 1, phaseWorkbench.caseContext());
		addComponentAtIndex(getComponentCount() - 1, caseEditor.modeSection());
		// Appended at the very end, after the components inserted above.
		add(caseEditor.layout());
		// The illustration goes on the list header and on every WorkbenchPageHeader among the
		// view's direct children.
		FinanceHeaderIllustration.addTo(
				listLayout.header(), "financial-planning-family", i18n("intro"));
		getChildren().filter(WorkbenchPageHeader.class::isInstance)
				.map(WorkbenchPageHeader.class::cast)
				.forEach(header -> FinanceHeaderIllustration.addTo(
						header, "financial-planning-family", i18n("intro")));
		// Recorded so that translateView finds no locale change right after construction and does
		// not rebuild the labels at once.
		this.renderedLocale = getLocale();
		// Initial load of the queue pages through the bound controller.
		refreshCases.run();
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		super.beforeEnter(event);
		// When the query parameters hold no return context nothing happens; otherwise the case is
		// loaded with the given projection and the phase's entry step is applied after selection.
		ConsultingReturnContext.parse(event.getLocation().getQueryParameters()).ifPresent(context -> {
			try {
				var item = cockpitService.loadCaseDetails(context.caseId(), context.projectionId());
				selectCase(item, false);
				state.setSelection(item, context.phase().entryStep());
				state.showDetails();
			} catch (IllegalArgumentException exception) {
				selectCase(null, false);
				viewCallbacks.showError("notification.case-unavailable");
			}
		});
	}

	private void completePlanningDeletion(Long caseId, Runnable refreshCases) {
		// The phase is read with peek before the refresh and reload, so the user lands on the
		// entry step of the same phase. The case is reloaded with the single-argument
		// loadCaseDetails.
		var phase = state.activePhaseSignal().peek();
		refreshCases.run();
		var baseline = cockpitService.loadCaseDetails(caseId);
		state.setSelection(baseline, phase.entryStep());
		state.selectPhase(phase);
		state.showDetails();
	}

	// Runs the completion, then restores the step or phase overview that was active before
	private void preservePlanningStep(Runnable completion) {
		// Step and overview flag are captured before the completion runs, because the completion
		// reselects the case. Afterwards the overview of that step's phase is restored, or else
		// the exact step.
		var activeStep = state.activeStep();
		var overviewActive = state.phaseOverviewSignal().peek();
		completion.run();
		if (overviewActive) {
			state.selectPhase(ConsultingPlanningPhase.forStep(activeStep));
		} else {
			state.setActiveStep(activeStep);
		}
	}

	private void selectPlanning(Long projectionId) {
		// Does nothing with no selected case or when the projection is already active; otherwise
		// it reloads details for the new projection and keeps the current step.
		var item = state.selectedCase();
		if (item == null || java.util.Objects.equals(item.activeProjectionId(), projectionId)) {
			return;
		}
		var switched = cockpitService.loadCaseDetails(item.financialPlanId(), projectionId);
		state.setSelection(switched, state.activeStep());
	}

	private void comparePlanning(Long projectionId) {
		// Switches to the requested planning first, so the checks below run against that
		// planning's details.
		selectPlanning(projectionId);
		var item = state.selectedCase();
		if (item == null || item.baselineProjectionId() == null || !item.readyForSimulation()) {
			viewCallbacks.showError("notification.simulation-blocked");
			return;
		}
		// Example: baseline 4, compared projection 9 gives view=comparison and compare=4;
		// comparing projection 4 itself adds no compare parameter.
		var returnContext = new ConsultingReturnContext(
				item.financialPlanId(),
				ConsultingPlanningPhase.COMPARE,
				projectionId);
		// Copied into a LinkedHashMap so extra entries can be added while the return-context
		// parameters keep their order.
		var parameters = new java.util.LinkedHashMap<>(returnContext.parameters().getParameters());
		parameters.put("view", java.util.List.of("comparison"));
		if (item.baselineProjectionId() != null && !item.baselineProjectionId().equals(projectionId)) {
			parameters.put("compare", java.util.List.of(item.baselineProjectionId().toString()));
		}
		navigationService.navigate(SimulationCockpitView.class, projectionId,
				new QueryParameters(parameters));
	}

	private void returnFromCaseEditor() {
		// Returns to details only when a case is still selected and details were open; otherwise
		// it shows the list.
		if (state.selectedCase() != null && state.detailsOpenSignal().peek()) {
			state.showDetails();
		} else {
			showCaseList();
		}
	}

	private void showCaseList() {
		state.showList();
		// Resets the URL directly, without going through the effect or renderedLocation.
		getUI().ifPresent(ui -> ui.getPage().getHistory().replaceState(null, "consulting"));
	}

	/**
	 * Delegates to the selector, falls back to the list for null, and only opens details and
	 * scrolls to the top when asked to and a case exists.
	 */
	private void selectCase(ConsultingCockpitCase item, boolean openDetails) {
		caseSelector.selectCase(item, openDetails);
		if (item == null) {
			showCaseList();
		}
		if (openDetails && item != null) {
			state.showDetails();
			scrollIntoView(ScrollIntoViewOption.Behavior.AUTO,
					ScrollIntoViewOption.Block.START,
					ScrollIntoViewOption.Inline.NEAREST);
		}
	}

	@Override
	protected void onBeforeLeave(com.vaadin.flow.router.BeforeLeaveEvent event) {
		// Hands the leave event to the case editor.
		caseEditor.beforeLeave(event);
	}

	@Override
	public boolean useReferenceWorkbench() {
		return true;
	}

	@Override
	protected void translateView() {
		// Runs only once the layout is configured and the locale differs from the one last
		// rendered. Reselecting the current case without opening details comes before the new
		// locale is recorded.
		if (listLayout != null && !Objects.equals(renderedLocale, getLocale())) {
			workbench.translate(listLayout, viewCallbacks);
			caseQueueController.translate();
			caseEditor.translate();
			caseSelector.selectCase(state.selectedCase(), false);
			renderedLocale = getLocale();
		}
	}

	@Override
	public String getHeaderText() {
		// Resolved from the "header" key under the view prefix.
		return viewCallbacks.text("header");
	}

	@Override
	public String getI18nPrefix() {
		return I18N_PREFIX;
	}
}
