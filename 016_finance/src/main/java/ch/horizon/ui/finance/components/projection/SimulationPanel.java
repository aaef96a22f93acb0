/*
 * Runs a financial projection simulation and shows its outcome as a Vaadin panel with four tabs: a
 * chart view with what-if inputs and KPI cards, a data view with a per-portfolio chart and two
 * grids, an HTML analysis report, and consulting advice. setProjection seeds the what-if inputs in
 * SimulationState from the projection, its primary persona or defaults, and then runs or
 * re-renders a simulation. A signal effect watches those inputs and calls runSimulation when they
 * differ from the what-if values stored on the projection. runSimulation writes the inputs onto
 * the projection and opens a progress dialog, whose outcome is matched to its run revision. On
 * success, updateDisplay asks the consulting facade for a case snapshot and refreshes every tab
 * from the result and that snapshot. Nothing runs until setProjection has supplied a projection,
 * because most paths return early while it is null.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.finance.dto.consulting.ConsultingCaseSnapshot;
import ch.horizon.finance.dto.consulting.ConsultingRecommendation;
import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.dto.consulting.SimulationOutcome;
import ch.horizon.finance.dto.consulting.TaxSummary;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.dto.simulation.SimulationJournalEntry;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.util.ProjectionPersonaResolver;
import ch.horizon.finance.model.util.RetirementAssumptions;
import ch.horizon.finance.service.consulting.ConsultingEngineFacade;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.components.ConfidenceIndicator;
import ch.horizon.ui.finance.components.chart.FinanceChartZoomControls;
import ch.horizon.ui.finance.dialog.simulation.SimulationProgressDialog;
import ch.horizon.ui.finance.service.ConsultingDisplayMapper;
import ch.horizon.ui.finance.service.SimulationJournalTextFormatter;
import ch.horizon.ui.finance.service.SimulationReportRenderer;
import ch.horizon.ui.finance.util.FinanceUiDefaults;
import ch.horizon.ui.util.I18nBuilder;
import ch.horizon.ui.util.NotificationUtil;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.Annotations;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.StrokeBuilder;
import com.github.appreciated.apexcharts.config.builder.TooltipBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ToolbarBuilder;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.signals.Signal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.core.task.AsyncTaskExecutor;

/**
 * Composite over a VerticalLayout. Every display method reads two pieces of mutable state: the
 * projection field and simulationState.
 */
public class SimulationPanel extends Composite<VerticalLayout> {

	private final ConsultingEngineFacade consultingEngineFacade;
	private final SimulationReportRenderer reportRenderer;
	private final FinancialGoalService financialGoalService;
	private final Supplier<Locale> localeSupplier;
	private final Supplier<String> i18nTitle;
	private final Clock clock;
	private final Consumer<SimulationResult> resultChangeHandler;
	private final AsyncTaskExecutor taskExecutor;
	/**
	 * Formats case statuses and badge texts for the KPI cards, the advice section and the
	 * open-item rows.
	 */
	private final ConsultingDisplayMapper displayMapper = new ConsultingDisplayMapper();

	/**
	 * Null until setProjection is called. runSimulation, applySimulationInputs and buildDeepLink
	 * all return early while it is null.
	 */
	private Projection projection;

	/**
	 * Holds the what-if inputs as signals, the running flag, the run revision, and the last and
	 * baseline results. LifecycleTimeline shares the same retirement-age signal, and
	 * getSimulationState hands out this same instance.
	 */
	private final SimulationState simulationState = new SimulationState();

	private final FlexLayout kpiLayout = new FlexLayout();
	private final Div chartContainer = new Div();
	private final Div matrixChartContainer = new Div();
	/**
	 * Shows every snapshot of a result. Its columns depend on the projection's portfolio members,
	 * so setupPathGrid builds them per projection rather than once.
	 */
	private final Grid<SimulationSnapshot> pathGrid = new Grid<>();

	private final Tabs displayModeTabs = new Tabs();
	private final Tab tabVisual = new Tab(VaadinIcon.CHART.create(), new Span("Visuell"));
	private final Tab tabData = new Tab(VaadinIcon.TABLE.create(), new Span("Daten"));
	private final Tab tabReport = new Tab(VaadinIcon.FILE_TEXT.create(), new Span("Analyse"));
	private final Tab tabAdvice = new Tab(VaadinIcon.LIGHTBULB.create(), new Span("Empfehlungen"));
	private final VerticalLayout tabVisualContent = new VerticalLayout();
	private final VerticalLayout tabDataContent = new VerticalLayout();
	private final Div tabReportContent = new Div();
	private final VerticalLayout tabAdviceContent = new VerticalLayout();
	private final Button btnCalculate = new Button(VaadinIcon.PLAY.create());
	private final Button btnPrintReport = new Button(VaadinIcon.PRINT.create());
	/**
	 * Lists only the snapshots that carry journal entries. See updateGrid.
	 */
	private final Grid<SimulationSnapshot> eventGrid = new Grid<>();
	private final HorizontalLayout adviceSummaryLayout = new HorizontalLayout();
	private final LifecycleTimeline lifecycleTimeline;
	private final HorizontalLayout whatIfLayout = new HorizontalLayout();
	private final IntegerField whatIfRetirementAge = new IntegerField();
	private final NumberField whatIfSavingRate = new NumberField();
	private final NumberField whatIfReturnRate = new NumberField();
	/**
	 * Starts without a value; setProjection later feeds it the projection's probability of
	 * success.
	 */
	private final ConfidenceIndicator confidenceIndicator = new ConfidenceIndicator(null);

	public SimulationPanel(ConsultingEngineFacade consultingEngineFacade,
	                       SimulationReportRenderer reportRenderer,
	                       FinancialGoalService financialGoalService,
	                       AsyncTaskExecutor taskExecutor,
	                       Supplier<Locale> localeSupplier,
	                       Supplier<String> i18nTitle,
	                       Clock clock,
	                       Consumer<SimulationResult> resultChangeHandler) {
		this.consultingEngineFacade = consultingEngineFacade;
		this.reportRenderer = reportRenderer;
		this.financialGoalService = financialGoalService;
		this.taskExecutor = taskExecutor;
		this.localeSupplier = localeSupplier;
		this.i18nTitle = i18nTitle;
		this.clock = clock;
		this.resultChangeHandler = resultChangeHandler;
		// The timeline reads and sets the same retirement-age signal as the what-if field, so both
		// show one value.
		this.lifecycleTimeline = new LifecycleTimeline(simulationState.retirementAgeSignal());

		configureLayout();

		// Re-runs whenever the inputs signal changes, whether from the what-if fields, the
		// timeline callback or setInputs. applySimulationInputs decides whether the change is
		// worth a new run.
		Signal.effect(this, () -> applySimulationInputs(simulationState.inputsSignal().get()));
	}

