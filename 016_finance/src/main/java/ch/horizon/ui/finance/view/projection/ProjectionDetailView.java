/*
 * Shows one projection, chosen by the id in the URL, as five tabs under a bar of key figures, with
 * editors for its portfolio members, target allocations, real estate, cash-flow streams and goals.
 * setParameter loads the projection with its associations, and refreshGrids reloads the related
 * lists into a shared ProjectionDetailViewState. The effects registered in the constructor and in
 * bindGridItems then push those lists into the tab badges, the grids and the timeline chart. The
 * content area is rebuilt whenever the selected tab changes; only the info form is built once and
 * kept. Each add, edit or delete goes through a dialog or a confirmation and then calls
 * refreshGrids, so what is shown follows the stored data.
 */
package ch.horizon.ui.finance.view.projection;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.domain.plan.FinancialPlanSearch;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.service.cashflow.EmploymentIncomeService;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.plan.FinancialPlanService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.finance.service.projection.ProjectionCloneService;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.finance.service.projection.ProjectionRealEstateService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.projection.ProjectionTargetAllocationService;
import ch.horizon.finance.service.property.AffordabilityService;
import ch.horizon.finance.service.simulation.MonteCarloRunnerService;
import ch.horizon.finance.service.simulation.ScenarioService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.finance.dialog.cashflow.EmploymentIncomeDialog;
import ch.horizon.ui.finance.dialog.cashflow.RecurringStreamDialog;
import ch.horizon.ui.finance.dialog.plan.FinancialGoalDialog;
import ch.horizon.ui.finance.dialog.projection.ProjectionPortfolioDialog;
import ch.horizon.ui.finance.dialog.projection.ProjectionTargetAllocationDialog;
import ch.horizon.ui.finance.form.projection.ProjectionForm;
import ch.horizon.ui.finance.service.SimulationReportRenderer;
import ch.horizon.ui.finance.util.FinanceUiDefaults;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.Annotations;
import com.github.appreciated.apexcharts.config.annotations.XAxisAnnotations;
import com.github.appreciated.apexcharts.config.annotations.builder.AnnotationStyleBuilder;
import com.github.appreciated.apexcharts.config.annotations.builder.LabelBuilder;
import com.github.appreciated.apexcharts.config.annotations.builder.XAxisAnnotationsBuilder;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.LegendBuilder;
import com.github.appreciated.apexcharts.config.builder.PlotOptionsBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ToolbarBuilder;
import com.github.appreciated.apexcharts.config.plotoptions.builder.BarBuilder;
import com.github.appreciated.apexcharts.config.xaxis.XAxisType;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.tabs.TabsVariant;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;
import com.vaadin.flow.spring.data.VaadinSpringDataHelpers;

import jakarta.annotation.security.RolesAllowed;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance on each request for the bean, so the page
 * state held in the fields below belongs to one view instance.
 */
@Component
@Scope("prototype")
@Route(value = "projection-detail", layout = AdminLayout.class)
@RolesAllowed("USER")
public class ProjectionDetailView extends BaseView implements HasUrlParameter<Long> {

	/**
	 * Services used directly by this view or handed on to the form and dialogs it creates.
	 */
	private final ProjectionService projectionService;
	private final PortfolioService portfolioService;
	private final ScenarioService scenarioService;
	/**
	 * Persists and deletes ProjectionPortfolio entries, the projection's portfolio members, and is
	 * also handed to the form and the member dialog.
	 */
	private final ProjectionPortfolioService memberService;
	private final PortfolioSnapshotService snapshotService;
	private final RecurringStreamService recurringStreamService;
	private final EmploymentIncomeService employmentIncomeService;
	private final FinancialGoalService financialGoalService;
	private final ProjectionTargetAllocationService targetAllocationService;
	private final ProjectionRealEstateService realEstateService;
	/**
	 * Supplies the real-estate tab's content; a new object is requested each time that tab is
	 * shown.
	 */
	private final ObjectProvider<ProjectionRealEstateRelationView> realEstateViewProvider;
	private final PersonaService personaService;
	private final FinancialPlanService financialPlanService;
	private final SimulationReportRenderer reportRenderer;
	private final ProjectionCloneService cloneService;
	private final MonteCarloRunnerService monteCarloRunnerService;
	private final AffordabilityService affordabilityService;
	/**
	 * Only passed on to ProjectionForm; this class does not read the time from it.
	 */
	private final Clock clock;

	/**
	 * The loaded projection; null until setParameter finds one, and most builders and handlers
	 * return early while it is null.
	 */
	private Projection projection;
	/**
	 * Holds the member, target allocation, stream and goal lists that refreshGrids loads; its
	 * signals drive the badges, the grids and the timeline.
	 */
	private final ProjectionDetailViewState viewState = new ProjectionDetailViewState();

	private final Button buttonBack = new Button(VaadinIcon.ARROW_LEFT.create());
	private final Button btnClone = new Button(VaadinIcon.COPY.create());
	private final Button btnStartSimulation = new Button();
	private final Tabs tabs = new Tabs();
	/**
	 * Set from the tab query parameter; true makes the goals tab open on its goals sub-tab instead
	 * of the streams sub-tab. It is read with peek, so setting it rebuilds nothing by itself.
	 */
	private final ValueSignal<Boolean> financialGoalsRequested = new ValueSignal<>(false);
	/**
	 * Holds the selected tab's content; updateContent empties and refills it.
	 */
	private final Div content = new Div();
	private final com.vaadin.flow.component.orderedlayout.FlexLayout kpiBar = new com.vaadin.flow.component.orderedlayout.FlexLayout();

	/**
	 * The tab labels start as empty Spans and get their text in translateView.
	 */
	private Tab tabInfo;
	private Tab tabStrategy;
	private Tab tabRealEstate;
	private Tab tabGoals;
	private Tab tabPortfolios;
	/**
	 * Count badges on the tab headers, hidden whenever their count is zero.
	 */
	private final Badge strategyBadge = new Badge();
	private final Badge goalsBadge = new Badge();
	private final Badge portfoliosBadge = new Badge();
	/**
	 * Badges on the goals tab's two sub-tabs; null until that tab is first shown, then replaced on
	 * each rebuild, so updateTimelineBadges writes to the ones on screen.
	 */
	private Badge streamsSubBadge;
	private Badge goalsSubBadge;

	/**
	 * Built on the first showing of the info tab with a projection, then reused on later showings.
	 */
	private ProjectionForm projectionForm;
	/**
	 * Grids are recreated each time their tab is shown; each field keeps the latest one.
	 */
	private Grid<ProjectionTargetAllocation> targetAllocationGrid;
	private Grid<ProjectionPortfolio> portfolioGrid;
	private Grid<CashflowSource> streamGrid;
	private Grid<FinancialGoal> goalGrid;

	/**
	 * One chart container reused across showings of the goals tab; updateTimeline swaps the chart
	 * inside it.
	 */
	private final Div timelineContainer = new Div();

