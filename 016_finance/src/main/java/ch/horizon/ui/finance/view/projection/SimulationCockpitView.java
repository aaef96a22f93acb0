/*
 * Loads one projection by its URL id and shows its simulation results in four switchable views:
 * overview chart with what-if controls, variant comparison, Monte Carlo risk, and journal details.
 * setParameter looks up the projection and hands it to the results overview, the simulation panel
 * and the Monte Carlo panel, then refreshes the labels. Each new simulation result reaches
 * applySimulationResult through a signal effect, which updates the impact header, the overview and
 * both journal grids. Finished calculations and risk analyses are saved through ProjectionService,
 * and the returned version is kept for the next save. In demo mode nothing is saved and the Monte
 * Carlo probability stays local.
 */
package ch.horizon.ui.finance.view.projection;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.dto.simulation.SimulationJournalEntry;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.consulting.ConsultingEngineFacade;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.simulation.MonteCarloRunnerService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.FlowWorkbenchLayoutConfiguration;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchViewSwitcher;
import ch.horizon.ui.finance.components.projection.GlobalImpactHeader;
import ch.horizon.ui.finance.components.projection.MonteCarloPanel;
import ch.horizon.ui.finance.components.projection.SimulationPanel;
import ch.horizon.ui.finance.components.projection.SimulationResultsOverview;
import ch.horizon.ui.finance.service.SimulationJournalTextFormatter;
import ch.horizon.ui.finance.service.SimulationReportRenderer;
import ch.horizon.ui.finance.view.consulting.workbench.ConsultingReturnContext;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingPlanningPhase;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested, so the
 * mutable fields below are never shared between instances.
 */
@Component
@Scope("prototype")
@Route(value = "projection-simulation", layout = AdminLayout.class)
@RolesAllowed({"USER"})
public class SimulationCockpitView extends BaseView implements HasUrlParameter<Long>, FlowWorkbenchLayoutConfiguration {

	private final ProjectionService projectionService;
	private final ConsultingEngineFacade consultingEngineFacade;
	private final SimulationReportRenderer reportRenderer;
	private final FinancialGoalService financialGoalService;
	private final MonteCarloRunnerService monteCarloRunnerService;
	private final AsyncTaskExecutor taskExecutor;
	private final Clock clock;

	// Null until setParameter finds a projection; navigation, labels, header updates and saving
	// all check for null first.
	private Projection projection;
	// Used only in demo mode. When it is non-null, updateImpactHeader shows it instead of the
	// projection's stored probability. setParameter clears it on every successful load.
	private final ValueSignal<BigDecimal> demoProbabilityOfSuccess = new ValueSignal<>(null);

	private final Button buttonBackToSetup = new Button(VaadinIcon.ARROW_LEFT.create());
	private final WorkbenchPageHeader pageHeader = new WorkbenchPageHeader(buttonBackToSetup);
	private final Span planningContext = new Span();
	private final GlobalImpactHeader impactHeader;
	private SimulationPanel simulationPanel;
	private MonteCarloPanel monteCarloPanel;
	private SimulationResultsOverview resultsOverview;
	// Version returned by the last successful save. calculationVersion prefers it over the loaded
	// projection's version, so back-to-back saves send the newest version for the optimistic-lock
	// check.
	private final ValueSignal<Integer> recordedVersion = new ValueSignal<>(null);
	// Single source for which stage section is visible; each section binds its visibility to a
	// mapping of this signal.
	private final ValueSignal<Tab> selectedResultTab = new ValueSignal<>(null);
	private Tab tabComparison;
	private final Div mainStageContent = new Div();
	private final Grid<SimulationSnapshot> journalGrid = new Grid<>();
	private final Grid<SimulationJournalEntry> detailedJournalGrid = new Grid<>();
	private Tab tabSimulation, tabMonteCarlo, tabJournal;
	private Tabs tabs;
	// Non-null only when the query parameters describe a consulting return. It redirects both the
	// back button and variant planning to the consulting workflow.
	private ConsultingReturnContext consultingReturnContext;