	/**
	 * Builds the header with the title and action buttons, the tab bar, and four content
	 * containers. All four stay attached, and only their visibility changes.
	 */
	private void configureLayout() {
		VerticalLayout layout = getContent();
		layout.setPadding(false);
		layout.setSpacing(true);
		layout.setSizeFull();

		// 1. KPI Cards
		kpiLayout.setWidthFull();
		kpiLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
		kpiLayout.addClassName("simulation-kpi-layout");

		// 2. Chart Area
		chartContainer.setWidthFull();
		chartContainer.setMinHeight("400px");

		// 3. Controls
		btnCalculate.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		// Replaces the PLAY icon passed to the field initializer with a refresh icon.
		btnCalculate.setIcon(VaadinIcon.REFRESH.create());
		btnCalculate.setText("Plan neu berechnen"); // Replaced in setPresenterMode
		btnCalculate.addClickListener(event -> runSimulation());
		// Disables the button for as long as a run is in flight. This mirrors the running guard at
		// the top of runSimulation.
		btnCalculate.bindEnabled(Signal.not(simulationState.simulationRunningSignal()));

		btnPrintReport.addThemeVariants(ButtonVariant.LUMO_CONTRAST);
		btnPrintReport.addClassName("simulation-print-report-button");
		btnPrintReport.setTooltipText("Analyse drucken / PDF");
		// Uses the browser's print dialog on the whole page. No server-side PDF is produced here.
		btnPrintReport.addClickListener(event -> UI.getCurrent().getPage().executeJs("window.print()"));

		// Header grouping simulation controls
		HorizontalLayout header = new HorizontalLayout(new H3(i18nTitle.get()));
		header.setWidthFull();
		header.setAlignItems(FlexComponent.Alignment.CENTER);
		// Lets the title take the spare width so the action row is pushed to the right edge. The
		// header was built with the H3, so a first child exists.
		header.expand(header.getChildren().findFirst().get());

		HorizontalLayout actionRow = new HorizontalLayout(btnCalculate, btnPrintReport);
		header.add(actionRow);

		displayModeTabs.add(tabVisual, tabData, tabReport, tabAdvice);
		displayModeTabs.setWidthFull();

		tabVisualContent.setWidthFull();
		tabVisualContent.setPadding(false);
		tabVisualContent.setSpacing(true);
		tabDataContent.setWidthFull();
		tabDataContent.setPadding(false);
		tabDataContent.setSpacing(true);
		tabReportContent.setWidthFull();
		tabReportContent.addClassName("simulation-report-content");
		tabAdviceContent.setWidthFull();
		tabAdviceContent.setPadding(true);
		tabAdviceContent.setSpacing(true);
		adviceSummaryLayout.setWidthFull();
		adviceSummaryLayout.setSpacing(true);
		adviceSummaryLayout.setPadding(false);

		// Shows exactly the content container that matches the selected tab. Because the
		// containers are only hidden, grids, charts and field values keep their state across tab
		// switches.
		displayModeTabs.addSelectedChangeListener(event -> {
			boolean isVisual = tabVisual.equals(event.getSelectedTab());
			boolean isData = tabData.equals(event.getSelectedTab());
			boolean isReport = tabReport.equals(event.getSelectedTab());
			boolean isAdvice = tabAdvice.equals(event.getSelectedTab());
			tabVisualContent.setVisible(isVisual);
			tabDataContent.setVisible(isData);
			tabReportContent.setVisible(isReport);
			tabAdviceContent.setVisible(isAdvice);
		});

		chartContainer.setWidthFull();
		chartContainer.setMinHeight("400px");

		matrixChartContainer.setWidthFull();
		matrixChartContainer.setMinHeight("400px");

		configureWhatIf();
		configureGrid();

		// whatIfLayout starts inside the visual tab. takeWhatIfControls can move it elsewhere
		// later.
		tabVisualContent.add(lifecycleTimeline, whatIfLayout, kpiLayout, chartContainer);
		tabDataContent.add(matrixChartContainer, pathGrid, eventGrid);
		// Only the visual content starts visible, matching the first tab that Tabs selects by
		// default.
		tabVisualContent.setVisible(true);
		tabDataContent.setVisible(false);
		tabReportContent.setVisible(false);
		tabAdviceContent.setVisible(false);

		pathGrid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_ROW_STRIPES);