	public ProjectionDetailView(NavigationService navigationService,
			ProjectionService projectionService,
			PortfolioService portfolioService,
			ScenarioService scenarioService,
			ProjectionPortfolioService memberService,
			PortfolioSnapshotService snapshotService,
			RecurringStreamService recurringStreamService,
			EmploymentIncomeService employmentIncomeService,
			FinancialGoalService financialGoalService,
			ProjectionTargetAllocationService targetAllocationService,
			ProjectionRealEstateService realEstateService,
			ObjectProvider<ProjectionRealEstateRelationView> realEstateViewProvider,
			PersonaService personaService,
			FinancialPlanService financialPlanService,
			SimulationReportRenderer reportRenderer,
			ProjectionCloneService cloneService,
			MonteCarloRunnerService monteCarloRunnerService,
			AffordabilityService affordabilityService,
			Clock clock) {
		super(navigationService);
		this.projectionService = projectionService;
		this.portfolioService = portfolioService;
		this.scenarioService = scenarioService;
		this.memberService = memberService;
		this.snapshotService = snapshotService;
		this.recurringStreamService = recurringStreamService;
		this.employmentIncomeService = employmentIncomeService;
		this.financialGoalService = financialGoalService;
		this.targetAllocationService = targetAllocationService;
		this.realEstateService = realEstateService;
		this.realEstateViewProvider = realEstateViewProvider;
		this.personaService = personaService;
		this.financialPlanService = financialPlanService;
		this.reportRenderer = reportRenderer;
		this.cloneService = cloneService;
		this.monteCarloRunnerService = monteCarloRunnerService;
		this.affordabilityService = affordabilityService;
		this.clock = clock;

		// The layout is built first, so the badges and the timeline container exist before the
		// effects below first run.
		configureLayout();
		// Each effect reruns its update whenever the signal it reads gets a new value, so a
		// refreshGrids call alone updates the portfolio badge, the strategy badge and the
		// timeline. The effects are owned by this view.
		Signal.effect(this, () -> updatePortfolioBadge(viewState.membersSignal().get()));
		Signal.effect(this, () -> updateStrategyBadge(viewState.targetAllocationsSignal().get()));
		Signal.effect(this, () -> applyTimelinePresentation(viewState.timelineSignal().get()));
	}

	private void configureLayout() {
		buttonBack.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		// Always returns to the projection list, whether or not anything was loaded.
		buttonBack.addClickListener(e -> navigationService.navigate(ProjectionView.class));

		btnClone.addThemeVariants(ButtonVariant.LUMO_CONTRAST);
		btnClone.addClickListener(e -> cloneCurrentProjection());

		btnStartSimulation.setIcon(VaadinIcon.ROCKET.create());
		btnStartSimulation.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_LARGE);
		// Opens the simulation cockpit for the current projection's id; does nothing before a
		// projection is loaded.
		btnStartSimulation.addClickListener(e -> {
			if (projection != null) {
				navigationService.navigate(SimulationCockpitView.class, projection.getId());
			}
		});

		// Each tab holds an icon and a label Span, plus a count badge for strategy, goals and
		// portfolios; the label must come before the badge, because translateView sets the first
		// Span child.
		tabInfo = new Tab(VaadinIcon.INFO_CIRCLE.create(), new Span());
		Span strategyLabel = new Span();
		strategyBadge.addThemeVariants(BadgeVariant.CONTRAST, BadgeVariant.SMALL);
		strategyBadge.addClassName("projection-tab-badge");
		tabStrategy = new Tab(VaadinIcon.AUTOMATION.create(), strategyLabel, strategyBadge);
		tabRealEstate = new Tab(VaadinIcon.HOME.create(), new Span());
		Span goalsLabel = new Span();
		goalsBadge.addThemeVariants(BadgeVariant.CONTRAST, BadgeVariant.SMALL);
		goalsBadge.addClassName("projection-tab-badge");
		tabGoals = new Tab(VaadinIcon.TROPHY.create(), goalsLabel, goalsBadge);
		Span portfoliosLabel = new Span();
		portfoliosBadge.addThemeVariants(BadgeVariant.CONTRAST, BadgeVariant.SMALL);
		portfoliosBadge.addClassName("projection-tab-badge");
		tabPortfolios = new Tab(VaadinIcon.CHART.create(), portfoliosLabel, portfoliosBadge);

		// The display order differs from the creation order, with portfolios second. Any selection
		// change rebuilds the content area.
		tabs.add(tabInfo, tabPortfolios, tabStrategy, tabRealEstate, tabGoals);
		tabs.setWidthFull();
		tabs.addSelectedChangeListener(e -> updateContent());

		content.setSizeFull();
		content.addClassName("projection-detail-content");

		kpiBar.setWidthFull();
		kpiBar.addClassName("projection-detail-kpi-bar");
		kpiBar.setFlexWrap(com.vaadin.flow.component.orderedlayout.FlexLayout.FlexWrap.WRAP);

		// The timeline container is not added here; showGoalsTab places it inside the goals
		// layout.
		add(new HorizontalLayout(buttonBack, btnClone, btnStartSimulation), tabs, kpiBar, content);