	public SimulationCockpitView(
			NavigationService navigationService,
			ProjectionService projectionService,
			ConsultingEngineFacade consultingEngineFacade,
			SimulationReportRenderer reportRenderer,
			FinancialGoalService financialGoalService,
			MonteCarloRunnerService monteCarloRunnerService,
			@Qualifier("applicationTaskExecutor") AsyncTaskExecutor taskExecutor,
			Clock clock) {
		super(navigationService);
		this.projectionService = projectionService;
		this.consultingEngineFacade = consultingEngineFacade;
		this.reportRenderer = reportRenderer;
		this.financialGoalService = financialGoalService;
		this.monteCarloRunnerService = monteCarloRunnerService;
		this.taskExecutor = taskExecutor;
		this.clock = clock;
		this.impactHeader = new GlobalImpactHeader(key -> i18n(key).get());
		// Runs before any projection is loaded, so everything it builds has to cope with a null
		// projection until setParameter runs.
		configureLayout();
	}

	private void configureLayout() {
		buttonBackToSetup.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		// Does nothing while no projection is loaded. With a consulting return context it goes
		// back to that location, otherwise to the projection's detail view.
		buttonBackToSetup.addClickListener(e -> {
			if (projection != null) {
				if (consultingReturnContext != null) {
					navigationService.navigate(consultingReturnContext.location());
				} else {
					navigationService.navigate(ProjectionDetailView.class, projection.getId());
				}
			}
		});

		addClassNames("flow-workbench", "flow-reference-workbench");
		pageHeader.setContext(planningContext);
		pageHeader.setSupplement(impactHeader);

		// The panels have to exist before the layout below pulls their what-if fields and Monte
		// Carlo panel. resultsOverview is created afterwards, which is why applySimulationResult
		// checks it for null.
		setupPanels();
		setupGrids();
		resultsOverview = new SimulationResultsOverview(projectionService, consultingEngineFacade, taskExecutor,
				key -> i18n("results." + key).get(), this::openVariantPlanning);
		// Each tab starts with an empty Span. translateView fills in the text by casting component
		// 0 back to Span, so the tab content must stay a single leading Span.
		tabSimulation = new Tab(new Span());
		tabComparison = new Tab(new Span());
		tabMonteCarlo = new Tab(new Span());
		tabJournal = new Tab(new Span());
		tabs = new Tabs(tabSimulation, tabComparison, tabMonteCarlo, tabJournal);
		var switcher = WorkbenchViewSwitcher.create(tabs);
		mainStageContent.addClassName("simulation-results-stage");

		var riskCopy = new Paragraph();
		i18n("results.risk.copy").bindText(riskCopy);
		var risk = new WorkbenchSupportingSection(riskCopy, monteCarloPanel);
		risk.bindTitle(i18n("results.risk.title"));
		var journalLayout = new VerticalLayout(simulationPanel,
				new H3(i18n("tab.journal.overview").prefix("projection.detail.view.").get()),
				journalGrid,
				new H3(i18n("tab.journal.details").prefix("projection.detail.view.").get()),
				detailedJournalGrid);
		journalLayout.setPadding(false);
		journalLayout.setWidthFull();
		journalGrid.setHeight("320px");
		detailedJournalGrid.setHeight("360px");
		var details = new WorkbenchSupportingSection(journalLayout);
		details.bindTitle(i18n("results.details"));
		var experiments = new WorkbenchSupportingSection();
		// In demo mode the title and copy keys switch to the assumptions texts instead of the
		// experiments texts.
		experiments.bindTitle(i18n(DemoAccess.isDemo()
				? "results.demo.assumptions.title" : "results.experiments.title"));
		var experimentCopy = new Paragraph();
		i18n(DemoAccess.isDemo()
				? "results.demo.assumptions.copy" : "results.experiments.copy")
				.bindText(experimentCopy);
		i18n("results.experiments.retirement")
				.bindProperty(simulationPanel.getWhatIfRetirementAgeField(), "label");
		i18n("results.experiments.savings")
				.bindProperty(simulationPanel.getWhatIfSavingRateField(), "label");
		i18n("results.experiments.return")
				.bindProperty(simulationPanel.getWhatIfReturnRateField(), "label");
		// The what-if controls are taken out of the simulation panel and placed in the experiments
		// section; their labels are bound just above.
		experiments.add(experimentCopy, simulationPanel.takeWhatIfControls());

		var chart = new VerticalLayout(resultsOverview.chartSection(), experiments);
		chart.setWidthFull();
		chart.setPadding(false);
		chart.setSpacing(true);
		var comparison = resultsOverview.comparison();
		mainStageContent.add(chart, comparison, risk, details);
		// Seeding the signal with the overview tab makes the chart the only visible section at
		// first. The listener keeps the signal in step with later tab changes.
		selectedResultTab.set(tabSimulation);
		tabs.addSelectedChangeListener(event -> selectedResultTab.set(event.getSelectedTab()));
		// Each section compares against a different tab, so exactly one of the four is visible at
		// a time.
		chart.bindVisible(selectedResultTab.map(tab -> tab == tabSimulation));
		comparison.bindVisible(selectedResultTab.map(tab -> tab == tabComparison));
		risk.bindVisible(selectedResultTab.map(tab -> tab == tabMonteCarlo));
		details.bindVisible(selectedResultTab.map(tab -> tab == tabJournal));

		var variants = new Button(i18n("results.variant.try").get(), VaadinIcon.CHART_LINE.create(),
				event -> tabs.setSelectedTab(tabComparison));
		variants.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		i18n("results.variant.try").bindText(variants);
		var nextTitle = new H3();
		var nextCopy = new Paragraph();
		i18n("results.variant.title").bindText(nextTitle);
		i18n("results.variant.copy").bindText(nextCopy);
		var nextText = new Div(nextTitle, nextCopy);
		var nextRow = new HorizontalLayout(nextText, variants);
		nextRow.setWidthFull();
		nextRow.setAlignItems(FlexComponent.Alignment.CENTER);
		nextRow.expand(nextText);
		nextRow.addClassName("simulation-results-next-actions");
		var next = new WorkbenchSupportingSection(nextRow);
		next.bindTitle(i18n("results.variant.title"));
		next.useAccessibleHeading();
		// The "try a variant" prompt is hidden while the comparison it leads to is already
		// showing.
		next.bindVisible(selectedResultTab.map(tab -> tab != tabComparison));
		var overviewAndSwitcher = new VerticalLayout(resultsOverview, switcher);
		overviewAndSwitcher.setPadding(false);
		overviewAndSwitcher.setSpacing(true);
		overviewAndSwitcher.setWidthFull();
		add(pageHeader, overviewAndSwitcher, mainStageContent, next);

		addClassName("simulation-results-view");
		setWidthFull();
	}