		layout.add(header, displayModeTabs, tabVisualContent, tabDataContent, tabReportContent, tabAdviceContent);
	}

	private void configureWhatIf() {
		whatIfLayout.setWidthFull();
		whatIfLayout.setPadding(true);
		whatIfLayout.addClassName("simulation-inline-what-if");
		whatIfLayout.setAlignItems(FlexComponent.Alignment.BASELINE);

		whatIfRetirementAge.setLabel("Pensionierungsalter");
		whatIfRetirementAge.setStepButtonsVisible(true);
		// The UI limits the retirement age to 50–75. Steps move by one year.
		whatIfRetirementAge.setMin(50);
		whatIfRetirementAge.setMax(75);
		whatIfRetirementAge.bindValue(simulationState.retirementAgeSignal(), simulationState::setRetirementAge);

		whatIfSavingRate.setLabel("Sparrate (CHF/Mt)");
		whatIfSavingRate.setStepButtonsVisible(true);
		// Saving-rate steps move by 100 CHF per month, and negative values are refused by the
		// minimum of zero.
		whatIfSavingRate.setStep(100.0);
		whatIfSavingRate.setMin(0.0);
		whatIfSavingRate.bindValue(
				simulationState.savingRateSignal().map(SimulationPanel::toDouble),
				value -> simulationState.setSavingRate(SimulationPanel.toBigDecimal(value)));

		whatIfReturnRate.setLabel("Marktanpassung Rendite (%)");
		whatIfReturnRate.setStepButtonsVisible(true);
		whatIfReturnRate.setStep(0.1);
		// The return adjustment is a percentage-point shift limited to ±5 in steps of 0.1.
		whatIfReturnRate.setMin(-5.0);
		whatIfReturnRate.setMax(5.0);
		whatIfReturnRate.bindValue(
				simulationState.returnRateSignal().map(SimulationPanel::toDouble),
				value -> simulationState.setReturnRate(SimulationPanel.toBigDecimal(value)));

		// Keep all WhatIf controls read-only in demo mode to prevent interaction
		whatIfRetirementAge.setReadOnly(DemoAccess.isDemo());
		whatIfSavingRate.setReadOnly(DemoAccess.isDemo());
		whatIfReturnRate.setReadOnly(DemoAccess.isDemo());

		// The confidence indicator sits in the same row, so it moves along when takeWhatIfControls
		// relocates the row.
		whatIfLayout.add(whatIfRetirementAge, whatIfSavingRate, whatIfReturnRate, confidenceIndicator);
	}

	/**
	 * Returns the live state object, not a copy. Input changes made through it trigger the signal
	 * effect like changes made in the fields.
	 */
	public SimulationState getSimulationState() {
		return simulationState;
	}

	/**
	 * Stores the projection. When the projection has personas, it also rebuilds the path-grid
	 * columns, seeds the inputs, sets the confidence value and loads the goals into the timeline.
	 * Without personas, those steps are skipped, but a simulation run or re-render still follows.
	 */
	public void setProjection(Projection projection) {
		this.projection = projection;

		if (projection != null && !projection.getInvolvedPersonas().isEmpty()) {
			setupPathGrid();

			Persona p = ProjectionPersonaResolver.primaryPersona(projection);
			// Retirement age precedence is the projection's what-if value, then the primary
			// persona's target age, then 65. For example, no what-if value and a persona target of
			// 63 gives 63. Missing saving and return rates both default to zero.
			simulationState.setInputs(
					projection.getWhatIfRetirementAge() != null
							? projection.getWhatIfRetirementAge()
							: (p != null && p.getTargetRetirementAge() != null
							? p.getTargetRetirementAge()
							: 65),
					projection.getWhatIfSavingRate() != null
							? projection.getWhatIfSavingRate()
							: BigDecimal.ZERO,
					projection.getWhatIfReturnRate() != null
							? projection.getWhatIfReturnRate()
							: BigDecimal.ZERO);
			confidenceIndicator.setValue(projection.getProbabilityOfSuccess());
			// Goals are fetched by projection id for the timeline. The callback lets dragging or
			// choosing an age on the timeline write back into the retirement-age signal.
			List<FinancialGoal> goals = financialGoalService.findAllByProjection(projection.getId());
			lifecycleTimeline.setProjection(projection, goals, simulationState::setRetirementAge);
		}

		// Run initial simulation if we don't have a result
		if (simulationState.getLastResult() == null) {
			// Returns at once if the projection is null, so clearing the projection neither runs
			// nor re-renders anything.
			runSimulation();
		} else {
			// Re-renders the cached result against the current projection instead of simulating
			// again.
			updateDisplay(simulationState.getLastResult());
		}
	}

	/**
	 * Presenter mode turns both buttons into icon-only buttons with tooltips, hides the tab bar,
	 * and swaps the theme variants. It also hides the event grid. updateGrid re-checks the same
	 * flag on every refresh, so the grid stays hidden after later runs.
	 */
	public void setPresenterMode(boolean presenterMode) {
		simulationState.setPresenterMode(presenterMode);
		if (presenterMode) {
			btnCalculate.setText("");
			btnCalculate.setTooltipText("Plan neu berechnen");
			btnPrintReport.setText("");
			btnPrintReport.setTooltipText("Analyse drucken / PDF");
			displayModeTabs.setVisible(false);
			// With the tab bar hidden, no other tab can be reached. Selecting the visual tab makes
			// sure its content is the one shown.
			displayModeTabs.setSelectedTab(tabVisual);
		} else {
			btnCalculate.setText("Plan neu berechnen");
			btnPrintReport.setText("Drucken");
			displayModeTabs.setVisible(true);
		}

		// Both possible variants are removed before one is added, so repeated toggling never
		// leaves primary and tertiary set together.
		btnCalculate.removeThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_TERTIARY);
		btnCalculate.addThemeVariants(presenterMode
				? ButtonVariant.LUMO_TERTIARY
				: ButtonVariant.LUMO_PRIMARY);
		btnPrintReport.removeThemeVariants(ButtonVariant.LUMO_CONTRAST, ButtonVariant.LUMO_TERTIARY);
		btnPrintReport.addThemeVariants(presenterMode
				? ButtonVariant.LUMO_TERTIARY
				: ButtonVariant.LUMO_CONTRAST);
		eventGrid.setVisible(!presenterMode);
	}

	/**
	 * Effect callback that starts a run only when some input differs from the value on the
	 * projection. runSimulation writes the inputs onto the projection before each run, so the
	 * projection holds the values last simulated. For example, changing the age field from 65 to
	 * 67 while the projection holds 65 sets retirementChanged and starts a run.
	 */
	private void applySimulationInputs(SimulationState.Inputs inputs) {
		if (DemoAccess.isDemo()) {
			return;
		}
		// Changes arriving while a run is active are not queued here. They are only picked up if
		// the inputs signal changes again after the run ends.
		if (projection == null || projection.getInvolvedPersonas().isEmpty() || simulationState.isSimulationRunning()) {
			return;
		}
		boolean retirementChanged = !Objects.equals(inputs.retirementAge(), projection.getWhatIfRetirementAge());
		// BigDecimal.equals also compares scale, so 1500 and 1500.0 count as different saving
		// rates here.
		boolean savingChanged = !Objects.equals(inputs.savingRate(), projection.getWhatIfSavingRate());
		boolean returnChanged = !Objects.equals(inputs.returnRate(), projection.getWhatIfReturnRate());
		if (retirementChanged || savingChanged || returnChanged) {
			runSimulation();
		}
	}

	/**
	 * Both converters pass null through, so an empty field and an unset state value map to each
	 * other.
	 */
	private static Double toDouble(BigDecimal value) {
		return value != null ? value.doubleValue() : null;
	}

	private static BigDecimal toBigDecimal(Double value) {
		return value != null ? BigDecimal.valueOf(value) : null;
	}

	/**
	 * Starts one asynchronous run through SimulationProgressDialog. startRun returns a revision
	 * number, and the outcome callback carries it back so SimulationState can match the outcome to
	 * the run that started it.
	 */
	public void runSimulation() {
		if (projection == null || simulationState.isSimulationRunning()) return;

		long runRevision = simulationState.startRun();

		// Outside demo mode, the current inputs are copied onto the projection before the dialog
		// receives it. The run therefore uses them, and applySimulationInputs later treats them as
		// already applied.
		if (!DemoAccess.isDemo()) {
			projection.setWhatIfReturnRate(simulationState.getReturnRate());
			projection.setWhatIfSavingRate(simulationState.getSavingRate());
			projection.setWhatIfRetirementAge(simulationState.getRetirementAge());
		}

		try {
			SimulationProgressDialog dialog = new SimulationProgressDialog(
					projection,
					consultingEngineFacade,
					taskExecutor,
					outcome -> handleSimulationOutcome(runRevision, outcome));
			dialog.open();
		} catch (Exception e) {
			// DemoAccess sees the exception first and may rethrow it. Otherwise the error is shown
			// to the user and recorded as a failed run for this revision.
			DemoAccess.rethrowIfDenied(e);
			NotificationUtil.showError("Simulation fehlgeschlagen: " + e.getMessage());
			simulationState.failRun(runRevision, e.getMessage());
		}
	}

	/**
	 * Dispatches on the three run statuses. Only SUCCESS touches the display or the external
	 * result handler.
	 */
	private void handleSimulationOutcome(long runRevision, SimulationProgressDialog.RunOutcome outcome) {
		switch (outcome.status()) {
			case SUCCESS -> {
				SimulationResult result = outcome.result();
				simulationState.completeRun(runRevision, result);

				// The first successful result becomes the baseline and is never replaced here.
				// updateChart draws it as the dashed comparison line against later runs.
				if (simulationState.getBaselineResult() == null) {
					simulationState.setBaselineResult(result);
				}

				updateDisplay(result);
				// External listeners hear about the result only after every tab has been
				// refreshed.
				resultChangeHandler.accept(result);
			}
			case FAILURE -> simulationState.failRun(runRevision, outcome.errorMessage());
			case CANCELLED -> simulationState.cancelRun(runRevision);
		}
	}

	/**
	 * Builds a SimulationOutcome and then a consulting case snapshot through the facade, but only
	 * when both the projection and the result exist. The snapshot feeds the KPIs, the advice tab
	 * and the report. The raw result feeds the charts and the grids.
	 */
	private void updateDisplay(SimulationResult result) {
		ConsultingCaseSnapshot caseSnapshot = null;
		if (projection != null && result != null) {
			SimulationOutcome outcome = consultingEngineFacade.buildSimulationOutcome(projection, result);
			caseSnapshot = consultingEngineFacade.buildConsultingCaseSnapshot(projection, outcome);
		}
		updateKpis(result, caseSnapshot);
		updateChart(result);
		updateMatrixChart(result);
		updateAdvice(caseSnapshot);
		updateGrid(result);
		updateReport(caseSnapshot);
		if (result != null) {
			// The path grid receives every snapshot, unlike the event grid, which gets only those
			// with journal entries.
			pathGrid.setItems(result.getSnapshots());
		}
	}

	/**
	 * With no case snapshot, the report keeps whatever HTML it showed before. Otherwise the
	 * renderer's HTML replaces the container's inner HTML.
	 */
	private void updateReport(ConsultingCaseSnapshot caseSnapshot) {
		if (caseSnapshot == null) {
			return;
		}
		String reportHtml = reportRenderer.renderHtml(caseSnapshot);
		tabReportContent.getElement().setProperty("innerHTML", reportHtml);
	}

	/**
	 * Rebuilds all KPI cards from scratch. The end-wealth card is always shown. The success, tax
	 * and capital cards appear only when the active outcome has a summary. A status card appears
	 * when a consulting case exists, and a liquidity warning when any snapshot's net worth is
	 * negative.
	 */
	private void updateKpis(SimulationResult result, ConsultingCaseSnapshot caseSnapshot) {
		kpiLayout.removeAll();

		BigDecimal endWealth = result != null ? result.getEndWealth() : BigDecimal.ZERO;
		// Success probability comes from the projection, not from the result passed in.
		BigDecimal success = projection != null ? projection.getProbabilityOfSuccess() : BigDecimal.ZERO;
		BigDecimal taxes = result != null ? result.getTotalTaxes() : BigDecimal.ZERO;

		KpiCard endWealthCard = new KpiCard(VaadinIcon.CHART_LINE, "Endvermögen nach Steuer & Inflation", "")
				.withSensitiveValue(endWealth, FinanceUiDefaults.SYSTEM_CURRENCY, null)
				.withSecondaryText("Kaufkraftbereinigt in der gewählten Simulation")
				.withCompact(true)
				.withHero(true)
				.withAlignItems(FlexComponent.Alignment.STRETCH)
				.withVariant("positive");
		kpiLayout.add(endWealthCard);
		if (caseSnapshot != null && caseSnapshot.activeOutcome() != null && caseSnapshot.activeOutcome().outcomeSummary() != null) {
			// Required capital falls back to zero when the outcome has no liquidity summary.
			BigDecimal requiredCapital = caseSnapshot.activeOutcome().liquiditySummary() != null
					? caseSnapshot.activeOutcome().liquiditySummary().requiredCapital()
					: BigDecimal.ZERO;
			TaxSummary taxSummary = caseSnapshot.activeOutcome().taxSummary();
			KpiCard successCard = new KpiCard(VaadinIcon.SHIELD, "Erfolgswahrscheinlichkeit", "")
					.withValueText(formatPercentage(success))
					.withSecondaryText(buildSuccessHint(success))
					.withCompact(true)
					.withAlignItems(FlexComponent.Alignment.STRETCH)
					.withVariant(
							(success != null && success.compareTo(new BigDecimal("80")) >= 0)
									? "positive"
									: (success != null && success.compareTo(new BigDecimal("60")) < 0 ? "critical" : "warning")
					);

			withSuccessColor(successCard, success);
			KpiCard taxCard = new KpiCard(VaadinIcon.CASH, "Steuerlast gesamt", "")
					.withSensitiveValue(taxes, FinanceUiDefaults.SYSTEM_CURRENCY, null)
					.withSecondaryText(buildTaxBreakdown(taxSummary))
					.withCompact(true)
					.withAlignItems(FlexComponent.Alignment.STRETCH)
					.withVariant((taxes != null && taxes.signum() > 0) ? "warning" : "muted");

			KpiCard capitalCard = new KpiCard(VaadinIcon.BULLSEYE, "Zielvermögen", "")
					.withSensitiveValue(requiredCapital, FinanceUiDefaults.SYSTEM_CURRENCY, null)
					.withSecondaryText("Erforderliches Kapital zur Deckung des Ruhestandsbedarfs")
					.withCompact(true)
					.withAlignItems(FlexComponent.Alignment.STRETCH)
					.withVariant("muted");
			kpiLayout.add(successCard, taxCard, capitalCard);
		}
		if (caseSnapshot != null && caseSnapshot.consultingCase() != null) {
			kpiLayout.add(new KpiCard(VaadinIcon.BRIEFCASE, planningText("advisor.plan-status"),
					displayMapper.formatCaseStatus(caseSnapshot.consultingCase().status()))
					.withSecondaryText(planningText("advisor.plan-status.copy"))
					.withCompact(true)
					.withAlignItems(FlexComponent.Alignment.STRETCH)
					.withVariant("muted"));
		}
		// A single snapshot with negative net worth is enough to add the liquidity-shortfall card.
		if (result != null && result.getSnapshots().stream().anyMatch(s -> s.getTotalNetWorth().signum() < 0)) {
			kpiLayout.add(new KpiCard(VaadinIcon.WARNING, "Liquiditätsengpass", "JA")
					.withSecondaryText("Mindestens ein Monat wird negativ")
					.withValueColorError(true)
					.withCompact(true)
					.withAlignItems(FlexComponent.Alignment.STRETCH)
					.withVariant("critical"));
		}
	}

	/**
	 * Rounds to one decimal with HALF_UP and then strips trailing zeros. For example, 72.45
	 * becomes 72.5%, and 80.00 becomes 80.0, which strips to 8E+1 and prints as 80% through
	 * toPlainString. Null prints as 0.0%.
	 */
	private String formatPercentage(BigDecimal value) {
		if (value == null) return "0.0%";
		return value.setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%";
	}

	/**
	 * Uses the same 80 and 60 bands as the success card's variant, so the hint text and the card
	 * colour agree.
	 */
	private String buildSuccessHint(BigDecimal success) {
		if (success == null) return "Keine Erfolgsrate";
		if (success.compareTo(new BigDecimal("80")) >= 0) return "Hohe Zielerreichung";
		if (success.compareTo(new BigDecimal("60")) >= 0) return "Solide, aber beobachten";
		return "Handlungsbedarf";
	}

	/**
	 * Lists income, wealth and capital-withdrawal taxes, each shown as "-" when null.
	 */
	private String buildTaxBreakdown(TaxSummary taxSummary) {
		if (taxSummary == null) return "Steueraufschlüsselung nicht verfügbar";
		return "Einkommen " + formatCompactAmount(taxSummary.totalIncomeTaxesPaid())
				+ " | Vermögen " + formatCompactAmount(taxSummary.totalWealthTaxesPaid())
				+ " | Kapitalbezug " + formatCompactAmount(taxSummary.totalCapitalWithdrawalTaxesPaid());
	}

	/**
	 * Colours the value green at 80 or more and red below 60. The band from 60 up to 80 keeps the
	 * default colour. The card is returned for chaining.
	 */
	private KpiCard withSuccessColor(KpiCard card, BigDecimal value) {
		if (value == null) return card;
		if (value.compareTo(new BigDecimal("80")) >= 0) {
			card.withValueColorSuccess(true);
			return card;
		}
		if (value.compareTo(new BigDecimal("60")) < 0) {
			card.withValueColorError(true);
			return card;
		}
		return card;
	}

	/**
	 * Draws the current plan and, when present, the baseline, using every third snapshot by list
	 * position: indexes 0, 3, 6 and so on. For example, 120 monthly snapshots give 40 points. The
	 * x-axis labels come only from the current result, so baseline points line up by position, not
	 * by date.
	 */
	private void updateChart(SimulationResult result) {
		chartContainer.removeAll();
		if (result.getSnapshots().isEmpty()) return;

		// Month labels such as a short month name plus year follow the locale supplied at render
		// time.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM yyyy", localeSupplier.get());
		List<Series<?>> seriesList = new ArrayList<>();

		// 1. Aktueller Plan
		Double[] totalData = result.getSnapshots().stream()
				.filter(s -> result.getSnapshots().indexOf(s) % 3 == 0)
				.map(s -> s.getTotalNetWorth().doubleValue())
				.toArray(Double[]::new);
		seriesList.add(new Series<>("Aktueller Plan", totalData));

		// 2. Ghost Baseline (if different)
		SimulationResult baseline = simulationState.getBaselineResult();
		// Compares by reference, so the very first run, where baseline and result are the same
		// object, draws a single line.
		if (baseline != null && baseline != result) {
			Double[] baselineData = baseline.getSnapshots().stream()
					.filter(s -> baseline.getSnapshots().indexOf(s) % 3 == 0)
					.map(s -> s.getTotalNetWorth().doubleValue())
					.toArray(Double[]::new);
			seriesList.add(new Series<>("Basisplan (Ghost)", baselineData));
		}

		String[] categories = result.getSnapshots().stream()
				.filter(s -> result.getSnapshots().indexOf(s) % 3 == 0)
				.map(s -> s.getDate().format(formatter))
				.toArray(String[]::new);

		ApexCharts chart = ApexChartsBuilder.get()
				.withChart(ChartBuilder.get()
						.withZoom(ZoomBuilder.get().withEnabled(false).build())
						.withType(Type.LINE)
						.withHeight("400px")
						.withToolbar(ToolbarBuilder.get().withShow(false).build())
						.build())
				.withSeries(seriesList.toArray(new Series[0]))
				.withColors("var(--app-primary-color)", "var(--app-shell-muted)")
				.withStroke(StrokeBuilder.get()
						.withCurve(Curve.SMOOTH)
						.withWidth(2.0)
						.withDashArray(List.of(0.0, 5.0)) // Solid current plan, dashed baseline
						.build())
				.withXaxis(XAxisBuilder.get().withCategories(categories).build())
				.withTooltip(TooltipBuilder.get().withShared(true).build())
				.build();

		// addCapitalEvents adds its marker legend to the container before the zoom controls and
		// chart are appended, so the legend renders above them.
		addCapitalEvents(chart, chartContainer, result, categories);
		chartContainer.add(FinanceChartZoomControls.categories(chart, categories), chart);
	}

	/**
	 * Resolves a key under the consulting.cockpit.view. prefix.
	 */
	private String planningText(String key) {
		return new I18nBuilder(this, "consulting.cockpit.view.").key(key).get();
	}

	/**
	 * Passes engine-supplied text through I18nBuilder as a literal, not as a key lookup.
	 */
	private String planningMessage(String value) {
		return new I18nBuilder(this, "").literal(value).get();
	}

	/**
	 * Rebuilds the advice tab in this order: the case overview, open tasks and data gaps,
	 * diagnostics, and recommendations. The tab gets the empty marker class when there is no
	 * active outcome or no recommendations. The class is removed only when recommendations are
	 * present.
	 */
	private void updateAdvice(ConsultingCaseSnapshot caseSnapshot) {
		tabAdviceContent.removeAll();
		if (caseSnapshot == null || caseSnapshot.activeOutcome() == null) {
			tabAdviceContent.add(new Span(planningText("advisor.empty")));
			tabAdvice.addClassName("simulation-advice-empty");
			return;
		}

		tabAdviceContent.add(createAdvisorSnapshotSection(caseSnapshot));
		if (!caseSnapshot.caseTasks().isEmpty() || !caseSnapshot.dataGaps().isEmpty()) {
			tabAdviceContent.add(createOpenItemsSection(caseSnapshot));
		}
		if (caseSnapshot.validationResult() != null && !caseSnapshot.validationResult().diagnostics().isEmpty()) {
			tabAdviceContent.add(createValidationWarningsSection(caseSnapshot.validationResult().diagnostics()));
		}
		if (caseSnapshot.activeOutcome() != null
				&& caseSnapshot.activeOutcome().recommendations() != null
				&& !caseSnapshot.activeOutcome().recommendations().recommendations().isEmpty()) {
			tabAdvice.removeClassName("simulation-advice-empty");
			tabAdviceContent.add(new H3("Handlungsempfehlungen"));
			for (ConsultingRecommendation recommendation : caseSnapshot.activeOutcome().recommendations().recommendations()) {
				tabAdviceContent.add(createRecommendationCard(recommendation));
			}
			return;
		}

		tabAdviceContent.add(new Span(planningText("advisor.empty")));
		tabAdvice.addClassName("simulation-advice-empty");
	}

	/**
	 * Builds the case overview: a header with the plan name or "Einzelprojektion", the status
	 * badge and a comparison line. Below it come the executive summary, four summary cards, a row
	 * of three facts, and up to three top risks and three top recommendations side by side.
	 */
	private Component createAdvisorSnapshotSection(ConsultingCaseSnapshot caseSnapshot) {
		VerticalLayout section = new VerticalLayout();
		section.setWidthFull();
		section.setPadding(true);
		section.setSpacing(true);
		section.addClassName("simulation-advisor-section");

		Div eyebrow = new Div(new Span(planningText("phase.case.context")));
		eyebrow.addClassName("simulation-section-eyebrow");

		H3 title = new H3(caseSnapshot.consultingCase().financialPlanName() != null
				? caseSnapshot.consultingCase().financialPlanName()
				: "Einzelprojektion");
		title.addClassName("simulation-section-title");

		Badge status = BadgeUtil.createBadge(displayMapper.formatCaseStatus(caseSnapshot.consultingCase().status()), BadgeUtil.BadgeStyle.CONTRAST);
		Span comparison = new Span(caseSnapshot.advisorSnapshot().comparisonHeadline());
		comparison.addClassName("simulation-muted-text");

		HorizontalLayout header = new HorizontalLayout();
		header.setWidthFull();
		header.setAlignItems(FlexComponent.Alignment.START);
		VerticalLayout titleBlock = new VerticalLayout(eyebrow, title, comparison);
		titleBlock.setPadding(false);
		titleBlock.setSpacing(false);
		titleBlock.addClassName("simulation-section-title-block");
		header.add(titleBlock, status);
		header.expand(titleBlock);

		Div executive = new Div(new Span(planningMessage(caseSnapshot.advisorSnapshot().executiveSummary())));
		executive.addClassName("simulation-executive-summary");

		// adviceSummaryLayout is a field reused on every render. Clearing it first stops the cards
		// from piling up.
		adviceSummaryLayout.removeAll();
		adviceSummaryLayout.add(
				createSnapshotCard(planningText("advisor.plan-id"), caseSnapshot.consultingCase().financialPlanId() != null
						? "FP-" + caseSnapshot.consultingCase().financialPlanId()
						: "Transient"),
				createSnapshotCard("Aktive Projektion", caseSnapshot.consultingCase().activeProjectionId() != null
						? String.valueOf(caseSnapshot.consultingCase().activeProjectionId())
						: "-"),
				createSnapshotCard("Annahmen", caseSnapshot.activeOutcome() != null
						&& caseSnapshot.activeOutcome().reportMetrics() != null
						&& caseSnapshot.activeOutcome().reportMetrics().retirementAssumptions() != null
						? formatAssumptions(caseSnapshot.activeOutcome().reportMetrics().retirementAssumptions())
						: "Standard"),
				createSnapshotCard("Nächster Schritt", caseSnapshot.advisorSnapshot().nextSteps().isEmpty()
						? "Kein offener Schritt"
						: planningMessage(caseSnapshot.advisorSnapshot().nextSteps().getFirst())));
		// Gives all four summary cards flex-grow so they share the row's width.
		adviceSummaryLayout.expand(
				adviceSummaryLayout.getComponentAt(0),
				adviceSummaryLayout.getComponentAt(1),
				adviceSummaryLayout.getComponentAt(2),
				adviceSummaryLayout.getComponentAt(3));

		HorizontalLayout facts = new HorizontalLayout(
				createSnapshotCard("Status", displayMapper.formatCaseStatus(caseSnapshot.consultingCase().status())),
				createSnapshotCard("Ruhestandsbedarf", caseSnapshot.activeOutcome().liquiditySummary() != null
						? formatCompactAmount(caseSnapshot.activeOutcome().liquiditySummary().requiredCapital())
						: "-"),
				createSnapshotCard("Puffer", caseSnapshot.activeOutcome().liquiditySummary() != null
						? FormatUtil.formatDecimal(caseSnapshot.activeOutcome().liquiditySummary().safetyMarginYears(), localeSupplier.get()) + " Jahre"
						: "-"));
		facts.setWidthFull();
		facts.expand(facts.getComponentAt(0), facts.getComponentAt(1), facts.getComponentAt(2));

		VerticalLayout risks = createSnapshotList("Top-Risiken", caseSnapshot.advisorSnapshot().topRisks());
		VerticalLayout recommendations = createSnapshotList("Top-Empfehlungen", caseSnapshot.advisorSnapshot().topRecommendations());
		HorizontalLayout detailRow = new HorizontalLayout(risks, recommendations);
		detailRow.setWidthFull();
		detailRow.expand(risks, recommendations);

		section.add(header, executive, adviceSummaryLayout, facts, detailRow);
		return section;
	}

	/**
	 * Summarises four retirement assumptions. The health-insurance amount is formatted as
	 * currency, and the three reserve rates go through formatPercentage, so a rate of 1.25 shows
	 * as 1.3%.
	 */
	private String formatAssumptions(RetirementAssumptions assumptions) {
		if (assumptions == null) return "-";
		return "KK " + formatCompactAmount(assumptions.healthInsuranceMonthlyChf()) + "/Mt"
				+ " | Unterhalt " + formatPercentage(assumptions.maintenanceReserveRate())
				+ " | Ersatz " + formatPercentage(assumptions.replacementReserveRate())
				+ " | Hypo " + formatPercentage(assumptions.mortgageInterestReserveRate());
	}

	/**
	 * Places the task column and the data-gap column side by side under one title.
	 */
	private Component createOpenItemsSection(ConsultingCaseSnapshot caseSnapshot) {
		VerticalLayout section = new VerticalLayout();
		section.setWidthFull();
		section.setPadding(true);
		section.setSpacing(true);
		section.addClassName("simulation-open-items-section");

		H3 title = new H3("Offene Aufgaben und Datenlücken");
		title.addClassName("simulation-section-title");

		VerticalLayout tasks = createCaseTaskList(caseSnapshot.caseTasks());
		VerticalLayout gaps = createDataGapList(caseSnapshot.dataGaps());
		HorizontalLayout detailRow = new HorizontalLayout(tasks, gaps);
		detailRow.setWidthFull();
		detailRow.expand(tasks, gaps);

		section.add(title, detailRow);
		return section;
	}

	/**
	 * Shows an approximation note when any diagnostic code contains "approximation". It then
	 * merges duplicate diagnostics, orders the groups by validationRank and shows at most four.
	 * Stream sorting is stable, so groups with equal rank keep the order in which they first
	 * appeared.
	 */
	private Component createValidationWarningsSection(List<ValidationDiagnostic> diagnostics) {
		VerticalLayout section = createOpenItemColumn("Diagnosehinweise");
		if (diagnostics == null || diagnostics.isEmpty()) {
			section.add(new Span("Keine Diagnosehinweise."));
			return section;
		}
		boolean hasApproximationHints = diagnostics.stream()
				.filter(Objects::nonNull)
				.map(ValidationDiagnostic::code)
				.filter(Objects::nonNull)
				.anyMatch(code -> code.contains("approximation"));
		if (hasApproximationHints) {
			Span approximationHint = new Span(
					"Einzelne Steuer-, FX- oder Verkaufseffekte werden hier bewusst nur indikativ modelliert.");
			approximationHint.addClassName("simulation-approximation-hint");
			section.add(approximationHint);
		}
		aggregateDiagnostics(diagnostics).stream()
				.sorted((left, right) -> Integer.compare(validationRank(left.diagnostic()), validationRank(right.diagnostic())))
				.limit(4)
				.forEach(entry -> section.add(createOpenItemRow(
						displayMapper.badgeText(entry.diagnostic().severity()),
						formatTitle(entry.diagnostic().messageKey(), entry.count()),
						formatDetail(entry.diagnostic().suggestedFix(), entry.count(), entry.locations()),
						entry.deepLink())));
		return section;
	}

	/**
	 * Lower ranks are listed first. A message key containing "fire", in any case, ranks 0, ahead
	 * even of blocking errors. Blocking diagnostics and errors rank 1, warnings 2, and info or a
	 * missing severity 3.
	 */
	private int validationRank(ValidationDiagnostic diagnostic) {
		if (diagnostic == null) return Integer.MAX_VALUE;
		String messageKey = diagnostic.messageKey() != null ? diagnostic.messageKey().toLowerCase(Locale.ROOT) : "";
		if (messageKey.contains("fire")) return 0;
		if (diagnostic.blocking()) return 1;
		return switch (diagnostic.severity() != null ? diagnostic.severity() : ValidationDiagnostic.Severity.INFO) {
			case ERROR -> 1;
			case WARNING -> 2;
			case INFO -> 3;
		};
	}

	/**
	 * Shows at most three items, each passed through planningMessage. An empty or null list shows
	 * a single placeholder line.
	 */
	private VerticalLayout createSnapshotList(String title, List<String> items) {
		VerticalLayout layout = new VerticalLayout();
		layout.setPadding(false);
		layout.setSpacing(true);
		layout.addClassName("simulation-list-card");

		Span headline = new Span(title);
		headline.addClassName("simulation-card-headline");
		layout.add(headline);

		if (items == null || items.isEmpty()) {
			layout.add(new Span("Keine offenen Punkte."));
			return layout;
		}

		items.stream().limit(3).forEach(item -> {
			Span bullet = new Span(planningMessage(item));
			bullet.addClassName("simulation-list-bullet");
			layout.add(bullet);
		});
		return layout;
	}

	/**
	 * Task groups keep their first-appearance order without sorting, and at most three are shown.
	 * Task rows never get a deep link.
	 */
	private VerticalLayout createCaseTaskList(List<CaseTask> caseTasks) {
		VerticalLayout layout = createOpenItemColumn("Priorisierte Aufgaben");
		if (caseTasks == null || caseTasks.isEmpty()) {
			layout.add(new Span("Keine offenen Aufgaben."));
			return layout;
		}
		aggregateTasks(caseTasks).stream()
				.limit(3)
				.forEach(entry -> layout.add(createOpenItemRow(
						displayMapper.badgeText(entry.task().priority()),
						formatTitle(entry.task().title(), entry.count()),
						formatDetail(entry.task().suggestedAction(), entry.count()))));
		return layout;
	}

	/**
	 * The whole data gap goes to badgeText, not just a severity. At most three groups are shown,
	 * each with its locations and a deep link when one can be built.
	 */
	private VerticalLayout createDataGapList(List<DataGap> dataGaps) {
		VerticalLayout layout = createOpenItemColumn("Diagnosehinweise");
		if (dataGaps == null || dataGaps.isEmpty()) {
			layout.add(new Span("Keine blockierenden Diagnosehinweise."));
			return layout;
		}
		aggregateDataGaps(dataGaps).stream()
				.limit(3)
				.forEach(entry -> layout.add(createOpenItemRow(
						displayMapper.badgeText(entry.dataGap()),
						formatTitle(entry.dataGap().messageKey(), entry.count()),
						formatDetail(entry.dataGap().suggestedFix(), entry.count(), entry.locations()),
						entry.deepLink())));
		return layout;
	}

	/**
	 * Groups diagnostics whose message key, suggested fix, severity and blocking flag are all
	 * equal. Nulls become the text "null" in the key, so they group together. The first diagnostic
	 * of a group supplies the displayed fields and the deep link, while later ones add to the
	 * count and contribute unseen locations. For example, hits on Portfolio#4 [amount],
	 * Portfolio#4 [amount] and Portfolio#7 [amount] give count 3 with two locations.
	 */
	private List<ValidationGroup> aggregateDiagnostics(List<ValidationDiagnostic> diagnostics) {
		if (diagnostics == null || diagnostics.isEmpty()) {
			return List.of();
		}
		Map<String, ValidationGroup> grouped = new LinkedHashMap<>();
		for (ValidationDiagnostic diagnostic : diagnostics) {
			if (diagnostic == null) continue;
			String key = diagnostic.messageKey() + "|" + diagnostic.suggestedFix() + "|" + diagnostic.severity() + "|" + diagnostic.blocking();
			// compute replaces the map value with a new record each time, because the group
			// records are immutable.
			grouped.compute(key, (ignored, existing) -> existing == null
					? ValidationGroup.initial(diagnostic, diagnosticLocation(diagnostic), buildDeepLink(diagnostic.entityType(), diagnostic.field()))
					: existing.increment(diagnosticLocation(diagnostic)));
		}
		return new ArrayList<>(grouped.values());
	}

	/**
	 * Same grouping idea as aggregateDiagnostics, keyed on title, suggested action and priority.
	 * Only a count is kept, with no locations or links.
	 */
	private List<TaskGroup> aggregateTasks(List<CaseTask> caseTasks) {
		if (caseTasks == null || caseTasks.isEmpty()) {
			return List.of();
		}
		Map<String, TaskGroup> grouped = new LinkedHashMap<>();
		for (CaseTask task : caseTasks) {
			if (task == null) continue;
			String key = task.title() + "|" + task.suggestedAction() + "|" + task.priority();
			grouped.compute(key, (ignored, existing) -> existing == null
					? new TaskGroup(task, 1)
					: existing.increment());
		}
		return new ArrayList<>(grouped.values());
	}

	/**
	 * Mirrors aggregateDiagnostics for data gaps, with the same key fields and the same first-wins
	 * rule for the displayed gap and deep link.
	 */
	private List<DataGapGroup> aggregateDataGaps(List<DataGap> dataGaps) {
		if (dataGaps == null || dataGaps.isEmpty()) {
			return List.of();
		}
		Map<String, DataGapGroup> grouped = new LinkedHashMap<>();
		for (DataGap dataGap : dataGaps) {
			if (dataGap == null) continue;
			String key = dataGap.messageKey() + "|" + dataGap.suggestedFix() + "|" + dataGap.severity() + "|" + dataGap.blocking();
			grouped.compute(key, (ignored, existing) -> existing == null
					? DataGapGroup.initial(dataGap, dataGapLocation(dataGap), buildDeepLink(dataGap.entityType(), dataGap.field()))
					: existing.increment(dataGapLocation(dataGap)));
		}
		return new ArrayList<>(grouped.values());
	}

	/**
	 * A count above one adds a suffix, so title X with count 3 becomes "X (3x)".
	 */
	private String formatTitle(String title, int count) {
		return count > 1 ? title + " (" + count + "x)" : title;
	}

	/**
	 * Translates first and appends the count afterwards, so the suffix stays outside the
	 * translated text.
	 */
	private String formatDetail(String detail, int count) {
		String translated = planningMessage(detail);
		return count > 1 ? translated + " (" + count + "x)" : translated;
	}

	/**
	 * Appends the affected locations to the detail. When the detail is blank or just "-", the
	 * location list stands alone after "Betroffen:". With no locations, the detail is returned
	 * unchanged.
	 */
	private String formatDetail(String detail, int count, List<String> locations) {
		String base = formatDetail(detail, count);
		String where = formatLocations(locations);
		if (where.isBlank()) {
			return base;
		}
		if (base == null || base.isBlank() || "-".equals(base)) {
			return "Betroffen: " + where;
		}
		return base + " | Betroffen: " + where;
	}

	private String formatLocations(List<String> locations) {
		if (locations == null || locations.isEmpty()) {
			return "";
		}
		return String.join(", ", locations);
	}

	/**
	 * Builds an entity#id [field] label, using Entity and ? when the type or id is missing. For
	 * example, Portfolio with id 12 and no field gives Portfolio#12 [-]. A non-null diagnostic
	 * always yields a non-blank label, so every one contributes a location.
	 */
	private String diagnosticLocation(ValidationDiagnostic diagnostic) {
		if (diagnostic == null) return "";
		String entity = diagnostic.entityType() != null ? diagnostic.entityType() : "Entity";
		String id = diagnostic.entityId() != null ? String.valueOf(diagnostic.entityId()) : "?";
		return entity + "#" + id + " [" + diagnosticFieldLabel(diagnostic.field()) + "]";
	}

	/**
	 * Same format as diagnosticLocation, but the raw field name is used without the model-hint
	 * label mapping.
	 */
	private String dataGapLocation(DataGap dataGap) {
		if (dataGap == null) return "";
		String entity = dataGap.entityType() != null ? dataGap.entityType() : "Entity";
		String id = dataGap.entityId() != null ? String.valueOf(dataGap.entityId()) : "?";
		String field = dataGap.field() != null ? dataGap.field() : "-";
		return entity + "#" + id + " [" + field + "]";
	}

	/**
	 * Returns a relative link to the projection detail view with a tab query. Unsaved projections
	 * without an id and the non-editable taxApproximation field get no link. For example, id 42
	 * and entity type ProjectionPortfolio give projection-detail/42?tab=portfolios.
	 */
	private String buildDeepLink(String entityType, String field) {
		if (projection == null || projection.getId() == null) {
			return null;
		}
		if (isNonEditableModelHintField(field)) {
			return null;
		}
		String tab = resolveProjectionTab(entityType, field);
		return "projection-detail/" + projection.getId() + "?tab=" + tab;
	}

	/**
	 * Only taxApproximation gets a readable label. Any other non-blank field name is shown as is.
	 */
	private String diagnosticFieldLabel(String field) {
		if (field == null || field.isBlank()) return "-";
		return switch (field) {
			case "taxApproximation" -> "Modellhinweis Steuerlogik";
			default -> field;
		};
	}

	private boolean isNonEditableModelHintField(String field) {
		return "taxApproximation".equals(field);
	}

	/**
	 * Case-insensitive substring checks run in order, and the first match wins. A timing field
	 * always goes to goals, whatever the entity type. Anything unmatched falls back to info.
	 */
	private String resolveProjectionTab(String entityType, String field) {
		String type = entityType != null ? entityType.toLowerCase(Locale.ROOT) : "";
		String normalizedField = field != null ? field.toLowerCase(Locale.ROOT) : "";
		if ("timing".equals(normalizedField)
				|| type.contains("recurringstream")
				|| type.contains("employmentincome")
				|| type.contains("financialgoal")) {
			return "goals";
		}
		if (type.contains("projectiontargetallocation")) {
			return "strategy";
		}
		if (type.contains("projectionportfolio") || type.contains("portfolio")) {
			return "portfolios";
		}
		if (type.contains("projectionrealestate") || type.contains("realestate")) {
			return "realestate";
		}
		return "info";
	}

	/**
	 * Headline-only card shared by the task, data-gap and diagnostic lists. Rows are appended by
	 * the callers.
	 */
	private VerticalLayout createOpenItemColumn(String title) {
		VerticalLayout layout = new VerticalLayout();
		layout.setPadding(false);
		layout.setSpacing(true);
		layout.addClassName("simulation-list-card");

		Span headline = new Span(title);
		headline.addClassName("simulation-card-headline");
		layout.add(headline);
		return layout;
	}

	private Div createOpenItemRow(String badgeText, String title, String detail) {
		return createOpenItemRow(badgeText, title, detail, null);
	}

	/**
	 * Missing badge, title or detail text is shown as "-". The anchor is added only for a
	 * non-blank link, and its relative href resolves against the current page.
	 */
	private Div createOpenItemRow(String badgeText, String title, String detail, String deepLink) {
		Div row = new Div();
		row.addClassName("simulation-open-item-row");

		Badge badge = BadgeUtil.createBadge(badgeText != null ? badgeText : "-", BadgeUtil.BadgeStyle.DEFAULT);
		badge.addClassName("simulation-open-item-badge");

		Span titleSpan = new Span(title != null ? title : "-");
		titleSpan.addClassName("simulation-open-item-title");

		Div detailDiv = new Div(new Span(detail != null ? detail : "-"));
		detailDiv.addClassName("simulation-open-item-detail");

		if (deepLink != null && !deepLink.isBlank()) {
			Anchor link = new Anchor(deepLink, "Zum Eintrag");
			link.addClassName("simulation-open-item-link");
			row.add(new Div(badge, titleSpan), detailDiv, link);
		} else {
			row.add(new Div(badge, titleSpan), detailDiv);
		}
		return row;
	}

	/**
	 * Label-and-value card used by the advice summary and facts rows. A null value shows as "-".
	 */
	private Div createSnapshotCard(String label, String value) {
		Div card = new Div();
		card.addClassName("simulation-snapshot-card");

		Span labelSpan = new Span(label);
		labelSpan.addClassName("simulation-snapshot-label");

		Span valueSpan = new Span(value != null ? value : "-");
		valueSpan.addClassName("simulation-snapshot-value");

		card.add(labelSpan, valueSpan);
		return card;
	}

	/**
	 * Null amounts show as "-" instead of a zero currency value.
	 */
	private String formatCompactAmount(BigDecimal value) {
		if (value == null) return "-";
		return FormatUtil.formatCurrency(value);
	}

	/**
	 * The recommendation's severity colour is used twice, for the left border and for the icon.
	 * The icon itself follows the category.
	 */
	private Component createRecommendationCard(ConsultingRecommendation recommendation) {
		VerticalLayout card = new VerticalLayout();
		card.setWidthFull();
		card.setPadding(true);
		card.setSpacing(false);
		card.addClassName("simulation-recommendation-card");
		card.getStyle().set("border-left", "6px solid " + getSeverityColor(recommendation.severity()));

		HorizontalLayout header = new HorizontalLayout();
		header.setWidthFull();
		header.setAlignItems(FlexComponent.Alignment.CENTER);

		Icon icon = getCategoryIcon(recommendation.category()).create();
		icon.setColor(getSeverityColor(recommendation.severity()));
		icon.setSize("var(--lumo-icon-size-m)");

		Span title = new Span(recommendation.title());
		title.addClassName("simulation-recommendation-title");

		header.add(icon, title);

		Div observation = new Div(new Span("Beobachtung: "), new Span(recommendation.observation()));
		observation.addClassNames("simulation-recommendation-copy", "simulation-recommendation-observation");

		Div recommendationText = new Div(new Span("Empfehlung: "), new Span(recommendation.recommendation()));
		recommendationText.addClassName("simulation-recommendation-action");

		Div rationale = new Div(new Span("Begründung: "), new Span(recommendation.rationale()));
		rationale.addClassName("simulation-recommendation-copy");

		Div expectedImpact = new Div(new Span("Erwartete Wirkung: "), new Span(recommendation.expectedImpact()));
		expectedImpact.addClassNames("simulation-recommendation-copy", "simulation-recommendation-impact");

		card.add(header, observation, recommendationText, rationale, expectedImpact);
		return card;
	}

	/**
	 * Each colour is a CSS custom property with a Lumo fallback, so it still resolves where the
	 * app-level variables are not defined.
	 */
	private String getSeverityColor(ConsultingRecommendation.Severity severity) {
		return switch (severity) {
			case CRITICAL -> "var(--app-feedback-error-text, var(--lumo-error-text-color))";
			case WARNING -> "var(--app-feedback-warning-text, var(--lumo-warning-text-color))";
			case INFO -> "var(--app-feedback-info-text, var(--lumo-primary-text-color))";
			default -> "var(--app-shell-muted, var(--lumo-secondary-text-color))";
		};
	}

	/**
	 * Categories without their own case fall back to the lightbulb icon.
	 */
	private VaadinIcon getCategoryIcon(ConsultingRecommendation.Category category) {
		return switch (category) {
			case LIQUIDITY -> VaadinIcon.CASH;
			case TAX -> VaadinIcon.INSTITUTION;
			case INVESTMENT -> VaadinIcon.CHART_LINE;
			case RISK -> VaadinIcon.SHIELD;
			case RETIREMENT -> VaadinIcon.UMBRELLA;
			default -> VaadinIcon.LIGHTBULB;
		};
	}

	/**
	 * The columns are a fixed-width date, a fixed-width sensitive net-worth amount, and a flexible
	 * column that joins the snapshot's journal entries with commas.
	 */
	private void configureGrid() {
		eventGrid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_ROW_STRIPES);
		eventGrid.setWidthFull();
		eventGrid.setHeight("350px");

		eventGrid.addColumn(s -> FormatUtil.formatDate(s.getDate(), localeSupplier.get()))
				.setHeader("Datum").setFlexGrow(0).setWidth("120px");

		eventGrid.addComponentColumn(s -> FormatUtil.createSensitiveAmount(s.getTotalNetWorth()))
				.setHeader("Vermögen").setFlexGrow(0).setWidth("150px").setTextAlign(ColumnTextAlign.END);

		eventGrid.addColumn(s -> s.getJournalEntries().stream()
						.map(this::formatJournalEntry)
						.collect(Collectors.joining(", ")))
				.setHeader("Ereignisse / Analyse").setFlexGrow(1);
	}

	/**
	 * Journal keys are translated without a prefix. The base currency is passed as null while no
	 * projection is set.
	 */
	private String formatJournalEntry(SimulationJournalEntry entry) {
		return SimulationJournalTextFormatter.format(entry,
				key -> new I18nBuilder(this, "").key(key).get(),
				projection == null ? null : projection.getBaseCurrency());
	}

	/**
	 * Only snapshots with journal entries become rows. The grid is hidden in presenter mode or
	 * when no snapshot has entries.
	 */
	private void updateGrid(SimulationResult result) {
		if (result == null || result.getSnapshots() == null) {
			return;
		}
		List<SimulationSnapshot> eventSnapshots = result.getSnapshots().stream()
				.filter(s -> !s.getJournalEntries().isEmpty())
				.toList();
		eventGrid.setItems(eventSnapshots);
		eventGrid.setVisible(!simulationState.isPresenterMode() && !eventSnapshots.isEmpty());
	}

	/**
	 * Draws one series per portfolio member, read from each snapshot's balance map by member id
	 * with missing entries as zero, plus the total net worth as the last series. It uses the same
	 * every-third-snapshot sampling as updateChart. Unlike the main chart, it shows the toolbar
	 * and sets no colours of its own.
	 */
	private void updateMatrixChart(SimulationResult result) {
		matrixChartContainer.removeAll();
		if (result.getSnapshots().isEmpty()) return;

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM yyyy", localeSupplier.get());
		List<Series<?>> seriesList = new ArrayList<>();

		if (projection != null && projection.getMembers() != null) {
			for (ProjectionPortfolio member : projection.getMembers()) {
				Long memberId = member.getId();
				String portfolioName = member.getPortfolio() != null ? member.getPortfolio().getName() : "Unbekannt";

				Double[] portfolioData = result.getSnapshots().stream()
						.filter(s -> result.getSnapshots().indexOf(s) % 3 == 0) // Nur jeden dritten Monat
						.map(s -> s.getPortfolioBalances().getOrDefault(memberId, BigDecimal.ZERO).doubleValue())
						.toArray(Double[]::new);

				seriesList.add(new Series<>(portfolioName, portfolioData));
			}
		}

		Double[] totalData = result.getSnapshots().stream()
				.filter(s -> result.getSnapshots().indexOf(s) % 3 == 0)
				.map(s -> s.getTotalNetWorth().doubleValue())
				.toArray(Double[]::new);
		seriesList.add(new Series<>("Gesamtvermögen", totalData));

		String[] categories = result.getSnapshots().stream()
				.filter(s -> result.getSnapshots().indexOf(s) % 3 == 0)
				.map(s -> s.getDate().format(formatter))
				.toArray(String[]::new);

		ApexCharts chart = ApexChartsBuilder.get()
				.withChart(ChartBuilder.get()
						.withZoom(ZoomBuilder.get().withEnabled(false).build())
						.withType(Type.LINE)
						.withHeight("400px")
						.withToolbar(ToolbarBuilder.get().withShow(true).build())
						.build())
				.withSeries(seriesList.toArray(new Series[0]))
				.withStroke(StrokeBuilder.get()
						.withCurve(Curve.SMOOTH)
						.withWidth(2.0)
						.build())
				.withXaxis(XAxisBuilder.get().withCategories(categories).build())
				.withTooltip(TooltipBuilder.get().withShared(true).build())
				.build();

		addCapitalEvents(chart, matrixChartContainer, result, categories);
		matrixChartContainer.add(FinanceChartZoomControls.categories(chart, categories), chart);
	}

	/**
	 * Annotates the chart with planned capital withdrawals between the first and last snapshot
	 * dates, and adds a marker legend to the container. sampledDates uses the same filter as the
	 * categories, so index i in one matches index i in the other. Callers return early on empty
	 * snapshots, so getFirst and getLast have elements.
	 */
	private void addCapitalEvents(ApexCharts chart, Div container,
	                              SimulationResult result, String[] categories) {
		if (projection == null) return;
		List<CapitalWithdrawalEvent> events = CapitalWithdrawalEvent.planned(projection.getMembers(),
				result.getSnapshots().getFirst().getDate(), result.getSnapshots().getLast().getDate());
		List<LocalDate> sampledDates = result.getSnapshots().stream()
				.filter(snapshot -> result.getSnapshots().indexOf(snapshot) % 3 == 0)
				.map(SimulationSnapshot::getDate)
				.toList();
		// Starts from an empty annotation set, whose x-axis markers are then replaced by the event
		// markers.
		Annotations annotations = CapitalWithdrawalMarkers.annotations(List.of());
		// Place each event on the sampled category closest to its date
		annotations.setXaxis(CapitalWithdrawalMarkers.markers(events, date -> {
			int closest = 0;
			long distance = Long.MAX_VALUE;
			for (int index = 0; index < sampledDates.size(); index++) {
				long candidate = Math.abs(sampledDates.get(index).toEpochDay() - date.toEpochDay());
				if (candidate < distance) {
					closest = index;
					distance = candidate;
				}
			}
			return categories[closest];
		}));
		chart.setAnnotations(annotations);
		container.add(new CapitalWithdrawalMarkers(events, localeSupplier.get()));
	}

	/**
	 * Detaches the what-if row from the visual tab so a caller can place it elsewhere. Its
	 * bindings stay active, so edits still drive simulations. Padding is dropped and the row is
	 * forced visible.
	 */
	public HorizontalLayout takeWhatIfControls() {
		tabVisualContent.remove(whatIfLayout);
		whatIfLayout.setPadding(false);
		whatIfLayout.setVisible(true);
		return whatIfLayout;
	}

	public void setWhatIfVisible(boolean visible) {
		whatIfLayout.setVisible(visible);
	}

	/**
	 * These getters return the bound field instances, so outside changes to their values flow into
	 * SimulationState like user edits.
	 */
	public IntegerField getWhatIfRetirementAgeField() {
		return whatIfRetirementAge;
	}

	public NumberField getWhatIfSavingRateField() {
		return whatIfSavingRate;
	}

	public NumberField getWhatIfReturnRateField() {
		return whatIfReturnRate;
	}

	public ConfidenceIndicator getConfidenceIndicator() {
		return confidenceIndicator;
	}

	/**
	 * Rebuilds the columns for the current projection's members. The date column is frozen at the
	 * start, there is one balance column per member, and the total is frozen at the end. Each
	 * lambda captures its own memberId, so every column reads its own portfolio's balance.
	 */
	private void setupPathGrid() {
		pathGrid.removeAllColumns();
		if (projection == null) return;

		// 1. Datumsspalte
		pathGrid.addColumn(s -> FormatUtil.formatDate(s.getDate(), localeSupplier.get()))
				.setHeader("Monat / Jahr")
				.setFrozen(true)
				.setWidth("130px")
				.setFlexGrow(0);

		// 2. Dynamische Portfolio-Spalten
		if (projection.getMembers() != null) {
			for (ProjectionPortfolio member : projection.getMembers()) {
				Long memberId = member.getId();
				String portfolioName = member.getPortfolio() != null ? member.getPortfolio().getName() : "Unbekannt";

				pathGrid.addComponentColumn(s -> {
							BigDecimal balance = s.getPortfolioBalances().getOrDefault(memberId, BigDecimal.ZERO);
							Span span = FormatUtil.createSensitiveAmount(balance);
							// Zero balances get a class so they can be styled apart from real
							// amounts.
							if (balance.signum() == 0) {
								span.addClassName("simulation-zero-balance");
							}
							return span;
						})
						.setHeader(portfolioName)
						.setTextAlign(ColumnTextAlign.END)
						.setAutoWidth(true)
						.setResizable(true);
			}
		}

		pathGrid.addComponentColumn(s -> FormatUtil.createSensitiveAmount(s.getTotalNetWorth()))
				.setHeader("Gesamt")
				.setFrozenToEnd(true)
				.setTextAlign(ColumnTextAlign.END)
				.setWidth("160px")
				.setFlexGrow(0);
	}

	/**
	 * Immutable group of identical diagnostics. increment copies the location list, adds the
	 * location only if it is new and non-blank, and raises the count. The diagnostic and deep link
	 * from the first occurrence are kept.
	 */
	private record ValidationGroup(ValidationDiagnostic diagnostic, int count, List<String> locations, String deepLink) {
		static ValidationGroup initial(ValidationDiagnostic diagnostic, String location, String deepLink) {
			List<String> values = new ArrayList<>();
			if (location != null && !location.isBlank()) {
				values.add(location);
			}
			return new ValidationGroup(diagnostic, 1, values, deepLink);
		}

		ValidationGroup increment(String location) {
			List<String> values = new ArrayList<>(locations);
			if (location != null && !location.isBlank() && !values.contains(location)) {
				values.add(location);
			}
			return new ValidationGroup(diagnostic, count + 1, values, deepLink);
		}
	}

	/**
	 * Counts repeats of one task. The task shown is the first one seen with that key.
	 */
	private record TaskGroup(CaseTask task, int count) {
		TaskGroup increment() {
			return new TaskGroup(task, count + 1);
		}
	}

	/**
	 * Data-gap counterpart of ValidationGroup, with the same copy-on-increment and
	 * duplicate-location rules.
	 */
	private record DataGapGroup(DataGap dataGap, int count, List<String> locations, String deepLink) {
		static DataGapGroup initial(DataGap dataGap, String location, String deepLink) {
			List<String> values = new ArrayList<>();
			if (location != null && !location.isBlank()) {
				values.add(location);
			}
			return new DataGapGroup(dataGap, 1, values, deepLink);
		}

		DataGapGroup increment(String location) {
			List<String> values = new ArrayList<>(locations);
			if (location != null && !location.isBlank() && !values.contains(location)) {
				values.add(location);
			}
			return new DataGapGroup(dataGap, count + 1, values, deepLink);
		}
	}
}