		timelineContainer.setWidthFull();
		// A minimum height and no flex shrink keep the chart area from collapsing inside the
		// vertical goals layout.
		timelineContainer.setMinHeight("300px");
		timelineContainer.getStyle().set("flex-shrink", "0");
	}

	@Override
	protected void translateView() {
		// Sets the button and tab texts from the current locale's messages, then recomputes the
		// badges and the KPI cards, whose labels are translated too.
		buttonBack.setText(i18n("button.back_to_overview").prefix("global.").get());
		btnClone.setTooltipText(i18n("button.clone.tooltip").get());
		btnStartSimulation.setText(i18n("button.open-risk").get());

		// Skipped while the tab objects are not built yet.
		if (tabInfo != null) {
			((Span) tabInfo.getChildren().filter(c -> c instanceof Span).findFirst().get())
					.setText(i18n("tab.info").get());
			((Span) tabStrategy.getChildren().filter(c -> c instanceof Span).findFirst().get())
					.setText(i18n("tab.strategy").get());
			((Span) tabRealEstate.getChildren().filter(c -> c instanceof Span).findFirst().get())
					.setText(i18n("tab.realestate").get());
			((Span) tabGoals.getChildren().filter(c -> c instanceof Span).findFirst().get())
					.setText(i18n("tab.goals").get());
			((Span) tabPortfolios.getChildren().filter(c -> c instanceof Span).findFirst().get())
					.setText(i18n("tab.portfolios").get());
		}

		// Recomputing here means the first load after setParameter, and any later call, shows
		// current counts and labels.
		updateTabBadges();
		updateKpiBar();
	}

	/**
	 * Rebuilt from nothing on every call, so no old cards remain; with no projection the bar stays
	 * empty.
	 */
	private void updateKpiBar() {
		kpiBar.removeAll();
		if (projection == null) return;

		// The calculated start value is shown through withSensitiveValue in the system currency.
		BigDecimal startCapital = projection.getCalculatedStartValue();
		kpiBar.add(new KpiCard(VaadinIcon.WALLET, i18n("grid.startValue").get(), "")
				.withSensitiveValue(startCapital, FinanceUiDefaults.SYSTEM_CURRENCY, null)
				.withCompact(true).withVariant("positive"));

		kpiBar.add(new KpiCard(VaadinIcon.CALENDAR_CLOCK, i18n("targetYear").get(),
				String.valueOf(projection.getTargetYear()))
				.withCompact(true).withVariant("muted"));

		// A null persona list counts as zero, so a projection with no personas shows 0.
		int personaCount = projection.getInvolvedPersonas() != null ? projection.getInvolvedPersonas().size() : 0;
		kpiBar.add(new KpiCard(VaadinIcon.USERS, i18n("personas").get(), String.valueOf(personaCount))
				.withCompact(true).withVariant("muted"));

		// The scenario card appears only when a scenario is set, so the bar holds three or four
		// cards.
		if (projection.getScenario() != null) {
			kpiBar.add(new KpiCard(VaadinIcon.GLOBE, i18n("scenario").get(), projection.getScenario().getName())
					.withCompact(true).withVariant("warning"));
		}
	}

	private void updateContent() {
		// Only the selected tab is built, so switching tabs builds its grids anew; only the info
		// form is kept between showings, as the cached projectionForm.
		content.removeAll();
		Tab selectedTab = tabs.getSelectedTab();
		if (selectedTab.equals(tabInfo)) {
			showInfoTab();
		} else if (selectedTab.equals(tabStrategy)) {
			showStrategyTab();
		} else if (selectedTab.equals(tabRealEstate)) {
			showRealEstateTab();
		} else if (selectedTab.equals(tabGoals)) {
			showGoalsTab();
		} else if (selectedTab.equals(tabPortfolios)) {
			showPortfoliosTab();
		}
	}

	private void updateTabBadges() {
		// Does nothing before a projection is loaded.
		if (projection == null) {
			return;
		}
		// Pushes the current state into all badges directly, for calls outside the effects such as
		// the one from translateView.
		updatePortfolioBadge(viewState.getMembers());
		updateStrategyBadge(viewState.getTargetAllocations());
		// A TimelineState is assembled from the current streams and goals, the same two lists the
		// timeline effect passes in.
		updateTimelineBadges(new ProjectionDetailViewState.TimelineState(viewState.getStreams(), viewState.getGoals()));
	}

	private void updatePortfolioBadge(List<ProjectionPortfolio> members) {
		int portfolioCount = members.size();
		portfoliosBadge.setText(String.valueOf(portfolioCount));
		// Hidden at zero, so a projection without members shows no portfolio badge.
		portfoliosBadge.setVisible(portfolioCount > 0);
	}

	private void updateStrategyBadge(List<ProjectionTargetAllocation> targetAllocations) {
		strategyBadge.setText(String.valueOf(targetAllocations.size()));
		strategyBadge.setVisible(!targetAllocations.isEmpty());
	}

	private void updateTimelineBadges(ProjectionDetailViewState.TimelineState state) {
		List<CashflowSource> streams = state.streams();
		List<FinancialGoal> goals = state.goals();

		// Only RecurringStream entries count for the streams sub-badge; EmploymentIncome entries
		// are left out there.
		int streamCount = (int) streams.stream().filter(RecurringStream.class::isInstance).count();
		int goalCount = goals.size();
		// The goals tab badge counts every cash-flow source plus every goal. Example: two
		// recurring streams, one employment income and three goals give 6 on the tab, 2 on the
		// streams sub-tab and 3 on the goals sub-tab.
		int totalGoals = streams.size() + goalCount;

		goalsBadge.setText(String.valueOf(totalGoals));
		goalsBadge.setVisible(totalGoals > 0);

		// The sub-badges exist only after the goals tab has been shown once.
		if (streamsSubBadge != null) {
			streamsSubBadge.setText(String.valueOf(streamCount));
			streamsSubBadge.setVisible(streamCount > 0);
		}
		if (goalsSubBadge != null) {
			goalsSubBadge.setText(String.valueOf(goalCount));
			goalsSubBadge.setVisible(goalCount > 0);
		}
	}

	private Badge createBadge() {
		// Sub-tab badges start empty and hidden until updateTimelineBadges sets a count.
		Badge badge = BadgeUtil.createBadge("", BadgeUtil.BadgeStyle.CONTRAST, BadgeVariant.SMALL);
		badge.addClassName("projection-tab-badge");
		badge.setVisible(false);
		return badge;
	}

	private void showInfoTab() {
		// The readiness banner is built anew on each showing, so it reflects the projection's
		// current fields.
		if (projection != null) {
			content.add(createReadinessBanner());
		}
		// The form is built on the first showing with a projection and then kept; setEntity binds
		// it to that projection, setMode(false) is applied, and each save event persists the
		// projection through projectionService.
		if (projectionForm == null && projection != null) {
			// Lookup providers for the form's selectors, each paging through the matching service.
			DataProvider<Portfolio, String> portfolioDataProvider = createDataProvider(portfolioService, PortfolioSearch::new);
			DataProvider<Scenario, String> scenarioDataProvider = createDataProvider(scenarioService, ScenarioSearch::new);
			DataProvider<Persona, String> personaDataProvider = createDataProvider(personaService, PersonaSearch::new);
			DataProvider<FinancialPlan, String> financialPlanDataProvider = createDataProvider(financialPlanService, FinancialPlanSearch::new);

			projectionForm = new ProjectionForm(portfolioDataProvider, scenarioDataProvider, personaDataProvider,
					financialPlanDataProvider, memberService, snapshotService, clock);
			projectionForm.setEntity(projection);
			projectionForm.setMode(false);
			projectionForm.addListener(BaseEntityForm.SaveEvent.class, e -> projectionService.saveEntity(projection));
		}
		if (projectionForm != null) {
			content.add(projectionForm);
		}
	}

	private Div createReadinessBanner() {
		// The banner has a success- or warning-coloured left border, a ready or incomplete title,
		// and either a ready text or a checklist of missing fields.
		Div banner = new Div();
		banner.addClassName("projection-readiness-banner");
		banner.getStyle().set("border-left", projection != null && projection.isReadyForSimulation()
				? "4px solid var(--lumo-success-color)"
				: "4px solid var(--lumo-warning-color)");

		Span title = new Span(projection.isReadyForSimulation()
				? i18n("readiness.ready.title").get()
				: i18n("readiness.incomplete.title").get());
		title.addClassName("projection-readiness-title");

		Div details = new Div();
		if (projection.isReadyForSimulation()) {
			details.setText(i18n("readiness.ready.copy").get());
		} else {
			// Six fields are checked one by one, and each gap adds one translated line.
			List<String> missing = new ArrayList<>();
			// A blank name counts as missing, for example a name of only spaces.
			if (projection.getName() == null || projection.getName().isBlank()) {
				missing.add(i18n("readiness.name").get());
			}
			if (projection.getScenario() == null) {
				missing.add(i18n("readiness.scenario").get());
			}
			if (projection.getSimulationStart() == null) {
				missing.add(i18n("readiness.simulation-start").get());
			}
			if (projection.getTargetYear() == null) {
				missing.add(i18n("readiness.target-year").get());
			}
			if (projection.getInvolvedPersonas() == null || projection.getInvolvedPersonas().isEmpty()) {
				missing.add(i18n("readiness.personas").get());
			}
			if (projection.getPrimaryCashMember() == null) {
				missing.add(i18n("readiness.primary-cash").get());
			}
			// isReadyForSimulation can be false even when none of these six checks fails; then a
			// generic incomplete text is shown instead of an empty checklist.
			if (missing.isEmpty()) {
				details.setText(i18n("readiness.incomplete.copy").get());
			} else {
				VerticalLayout checklist = new VerticalLayout();
				checklist.addClassName("projection-readiness-checklist");
				checklist.setPadding(false);
				checklist.setSpacing(false);
				checklist.add(new Span(i18n("readiness.missing").get()));
				// Each missing item becomes a bullet line under the heading.
				for (String item : missing) {
					checklist.add(new Span("• " + item));
				}
				details.add(checklist);
			}
		}

		banner.add(title, details);
		return banner;
	}

	private void showStrategyTab() {
		if (projection == null) return;

		VerticalLayout layout = new VerticalLayout();
		layout.setPadding(false);
		layout.setSpacing(true);
		layout.setSizeFull();

		HorizontalLayout header = new HorizontalLayout(new H3(
			i18n("section.targetAllocation").prefix("projection.detail.view.").get()));
		header.setWidthFull();
		header.setAlignItems(FlexComponent.Alignment.BASELINE);

		Button btnAdd = new Button(VaadinIcon.PLUS.create());
		btnAdd.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
		// A new allocation starts linked to this projection with no asset class and zero percent,
		// and opens in a new dialog.
		btnAdd.addClickListener(e -> {
			ProjectionTargetAllocationDialog dialog = createTargetAllocationDialog();
			dialog.edit(new ProjectionTargetAllocation(projection, null, BigDecimal.ZERO));
		});
		header.add(btnAdd);

		targetAllocationGrid = new Grid<>(ProjectionTargetAllocation.class);
		targetAllocationGrid.removeAllColumns();
		targetAllocationGrid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_ROW_STRIPES);
		targetAllocationGrid.setHeight("500px");

		// The asset class enum name is lower-cased to form the translation key under assetclass.
		targetAllocationGrid.addColumn(item ->
			i18n(item.getAssetClass().name().toLowerCase()).prefix("assetclass.").get())
			.setHeader(i18n("grid.assetClass").prefix("projection.detail.view.").get());

		// Trailing zeros are dropped and plain notation is kept, so 25.00 shows as 25%, 12.50 as
		// 12.5% and 100 as 100%.
		targetAllocationGrid.addColumn(item ->
			item.getTargetPercentage().stripTrailingZeros().toPlainString() + "%")
			.setHeader(i18n("grid.targetPercentage").prefix("projection.detail.view.").get());

		// Each row gets edit and delete buttons that act on that row's entity.
		targetAllocationGrid.addComponentColumn(item -> {
			HorizontalLayout actions = new HorizontalLayout();
			actions.setSpacing(false);

			Button edit = new Button(VaadinIcon.PENCIL.create());
			edit.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
			edit.setTooltipText(i18n("action.edit.tooltip").prefix("global.").get());
			edit.addClickListener(e -> {
				ProjectionTargetAllocationDialog dialog = createTargetAllocationDialog();
				dialog.edit(item);
			});

			Button del = new Button(VaadinIcon.TRASH.create());
			del.addThemeVariants(ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_TERTIARY_INLINE);
			del.setTooltipText(i18n("action.delete.tooltip").prefix("global.").get());
			del.addClickListener(e -> confirmDeleteTargetAllocation(item));

			actions.add(edit, del);
			return actions;
		}).setWidth("100px").setFlexGrow(0);
		// From here on the grid's items follow the target allocations signal.
		bindGridItems(targetAllocationGrid, viewState.targetAllocationsSignal());

		layout.add(header, targetAllocationGrid);
		content.add(layout);
	}

	private ProjectionTargetAllocationDialog createTargetAllocationDialog() {
		// A new dialog on each use; save and delete reload all lists, so the strategy badge and
		// grid update through their effects.
		ProjectionTargetAllocationDialog dialog = new ProjectionTargetAllocationDialog(targetAllocationService, projection);
		dialog.addSaveListener(e -> refreshGrids());
		dialog.addDeleteListener(e -> refreshGrids());
		return dialog;
	}

	private void confirmDeleteTargetAllocation(ProjectionTargetAllocation item) {
		new ConfirmDialog(
			i18n("dialog.confirm.delete.title").prefix("global.").get(),
			i18n("dialog.confirm.delete.message_single").prefix("global.").get(),
			i18n("button.delete").prefix("global.").get(),
			i18n("button.cancel").prefix("global.").get(),
			() -> {
				// Deletes only after confirmation, then reloads every list from the services.
				targetAllocationService.deleteEntity(item);
				refreshGrids();
			}
		).open();
	}

	private void showRealEstateTab() {
		if (projection == null) {
			return;
		}
		// The relation view is given the projection as its related entity and then fills the
		// content area.
		ProjectionRealEstateRelationView relationView = realEstateViewProvider.getObject();
		relationView.setRelationEntity(projection);
		content.add(relationView);
	}

	private void showPortfoliosTab() {
		if (projection == null) return;

		VerticalLayout layout = new VerticalLayout();
		layout.setPadding(false);
		layout.setSpacing(true);
		layout.setSizeFull();

		HorizontalLayout header = new HorizontalLayout(new H3(
			i18n("section.portfolios").prefix("projection.detail.view.").get()));
		header.setWidthFull();
		header.setAlignItems(FlexComponent.Alignment.BASELINE);

		Button btnAdd = new Button(VaadinIcon.PLUS.create());
		btnAdd.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
		btnAdd.addClickListener(e -> {
			// A blank ProjectionPortfolio; the dialog's save listener adds it to the projection's
			// members.
			ProjectionPortfolioDialog dialog = createPortfolioDialog(new ProjectionPortfolio());
			dialog.open();
		});
		header.add(btnAdd);

		portfolioGrid = new Grid<>(ProjectionPortfolio.class);
		portfolioGrid.removeAllColumns();
		portfolioGrid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_ROW_STRIPES);
		portfolioGrid.setSizeFull();

		portfolioGrid.addColumn(item -> {
			ProjectionPortfolio m = item;
			// Empty text when no portfolio is set; the owner column below does the same when no
			// persona is set.
			return m.getPortfolio() != null ? m.getPortfolio().getName() : "";
		}).setHeader(i18n("grid.portfolioName").prefix("projection.detail.view.").get()).setSortable(true);

		portfolioGrid.addColumn(item -> {
			ProjectionPortfolio m = item;
			return m.getPersona() != null ? m.getPersona().getFirstName() : "";
		}).setHeader(i18n("grid.owner").prefix("projection.detail.view.").get()).setSortable(true);

		portfolioGrid.addColumn(item -> {
			ProjectionPortfolio m = item;
			// The member's calculated start value, formatted as currency by FormatUtil.
			return FormatUtil.formatCurrency(m.getCalculatedStartValue());
		}).setHeader(i18n("grid.startValue").prefix("projection.detail.view.").get()).setSortable(true);

		// The withdrawal priority is shown as its raw value.
		portfolioGrid.addColumn(ProjectionPortfolio::getWithdrawalPriority)
				.setHeader(i18n("grid.priority").prefix("projection.detail.view.").get()).setSortable(true);

		portfolioGrid.addComponentColumn(item -> {
			ProjectionPortfolio m = item;
			HorizontalLayout actions = new HorizontalLayout();
			actions.setSpacing(false);

			Button edit = new Button(VaadinIcon.PENCIL.create());
			edit.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
			edit.setTooltipText(i18n("action.edit.tooltip").prefix("global.").get());
			edit.addClickListener(e -> {
				ProjectionPortfolioDialog dialog = createPortfolioDialog(m);
				dialog.open();
			});

			Button del = new Button(VaadinIcon.TRASH.create());
			del.addThemeVariants(ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_TERTIARY_INLINE);
			del.setTooltipText(i18n("action.delete.tooltip").prefix("global.").get());
            del.addClickListener(e -> {
                new ConfirmDialog(
                        i18n("dialog.confirm.delete.title").prefix("global.").get(),
                        i18n("dialog.confirm.delete.message_single").prefix("global.").get(),
                        i18n("button.delete").prefix("global.").get(),
                        i18n("button.cancel").prefix("global.").get(),
                        () -> {
                            // The member is removed through the service and from the projection's
                            // members, because refreshGrids reads members from the projection, not
                            // from a service.
                            memberService.deleteEntity(m);
                            projection.getMembers().remove(m);
                            refreshGrids();
                        }).open();
            });

            actions.add(edit, del);
            return actions;
        }).setWidth("100px").setFlexGrow(0);
        // The grid's items follow the members signal.
        bindGridItems(portfolioGrid, viewState.membersSignal());

        layout.add(header, portfolioGrid);
        content.add(layout);
    }

    private ProjectionPortfolioDialog createPortfolioDialog(ProjectionPortfolio member) {
        DataProvider<Persona, String> personaProvider = createDataProvider(personaService, PersonaSearch::new);
        DataProvider<Portfolio, String> portfolioProvider = createDataProvider(portfolioService, PortfolioSearch::new);

        // Snapshots are loaded only for a member that already has a portfolio; a new member gets
        // an empty list.
        List<PortfolioSnapshot> snapshots = member.getPortfolio() != null
                ? snapshotService.findSnapshotsForPortfolio(member.getPortfolio().getId())
                : Collections.emptyList();

        // The dialog gets the member, the projection, the projection's personas, the snapshots and
        // a portfolio lookup.
        ProjectionPortfolioDialog dialog = new ProjectionPortfolioDialog(member, projection,
                projection.getInvolvedPersonas(), snapshots, portfolioProvider, memberService);
        // The grid lists the loaded projection's members, so a saved new member joins them first;
        // an edited member's row is redrawn, as its list stays equal.
        dialog.addSaveListener(e -> {
            projection.getMembers().add(member);
            refreshGrids();
            portfolioGrid.getDataProvider().refreshItem(member);
        });
        // A deleted member also leaves the projection's members, for the same reason as in the
        // grid's delete action.
        dialog.addDeleteListener(e -> {
            projection.getMembers().remove(member);
            refreshGrids();
        });
        return dialog;
    }

    private void showGoalsTab() {
        if (projection == null) return;
        VerticalLayout layout = new VerticalLayout();
        layout.setPadding(false);
        layout.setSpacing(true);
        layout.setSizeFull();

        layout.add(new H3(i18n("section.timeline").prefix("projection.detail.view.").get()), timelineContainer);

        // New sub-badges replace the fields, so later badge updates reach the ones now shown.
        streamsSubBadge = createBadge();
        Tab streamsTab = new Tab(
            new Span(i18n("section.streams").prefix("projection.detail.view.").get()),
            streamsSubBadge);

        goalsSubBadge = createBadge();
        Tab goalsTab = new Tab(
            new Span(i18n("section.goals").prefix("projection.detail.view.").get()),
            goalsSubBadge);

        Tabs subTabs = new Tabs(streamsTab, goalsTab);
        subTabs.setWidthFull();
        subTabs.addThemeVariants(TabsVariant.LUMO_SMALL);

        Div streamsContent = new Div();
        streamsContent.setWidthFull();
        Div goalsContent = new Div();
        goalsContent.setWidthFull();
        // The goals panel starts hidden, matching the streams sub-tab, which is selected first by
        // default.
        goalsContent.setVisible(false);

        // Each selection change shows one of the two panels and hides the other.
        subTabs.addSelectedChangeListener(e -> {
            streamsContent.setVisible(subTabs.getSelectedTab().equals(streamsTab));
            goalsContent.setVisible(subTabs.getSelectedTab().equals(goalsTab));
        });
        // Set after the listener is added, so picking the goals sub-tab here also swaps the
        // panels; picking streams raises no change event, and the initial visibility already fits.
        // peek reads the flag without making this code depend on it.
        subTabs.setSelectedTab(financialGoalsRequested.peek() ? goalsTab : streamsTab);

        // Streams sub-tab
        HorizontalLayout streamHeader = new HorizontalLayout(new H3(
            i18n("section.streams").prefix("projection.detail.view.").get()));
        streamHeader.setWidthFull();
        streamHeader.setAlignItems(FlexComponent.Alignment.BASELINE);

        Button btnAddStream = new Button(VaadinIcon.PLUS.create());
        btnAddStream.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
        btnAddStream.setTooltipText(i18n("button.add.stream").prefix("projection.detail.view.").get());
        btnAddStream.addClickListener(e -> {
            RecurringStreamDialog dialog = createStreamDialog();
            // New streams and employment incomes open as blank entities in new dialogs built for
            // this projection.
            dialog.edit(new RecurringStream());
        });

        Button btnAddEmployment = new Button(VaadinIcon.USER_CARD.create());
        btnAddEmployment.addThemeVariants(ButtonVariant.LUMO_SUCCESS, ButtonVariant.LUMO_SMALL);
        btnAddEmployment.setTooltipText(i18n("button.add.employment").prefix("projection.detail.view.").get());
        btnAddEmployment.addClickListener(e -> {
            EmploymentIncomeDialog dialog = createEmploymentIncomeDialog();
            dialog.edit(new EmploymentIncome());
        });

        streamHeader.add(btnAddStream, btnAddEmployment);

        // An untyped grid, since it shows RecurringStream and EmploymentIncome rows together as
        // CashflowSource.
        streamGrid = new Grid<>();
        streamGrid.removeAllColumns();
        streamGrid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_ROW_STRIPES);
        streamGrid.setHeight("500px");

        streamGrid.addColumn(CashflowSource::getName)
            .setHeader(i18n("grid.name").prefix("projection.detail.view.").get());

        // Recurring streams show their translated type, employment incomes a fixed category label,
        // and any other source a dash.
        streamGrid.addColumn(item -> {
            CashflowSource s = item;
            if (s instanceof RecurringStream rs) {
                return i18n(rs.getType().name().toLowerCase()).prefix("recurringstreamtype.").get();
            } else if (s instanceof EmploymentIncome) {
                return i18n("employment_income").prefix("streamcategory.").get();
            }
            return "-";
        }).setHeader(i18n("grid.type").prefix("projection.detail.view.").get());

        streamGrid.addColumn(item -> FormatUtil.formatCurrency(item.getAmount()))
            .setHeader(i18n("grid.amount").prefix("projection.detail.view.").get());

        streamGrid.addComponentColumn(item -> {
            CashflowSource s = item;
            HorizontalLayout actions = new HorizontalLayout();
            actions.setSpacing(false);
            Button edit = new Button(VaadinIcon.PENCIL.create());
            edit.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
            edit.setTooltipText(i18n("action.edit.tooltip").prefix("global.").get());
            edit.addClickListener(e -> {
                // Edit and delete pick the dialog or confirmation by concrete class; other source
                // kinds do nothing.
                if (s instanceof RecurringStream rs) {
                    createStreamDialog().edit(rs);
                } else if (s instanceof EmploymentIncome ei) {
                    createEmploymentIncomeDialog().edit(ei);
                }
            });
            Button del = new Button(VaadinIcon.TRASH.create());
            del.addThemeVariants(ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_TERTIARY_INLINE);
            del.setTooltipText(i18n("action.delete.tooltip").prefix("global.").get());
            del.addClickListener(e -> {
                if (s instanceof RecurringStream rs) {
                    confirmDeleteStream(rs);
                } else if (s instanceof EmploymentIncome ei) {
                    confirmDeleteEmploymentIncome(ei);
                }
            });
            actions.add(edit, del);
            return actions;
        }).setWidth("100px").setFlexGrow(0);

        streamsContent.add(streamHeader, streamGrid);

        // Goals sub-tab
        HorizontalLayout goalHeader = new HorizontalLayout(new H3(
            i18n("section.goals").prefix("projection.detail.view.").get()));
        goalHeader.setWidthFull();
        goalHeader.setAlignItems(FlexComponent.Alignment.BASELINE);

        Button btnAddGoal = new Button(VaadinIcon.PLUS.create());
        btnAddGoal.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
        btnAddGoal.addClickListener(e -> {
            FinancialGoalDialog dialog = createGoalDialog();
            dialog.edit(new FinancialGoal());
        });
        goalHeader.add(btnAddGoal);

        goalGrid = new Grid<>(FinancialGoal.class);
        goalGrid.removeAllColumns();
        goalGrid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_ROW_STRIPES);
        goalGrid.setHeight("500px");

        goalGrid.addColumn(CashflowSource::getName).setHeader(i18n("grid.name").prefix("projection.detail.view.").get());
        goalGrid.addColumn(item -> {
            FinancialGoal s = item;
            // The goal priority enum is lower-cased into a key under financialgoalpriority.
            return i18n(s.getGoalPriority().name().toLowerCase()).prefix("financialgoalpriority.").get();
        }).setHeader(i18n("grid.priority").prefix("projection.detail.view.").get());
        goalGrid.addColumn(item -> FormatUtil.formatCurrency(item.getAmount()))
                .setHeader(i18n("grid.amount").prefix("projection.detail.view.").get());
        goalGrid.addColumn(item -> {
                    FinancialGoal g = item;
                    // Retirement-linked goals show a fixed text; otherwise the translated age
                    // prefix followed by the start age, such as 40; with neither, a dash.
                    if (g.isLinkedToRetirement()) return i18n("financialgoal.view.isLinkedToRetirement").get();
                    if (g.getTiming().getStartAge() != null) {
                        return i18n("financialgoal.view.age.at").get() + " " + g.getTiming().getStartAge();
                    }
                    return "-";
                })
                .setHeader(i18n("grid.date").prefix("projection.detail.view.").get())
                .setFlexGrow(0)
                .setWidth("120px");

        goalGrid.addComponentColumn(item -> {
            FinancialGoal g = item;
            HorizontalLayout actions = new HorizontalLayout();
            actions.setSpacing(false);
            Button edit = new Button(VaadinIcon.PENCIL.create());
            edit.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
            edit.setTooltipText(i18n("action.edit.tooltip").prefix("global.").get());
            edit.addClickListener(e -> {
                FinancialGoalDialog dialog = createGoalDialog();
                dialog.edit(g);
            });
            Button del = new Button(VaadinIcon.TRASH.create());
            del.addThemeVariants(ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_TERTIARY_INLINE);
            del.setTooltipText(i18n("action.delete.tooltip").prefix("global.").get());
            del.addClickListener(e -> confirmDeleteGoal(g));
            actions.add(edit, del);
            return actions;
        }).setWidth("100px").setFlexGrow(0);

        goalsContent.add(goalHeader, goalGrid);

        // The timeline heading and container come first, then the sub-tabs and their two panels.
        layout.add(subTabs, streamsContent, goalsContent);
        content.add(layout);

        // The grids are bound before refreshGrids runs, and that call reloads the streams and
        // goals each time this tab opens.
        bindGridItems(streamGrid, viewState.streamsSignal());
        bindGridItems(goalGrid, viewState.goalsSignal());
        refreshGrids();
    }

    private static <T> void bindGridItems(Grid<T> grid, Signal<List<T>> itemsSignal) {
        // The effect belongs to the grid, so it goes with it when a later showing of the tab
        // replaces that grid; while it runs, each new list value triggers setItems.
        Signal.effect(grid, () -> grid.setItems(itemsSignal.get()));
    }

    private void applyTimelinePresentation(ProjectionDetailViewState.TimelineState state) {
        // Run by the constructor's effect on each timeline state change: the chart is redrawn
        // first, then the goals badges.
        updateTimeline();
        updateTimelineBadges(state);
    }

    private void updateTimeline() {
        // Draws a horizontal range-bar chart over the simulation period, one bar per stream or
        // goal, plus a dashed line for each persona's retirement inside that period. The container
        // is emptied first, so with no projection, no items or no bar left to draw it stays blank.
        timelineContainer.removeAll();
        if (projection == null) return;

		// Copies, so the sorting below does not reorder the lists held in the view state.
		List<CashflowSource> streams = new ArrayList<>(viewState.getStreams());
		List<FinancialGoal> goals = new ArrayList<>(viewState.getGoals());

        if (streams.isEmpty() && goals.isEmpty()) return;

        // Prepare data for RangeBar
        List<Map<String, Object>> data = new ArrayList<>();
        List<XAxisAnnotations> xAxisAnnotations = new ArrayList<>();
        LocalDate simStart = projection.getSimulationStart();
        
        // The chart ends on 31 December of the target year, or of a year derived from the personas
        // when no target year is set.
        int targetYear = projection.getTargetYear() != null ? projection.getTargetYear() : calculateDefaultEndYear(projection, simStart);
        LocalDate simEnd = LocalDate.of(targetYear, 12, 31);

        // 1. Detect Retirement Lines for each persona
        if (projection.getInvolvedPersonas() != null) {
            for (Persona p : projection.getInvolvedPersonas()) {
                if (p.getBirthDate() != null) {
                    LocalDate retirementDate = getRetirementDate(p);
                    // A retirement line is drawn only when the date lies in the period, bounds
                    // included; for example a retirement on 2045-05-10 shows in a period from
                    // 2025-01-01 to 2060-12-31.
                    if (!retirementDate.isBefore(simStart) && !retirementDate.isAfter(simEnd)) {
                        // Annotation positions are epoch milliseconds at local midnight, the same
                        // unit as the bars.
                        long ts = retirementDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                        xAxisAnnotations.add(XAxisAnnotationsBuilder.get()
                                .withX((double) ts)
                                .withStrokeDashArray(4.0)
                                .withBorderColor("var(--app-primary-color)")
                                .withLabel(LabelBuilder.get()
                                        .withText(i18n("chart.retirement").prefix("projection.detail.view.").get() + ": " + p.getFirstName())
                                        .withStyle(AnnotationStyleBuilder.get()
                                                .withBackground("var(--app-primary-color)")
                                                .withColor("var(--app-primary-contrast-color)")
                                                .build())
                                        .build())
                                .build());
                    }
                }
            }
        }

        // 2. Streams (sorted by priority)
        streams.sort(Comparator.comparingInt(s -> s.getPriority().getValue()));
        // Streams are visited in ascending priority value.
        for (CashflowSource s : streams) {
            LocalDate start = simStart;
            LocalDate end = simEnd;

            // A stream without explicit dates spans the whole simulation period.
            if (s.getTiming().getStartDate() != null) start = s.getTiming().getStartDate();
            if (s.getTiming().getEndDate() != null) end = s.getTiming().getEndDate();

            // For a retirement-linked stream with a persona, one end moves to the retirement date:
            // the start if it is active after retirement, otherwise the end. Example: a persona
            // born 1980-05-10 with no target age retires on 2045-05-10, so a stream not active
            // after retirement runs from the period start to 2045-05-10.
            if (s.isLinkedToRetirement() && s.getPersona() != null) {
                LocalDate retirementDate = getRetirementDate(s.getPersona());
                if (s.getTiming().isActiveAfterRetirement()) {
                    start = retirementDate;
                } else {
                    end = retirementDate;
                }
            }

            // Clamped to the period; a stream whose range is then empty, such as one that ended
            // before the simulation starts, is dropped.
            if (start.isBefore(simStart)) start = simStart;
            if (end.isAfter(simEnd)) end = simEnd;

            if (start.isAfter(end)) continue;

            // Expenses use the error colour; every other stream, employment income included, uses
            // the success colour.
            String color = "var(--app-feedback-success-text)"; // Default Income
            if (s instanceof RecurringStream rs && rs.getType() == RecurringStreamType.EXPENSE) {
                color = "var(--app-feedback-error-text)"; // Expense
            }

            String label = s.getName();
            // With a persona the label becomes the first name, a colon and the stream name.
            if (s.getPersona() != null) label = s.getPersona().getFirstName() + ": " + label;

            data.add(createTimelinePoint(label, start, end, color));
        }

        // 3. Goals (sorted by priority)
        goals.sort(Comparator.comparingInt(g -> g.getPriority().getValue()));
        // Goals are visited in ascending priority value; those without a persona or a birth date
        // have no date to place and are skipped.
        for (FinancialGoal g : goals) {
            if (g.getPersona() == null) continue;

            LocalDate birthDate = g.getPersona().getBirthDate();
            if (birthDate == null) continue;

            // The start is the retirement date for retirement-linked goals, otherwise birth date
            // plus start age, or the birth date itself when no age is set. Example: born
            // 1990-03-01 with start age 40 gives a bar from 2030-03-01 to 2030-09-01.
            LocalDate start = g.isLinkedToRetirement() ? getRetirementDate(g.getPersona())
                    : birthDate.plusYears(g.getTiming().getStartAge() != null ? g.getTiming().getStartAge() : 0);

            LocalDate end = start.plusMonths(6); // Just a small bar for goals

            // Clamped like the streams; a goal whose six months end before the period starts, or
            // that starts after the period ends, ends up with start after end and is dropped.
            if (start.isBefore(simStart)) start = simStart;
            if (end.isAfter(simEnd)) end = simEnd;

            if (start.isAfter(end)) continue;

            String label = g.getName();
            if (g.getPersona() != null) label = g.getPersona().getFirstName() + ": " + label;

            data.add(createTimelinePoint(label, start, end, "var(--app-feedback-warning-text)")); // Goal color
        }

        // No chart when every item was skipped, so the container stays empty.
        if (data.isEmpty()) return;

        // All bars go into a single series, named with the streams section text.
        Series<Map<String, Object>> series = new Series<>(i18n("section.streams").get(), data.toArray(new Map[0]));
        
        Annotations annotations = new Annotations();
        annotations.setXaxis(xAxisAnnotations);
        
        // Horizontal range bars on a date-time x-axis, with each point's colour from its
        // fillColor, the retirement lines as x-axis annotations, and the toolbar and legend
        // hidden.
        ApexCharts timelineChart = ApexChartsBuilder.get()
                .withChart(ChartBuilder.get()
                        .withType(Type.RANGEBAR)
                        .withHeight("450px")
                        .withToolbar(ToolbarBuilder.get().withShow(false).build())
                        .build())
                .withPlotOptions(PlotOptionsBuilder.get()
                        .withBar(BarBuilder.get()
                                .withHorizontal(true)
                                .withDistributed(true)
                                .build())
                        .build())
                .withXaxis(XAxisBuilder.get()
                        .withType(XAxisType.DATETIME)
                        .build())
                .withAnnotations(annotations)
                .withSeries(series)
                .withLegend(LegendBuilder.get().withShow(false).build())
                .build();

        timelineContainer.add(timelineChart);
    }

    private int calculateDefaultEndYear(Projection projection, LocalDate startDate) {
        // Without personas the end is the start year plus 30, for example 2055 for a 2025 start.
        if (projection.getInvolvedPersonas() == null || projection.getInvolvedPersonas().isEmpty()) {
            return startDate.getYear() + 30;
        }

        // Otherwise the latest birth year plus the projection's life expectancy, and at least the
        // year after the start. Example: start 2025, personas born 1970 and 1985, life expectancy
        // 90 give max(2060, 2075) = 2075; if every persona gave 2025 or earlier, the result is
        // 2026.
        int maxEndYear = startDate.getYear();
        int lifeExpectancy = projection.getLifeExpectancy();

        for (Persona persona : projection.getInvolvedPersonas()) {
            if (persona.getBirthDate() != null) {
                // Personas without a birth date are ignored here.
                int endYear = persona.getBirthDate().getYear() + lifeExpectancy;
                if (endYear > maxEndYear) {
                    maxEndYear = endYear;
                }
            }
        }
        
        return Math.max(maxEndYear, startDate.getYear() + 1);
    }

    private Map<String, Object> createTimelinePoint(String name, LocalDate start, LocalDate end, String color) {
        // One range-bar data point: the category label under x, the start and end pair under y,
        // and the bar colour under fillColor.
        Map<String, Object> point = new HashMap<>();
        point.put("x", name); // Category label

        // Range bar takes [start, end] as epoch values
        long startTs = start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long endTs = end.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        point.put("y", new Long[]{startTs, endTs});
        point.put("fillColor", color);
        return point;
    }

    private LocalDate getRetirementDate(Persona persona) {
        // Birth date plus the target retirement age, 65 when none is set; the birth date must be
        // set. Example: born 1980-05-10 with no target age gives 2045-05-10.
        Integer age = persona.getTargetRetirementAge() != null ? persona.getTargetRetirementAge() : 65;
        return persona.getBirthDate().plusYears(age);
    }

    private void refreshGrids() {
        // Reloads every list and hands all four to the view state in one call; the members come
        // from the projection's own loaded list, the rest from the services by projection id.
        if (projection == null) return;
        // Recurring streams come first, then employment incomes, in one CashflowSource list.
        List<CashflowSource> allStreams = new ArrayList<>();
        allStreams.addAll(recurringStreamService.findAllByProjection(projection.getId()));
        allStreams.addAll(employmentIncomeService.findAllByProjection(projection.getId()));
        viewState.updateAll(
                new ArrayList<>(projection.getMembers()),
                targetAllocationService.findAllByProjection(projection.getId()),
                allStreams,
                financialGoalService.findAllByProjection(projection.getId()));
    }

    private void confirmDeleteStream(ch.horizon.finance.model.cashflow.RecurringStream stream) {
        new ConfirmDialog(
                i18n("dialog.confirm.delete.title").prefix("global.").get(),
                i18n("dialog.confirm.delete.message_single").prefix("global.").get(),
                i18n("button.delete").prefix("global.").get(),
                i18n("button.cancel").prefix("global.").get(),
                () -> {
                    // Removes the stream only after confirmation, then reloads, which updates the
                    // streams grid, the badges and the timeline.
                    recurringStreamService.deleteEntity(stream);
                    refreshGrids();
                }).open();
    }

    private void confirmDeleteEmploymentIncome(ch.horizon.finance.model.cashflow.EmploymentIncome income) {
        new ConfirmDialog(
                i18n("dialog.confirm.delete.title").prefix("global.").get(),
                i18n("dialog.confirm.delete.message_single").prefix("global.").get(),
                i18n("button.delete").prefix("global.").get(),
                i18n("button.cancel").prefix("global.").get(),
                () -> {
                    // Same flow for an employment income: delete after confirmation, then reload
                    // every list.
                    employmentIncomeService.deleteEntity(income);
                    refreshGrids();
                }).open();
    }

    private void confirmDeleteGoal(ch.horizon.finance.model.plan.FinancialGoal goal) {
        new ConfirmDialog(
                i18n("dialog.confirm.delete.title").prefix("global.").get(),
                i18n("dialog.confirm.delete.message_single").prefix("global.").get(),
                i18n("button.delete").prefix("global.").get(),
                i18n("button.cancel").prefix("global.").get(),
                () -> {
                    // Same flow for a goal, which also redraws the timeline through the state's
                    // signals.
                    financialGoalService.deleteEntity(goal);
                    refreshGrids();
                }).open();
    }

    private RecurringStreamDialog createStreamDialog() {
        // A new dialog on each use, with persona and portfolio lookups and the current projection;
        // save and delete reload all lists.
        DataProvider<Persona, String> personaProvider = createDataProvider(personaService,
                PersonaSearch::new);
        DataProvider<Portfolio, String> portfolioProvider = createDataProvider(portfolioService, PortfolioSearch::new);
        RecurringStreamDialog dialog = new RecurringStreamDialog(recurringStreamService, personaProvider,
                portfolioProvider, projection);
        dialog.addSaveListener(e -> refreshGrids());
        dialog.addDeleteListener(e -> refreshGrids());
        return dialog;
    }

    private EmploymentIncomeDialog createEmploymentIncomeDialog() {
        // Same wiring as the stream dialog, for employment incomes.
        DataProvider<Persona, String> personaProvider = createDataProvider(personaService,
                PersonaSearch::new);
        DataProvider<Portfolio, String> portfolioProvider = createDataProvider(portfolioService, PortfolioSearch::new);
        EmploymentIncomeDialog dialog = new EmploymentIncomeDialog(employmentIncomeService, personaProvider,
                portfolioProvider, projection);
        dialog.addSaveListener(e -> refreshGrids());
        dialog.addDeleteListener(e -> refreshGrids());
        return dialog;
    }

    private FinancialGoalDialog createGoalDialog() {
        // The goal dialog needs only a persona lookup besides its service and the projection.
        DataProvider<Persona, String> personaProvider = createDataProvider(personaService,
                PersonaSearch::new);
        FinancialGoalDialog dialog = new FinancialGoalDialog(financialGoalService, personaProvider, projection);
        dialog.addSaveListener(e -> refreshGrids());
        dialog.addDeleteListener(e -> refreshGrids());
        return dialog;
    }

    private void cloneCurrentProjection() {
        if (projection == null) return;
        try {
            // The clone's name is the current name plus the translated cloned label in
            // parentheses, so Base becomes Base followed by that label in parentheses.
            String newName = projection.getName() + " (" + i18n("label.cloned").prefix("projection.detail.view.").get() + ")";
            Projection clone = cloneService.cloneProjection(projection.getId(), newName, false);
            NotificationUtil.showSuccess(i18n("notification.clone.success").prefix("projection.detail.view.").get());
            // On success this navigates to the clone's detail view.
            navigationService.navigate(ProjectionDetailView.class, clone.getId());
        } catch (Exception ex) {
            // The exception is first passed to DemoAccess.rethrowIfDenied; if that throws, no
            // error notification appears, otherwise the exception's message is added to the error
            // text.
            DemoAccess.rethrowIfDenied(ex);
            NotificationUtil.showError(i18n("notification.clone.error").prefix("projection.detail.view.").get() + ": " + ex.getMessage());
        }
    }

    @Override
    public void setParameter(BeforeEvent event, Long parameter) {
        // Loads the projection together with its members, their portfolios, asset and target
        // allocations, scenario, primary cash member, personas, plan and real estates, so the tabs
        // can read them from the entity.
        ProjectionSearch search = new ProjectionSearch();
        search.setId(parameter);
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
        // The order matters: lists first, then texts and badges computed from them, then the
        // requested tab, then that tab's content.
        if (p.isPresent()) {
            projection = p.get();
            refreshGrids();
            translateView();
            applyTabFromQuery(event);
            // Called directly because selecting the tab that is already selected raises no change
            // event; a URL without a tab parameter, for example, leaves the info tab selected.
            updateContent();
        } else {
            // An id with no match sends the user back to the projection list.
            event.rerouteTo(ProjectionView.class);
        }
    }

    private void applyTabFromQuery(BeforeEvent event) {
        if (event == null || event.getLocation() == null) {
            return;
        }
        // Only the first value of the tab parameter is used; a missing or blank value keeps the
        // current selection.
        String requestedTab = event.getLocation().getQueryParameters().getParameters().getOrDefault("tab", List.of()).stream()
                .findFirst()
                .orElse(null);
        if (requestedTab == null || requestedTab.isBlank()) {
            return;
        }
        // Only financial-goals, in any letter case, asks for the goals sub-tab; any other value
        // sets the flag back to false.
        financialGoalsRequested.set("financial-goals".equalsIgnoreCase(requestedTab));
        // Matched in lower case, with unknown values falling back to the info tab. Example:
        // tab=Portfolios selects the portfolios tab, and tab=financial-goals the goals tab on its
        // goals sub-tab.
        Tab target = switch (requestedTab.toLowerCase(Locale.ROOT)) {
            case "strategy" -> tabStrategy;
            case "realestate" -> tabRealEstate;
            case "goals", "financial-goals" -> tabGoals;
            case "portfolios" -> tabPortfolios;
            default -> tabInfo;
        };
        if (target != null) {
            tabs.setSelectedTab(target);
        }
    }

    @Override
    public void beforeEnter(com.vaadin.flow.router.BeforeEnterEvent event) {
    }

    @Override
    public String getHeaderText() {
        String baseHeader = i18n("header").get();
        // Once a projection is loaded, its label is added to the header text.
        return projection != null ? baseHeader + ": " + projection.getLabel() : baseHeader;
    }

    @Override
    public String getI18nPrefix() {
        return "projection.detail.view.";
    }

    private <T extends BaseEntity, S extends BaseSearch> DataProvider<T, String> createDataProvider(
            BaseEntityService<T, S> service,
            Supplier<S> searchSupplier) {
        // A lazy provider for the lookups in the form and dialogs: each fetch and count builds a
        // new search from the supplier, so the typed filter text is not passed on. Paging and sort
        // come from the query; page 2 of size 50 becomes PageRequest.of(2, 50, sort).
        return DataProvider.fromFilteringCallbacks(
                query -> {
                    return service.findAllEntities(
                            searchSupplier.get(),
                            PageRequest.of(query.getPage(), query.getPageSize(),
                                    VaadinSpringDataHelpers.toSpringDataSort(query)));
                },
                query -> {
                    // The count is narrowed to int, the type the count callback returns.
                    return (int) service.countEntity(searchSupplier.get());
                });
    }
}