	// Called back by the results overview. With a consulting context it opens that case's COMPARE
	// phase for this projection. Otherwise it falls back to the detail view, and it does nothing
	// when no projection is loaded.
	private void openVariantPlanning() {
		if (consultingReturnContext != null) {
			navigationService.navigate(new ConsultingReturnContext(
					consultingReturnContext.caseId(), ConsultingPlanningPhase.COMPARE, projection.getId()).location());
		} else if (projection != null) {
			navigationService.navigate(ProjectionDetailView.class, projection.getId());
		}
	}

	private void setupPanels() {
		// recordCalculation is passed as the completion callback, so each finished calculation is
		// saved. The title supplier resolves the localized text only when the panel asks for it.
		simulationPanel = new SimulationPanel(consultingEngineFacade, reportRenderer, financialGoalService, taskExecutor, this::getLocale, () -> i18n("panel.simulation").prefix(getI18nPrefix()).get(), clock, this::recordCalculation);
		// Re-runs whenever the panel's last-result signal changes, pushing each new result into
		// the header, the overview and the grids.
		Signal.effect(this, () -> applySimulationResult(simulationPanel.getSimulationState().lastResultSignal().get()));
		// The Monte Carlo panel reports its success probability through updateGlobalConfidence,
		// which either saves it or keeps it locally in demo mode.
		monteCarloPanel = new MonteCarloPanel(monteCarloRunnerService, taskExecutor, this::getLocale, () -> i18n("panel.montecarlo").prefix(getI18nPrefix()).get(), key -> i18n(key).prefix("projection.detail.view.montecarlo.").get(), this::updateGlobalConfidence);
	}

	// A null result still resets the header and the overview, but the grids keep their previous
	// rows.
	private void applySimulationResult(SimulationResult result) {
		updateImpactHeader(result);
		if (resultsOverview != null) {
			resultsOverview.update(result);
		}
		if (result != null) {
			journalGrid.setItems(result.getSnapshots());
			// Journal entries of all snapshots are flattened in snapshot order. For example,
			// snapshots holding 3 and 1 entries produce 4 detail rows.
			detailedJournalGrid.setItems(
					result.getSnapshots().stream()
							.flatMap(s -> s.getJournalEntries().stream())
							.toList());
		}
	}

	// Re-applies every visible text using the current projection. Called from setParameter after
	// the projection is set, so the planning context shows its label.
	protected void translateView() {
		var backLabel = i18n("button.back_to_setup").get();
		buttonBackToSetup.setText(backLabel);
		buttonBackToSetup.setAriaLabel(backLabel);
		buttonBackToSetup.setTooltipText(backLabel);
		pageHeader.setText(i18n("header").get(), "");
		planningContext.setText(projection != null ? projection.getLabel() : "");
		planningContext.setVisible(projection != null);
		if (tabs != null) {
			((Span) tabSimulation.getComponentAt(0)).setText(i18n("results.view.overview").get());
			((Span) tabComparison.getComponentAt(0)).setText(i18n("results.view.comparison").get());
			((Span) tabMonteCarlo.getComponentAt(0)).setText(i18n("results.view.risk").get());
			((Span) tabJournal.getComponentAt(0)).setText(i18n("results.view.details").get());
		}
		if (resultsOverview != null) {
			resultsOverview.translate();
		}

		impactHeader.setLabels(i18n("kpi.endWealth").get(), i18n("kpi.confidence").get(), i18n("kpi.tax").get());
		// getColumnByKey returns null when no column has that key, so headers are only reset on
		// grids whose columns exist.
		if (journalGrid.getColumnByKey("month") != null) {
			journalGrid.getColumnByKey("month").setHeader(i18n("grid.month").prefix("projection.detail.view.").get());
			journalGrid.getColumnByKey("netCashflow").setHeader(i18n("grid.netCashflow").prefix("projection.detail.view.").get());
			journalGrid.getColumnByKey("netWorth").setHeader(i18n("grid.netWorth").prefix("projection.detail.view.").get());
		}
		if (detailedJournalGrid.getColumnByKey("month") != null) {
			detailedJournalGrid.getColumnByKey("month").setHeader(i18n("grid.month").prefix("projection.detail.view.").get());
			detailedJournalGrid.getColumnByKey("type").setHeader(i18n("grid.type").prefix("projection.detail.view.").get());
			detailedJournalGrid.getColumnByKey("details").setHeader(i18n("grid.details").prefix("projection.detail.view.").get());
			detailedJournalGrid.getColumnByKey("net").setHeader(i18n("grid.net").prefix("projection.detail.view.").get());
		}
		// Refreshes the KPIs with the last result so confidence and goal status match the
		// projection now loaded.
		updateImpactHeader(currentSimulationResult());
	}

	private void setupGrids() {
		journalGrid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_ROW_STRIPES);
		// Formats the snapshot date as an abbreviated month name and four-digit year in the view's
		// locale, looked up again on each render.
		journalGrid.addColumn(s -> s.getDate().format(DateTimeFormatter.ofPattern("MMM yyyy", getLocale())))
				.setHeader(i18n("grid.month").prefix("projection.detail.view.").get()).setKey("month").setFlexGrow(0)
				.setWidth("110px").setFrozen(true);
		journalGrid.addComponentColumn(s -> {
			var span = FormatUtil.createSensitiveAmount(s.getNetCashflow());
			// The sign of the net cash flow picks the CSS class; a zero amount gets neither class.
			if (s.getNetCashflow().signum() > 0) {
				span.addClassName("simulation-cashflow-positive");
			} else if (s.getNetCashflow().signum() < 0) {
				span.addClassName("simulation-cashflow-negative");
			}
			return span;
		})
				.setHeader(i18n("grid.netCashflow").prefix("projection.detail.view.").get()).setKey("netCashflow")
				.setFlexGrow(0).setWidth("140px").setTextAlign(ColumnTextAlign.END);
		journalGrid.addComponentColumn(s -> FormatUtil.createSensitiveAmount(s.getTotalNetWorth())).setHeader(i18n("grid.netWorth").prefix("projection.detail.view.").get())
				.setKey("netWorth").setFlexGrow(1).setWidth("140px").setTextAlign(ColumnTextAlign.END);

		detailedJournalGrid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_ROW_STRIPES);
		// Zero-pads the month to two digits, so month 4 renders as year/04.
		detailedJournalGrid.addColumn(e -> e.year() + "/" + String.format("%02d", e.month()))
				.setHeader(i18n("grid.month").prefix("projection.detail.view.").get()).setKey("month").setFlexGrow(0)
				.setWidth("100px").setFrozen(true);
		// The type label key comes from the lower-cased enum name with an empty prefix; entries
		// without a type show "-".
		detailedJournalGrid.addColumn(e -> e.type() != null ? i18n("journal.type." + e.type().name().toLowerCase()).prefix("").get() : "-")
				.setHeader(i18n("grid.type").prefix("projection.detail.view.").get()).setKey("type").setFlexGrow(0)
				.setWidth("150px");
		detailedJournalGrid.addColumn(e -> formatJournalEntry(e)).setHeader(i18n("grid.details").prefix("projection.detail.view.").get())
				.setKey("details").setFlexGrow(1);
		detailedJournalGrid.addComponentColumn(e -> FormatUtil.createSensitiveAmount(e.netAmount()))
				.setHeader(i18n("grid.net").prefix("projection.detail.view.").get()).setKey("net").setFlexGrow(0)
				.setWidth("120px").setTextAlign(ColumnTextAlign.END);
	}

	// Without a projection the formatter gets a null currency.
	private String formatJournalEntry(SimulationJournalEntry entry) {
		return SimulationJournalTextFormatter.format(
				entry,
				key -> i18n(key).prefix("").get(),
				projection == null ? null : projection.getBaseCurrency());
	}
	// Skips saving when there is no result or projection, or in demo mode. A save that returns
	// nothing leaves both the version and the projection unchanged.
	private void recordCalculation(SimulationResult result) {
		if (result == null || projection == null || DemoAccess.isDemo()) {
			return;
		}
		try {
			projectionService
					.recordCalculation(projection, calculationVersion(), LocalDateTime.now(clock))
					.ifPresent(saved -> {
						recordedVersion.set(saved.getVersion());
						// Copies the saved probability and timestamp into the in-memory
						// projection, so the header's confidence uses the stored value.
						projection.markSimulationCompleted(saved.getProbabilityOfSuccess(), saved.getLastSimulationAt());
					});
		} catch (OptimisticLockingFailureException conflict) {
			// On a version conflict only an error is shown, and recordedVersion keeps its old
			// value.
			NotificationUtil.showError(i18n("optimistic_lock").prefix("error.global.").get());
		}
	}
	// Requires a loaded projection whenever nothing has been saved yet. Example: loaded at version
	// 3, the first save returns 4, so the next save sends 4 rather than 3.
	private int calculationVersion() {
		Integer version = recordedVersion.peek();
		return version != null ? version : projection.getVersion();
	}

	// In demo mode the probability only updates the local signal and the header. Otherwise it is
	// saved as a risk analysis, and the header is refreshed only after the save call returns
	// without a conflict.
	private void updateGlobalConfidence(BigDecimal probability) {
		if (DemoAccess.isDemo()) {
			demoProbabilityOfSuccess.set(probability);
			updateImpactHeader(currentSimulationResult());
			return;
		}
		if (projection != null) {
			try {
				projectionService
						.recordRiskAnalysis(projection, calculationVersion(), probability, LocalDateTime.now(clock))
						.ifPresent(saved -> {
							recordedVersion.set(saved.getVersion());
							projection.markSimulationCompleted(saved.getProbabilityOfSuccess(), saved.getLastSimulationAt());
						});
				updateImpactHeader(currentSimulationResult());
			} catch (OptimisticLockingFailureException conflict) {
				NotificationUtil.showError(i18n("optimistic_lock").prefix("error.global.").get());
			}
		}
	}

	// Returns null before the panels are built or before any simulation has finished.
	private SimulationResult currentSimulationResult() {
		return simulationPanel != null ? simulationPanel.getSimulationState().getLastResult() : null;
	}

	// Without a result, end wealth and taxes show as zero. Goal status stays UNKNOWN unless the
	// engine outcome has a liquidity summary, and depleted capital then means NOT_REACHED.
	private void updateImpactHeader(SimulationResult result) {
		if (projection == null || impactHeader == null) {
			return;
		}
		var endWealth = result != null ? result.getEndWealth() : java.math.BigDecimal.ZERO;
		var taxes = result != null ? result.getTotalTaxes() : java.math.BigDecimal.ZERO;
		var demoConfidence = demoProbabilityOfSuccess.peek();
		var confidence = demoConfidence != null
				? demoConfidence : projection.getProbabilityOfSuccess();
		var goalStatus = GlobalImpactHeader.GoalStatus.UNKNOWN;
		if (result != null) {
			var outcome = consultingEngineFacade.buildSimulationOutcome(projection, result);
			if (outcome != null && outcome.liquiditySummary() != null) {
				goalStatus = outcome.liquiditySummary().capitalDepleted()
						? GlobalImpactHeader.GoalStatus.NOT_REACHED : GlobalImpactHeader.GoalStatus.REACHED;
			}
		}
		impactHeader.update(endWealth, confidence, taxes, goalStatus);
	}

	@Override
	public void setParameter(BeforeEvent event, Long parameter) {
		// Cleared first so a version or return context left from an earlier parameter on this
		// instance does not carry over.
		recordedVersion.set(null);
		consultingReturnContext = null;
		var search = new ProjectionSearch();
		search.setId(parameter);
		// Each fetch flag asks the search to fill in a related part of the projection before it is
		// handed to the panels.
		search.setFetchMembers(true);
		search.setFetchMemberPortfolios(true);
		search.setFetchAssetAllocations(true);
		search.setFetchScenario(true);
		search.setFetchPrimaryCashMember(true);
		search.setFetchPersonas(true);
		search.setFetchFinancialPlan(true);
		search.setFetchRealEstates(true);
		search.setFetchTargetAllocations(true);
		Optional<Projection> p = projectionService.findOneBy(search);
		if (p.isPresent()) {
			this.projection = p.get();
			// No financial plan means no owner case id, which is passed on as null.
			var ownerCaseId = projection.getFinancialPlan() != null
					? projection.getFinancialPlan().getId() : null;
			// forProjection yields a context only when the query parameters match; otherwise the
			// field stays null and navigation uses the detail view.
			consultingReturnContext = ConsultingReturnContext.forProjection(
					event.getLocation().getQueryParameters(), ownerCaseId, projection.getId()).orElse(null);
			// The projection is handed to the overview and both panels before translateView, so
			// labels and the header see the new projection.
			demoProbabilityOfSuccess.set(null);
			resultsOverview.setProjection(projection);
			this.simulationPanel.setProjection(projection);
			this.monteCarloPanel.setProjection(projection);
			this.translateView();
			// Only a single value equal to "comparison" matches, because the whole list is
			// compared; for example, view=comparison given twice does not switch tabs.
			if (event.getLocation().getQueryParameters().getParameters()
					.getOrDefault("view", List.of()).equals(List.of("comparison"))) {
				tabs.setSelectedTab(tabComparison);
			}
			var comparisonIds = event.getLocation().getQueryParameters().getParameters()
					.getOrDefault("compare", List.of());
			// Accepts exactly one compare value made of 1 to 19 digits with no leading zero. "42"
			// passes, while "0" and "042" are rejected. The tab switches only if the overview
			// accepts the id.
			if (comparisonIds.size() == 1
					&& comparisonIds.getFirst().matches("[1-9][0-9]{0,18}")) {
				try {
					if (resultsOverview.selectComparison(Long.valueOf(comparisonIds.getFirst()))) {
						tabs.setSelectedTab(tabComparison);
					}
				} catch (NumberFormatException ignored) {
					// The digit count is bounded above; a 19-digit value can still exceed Long.
				}
			}
		} else {
			// An unknown id sends the user to the projection list view instead of showing an empty
			// cockpit.
			event.rerouteTo(ProjectionView.class);
		}
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Data is loaded in setParameter(BeforeEvent, Long)
	}

	// Always opts into the reference workbench layout.
	public boolean useReferenceWorkbench() {
		return true;
	}

	// Appends the projection label after a colon once a projection is loaded; otherwise only the
	// base header is returned.
	public String getHeaderText() {
		var baseHeader = i18n("header").get();
		return projection != null ? baseHeader + ": " + projection.getLabel() : baseHeader;
	}

	// Prefix used for the panel title lookups passed to both panels.
	public String getI18nPrefix() {
		return "projection.simulation.view.";
	}
}
