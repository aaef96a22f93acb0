/*
 * Renders the portfolio summary route. It shows a wealth overview with open data tasks and a
 * portfolio list, plus a lazily built analysis tab with performance charts, asset allocation and
 * currency exposure. All of it can be narrowed to one person chosen in a filter. Data is fetched
 * off the UI thread by a PollingAsyncLoader through loadData, and handleTerminalLoadState writes
 * the presented result into PortfolioSummaryViewState. Render, list and tab state are signals
 * derived from that view state together with the tab, list and disclosure state holders, and most
 * components bind to those signals instead of being rebuilt. The constructor wires signals and
 * bindings first; onAttach then builds the layout shell once and starts the first load, and
 * onDetach cancels a running load.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.portfolio.PortfolioOverviewItemDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceAvailability;
import ch.horizon.finance.dto.portfolio.PortfolioPersonOption;
import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.service.portfolio.PortfolioCustomerObservationService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.loading.LoadingSkeleton;
import ch.horizon.ui.base.loading.PollingAsyncLoader;
import ch.horizon.ui.base.loading.ProgressiveLoadContainer;
import ch.horizon.ui.base.tour.HasGuidedTour;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.FlowWorkbenchView;
import ch.horizon.ui.base.workbench.WorkbenchCenteredState;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.WorkbenchMetricGroup;
import ch.horizon.ui.base.workbench.WorkbenchMetricStrip;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchReadOnlyTableSupport;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchTaskHint;
import ch.horizon.ui.base.workbench.WorkbenchViewSwitcher;
import ch.horizon.ui.finance.components.chart.FinanceChartSupport;
import ch.horizon.ui.finance.view.support.FinanceGuidedTourSupport;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.Responsive;
import com.github.appreciated.apexcharts.config.XAxis;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.DataLabelsBuilder;
import com.github.appreciated.apexcharts.config.builder.ResponsiveBuilder;
import com.github.appreciated.apexcharts.config.builder.StrokeBuilder;
import com.github.appreciated.apexcharts.config.builder.TooltipBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.builder.YAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ToolbarBuilder;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.chart.zoom.ZoomType;
import com.github.appreciated.apexcharts.config.responsive.builder.OptionsBuilder;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.config.tooltip.builder.YBuilder;
import com.github.appreciated.apexcharts.config.xaxis.Labels;
import com.github.appreciated.apexcharts.config.yaxis.builder.LabelsBuilder;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;

import io.micrometer.observation.ObservationRegistry;

import jakarta.annotation.security.RolesAllowed;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Overview for portfolios and the immediate next-step work.
 */
@Service
@Scope("prototype")
@Uses.Container({
        @Uses(value = Tabs.class),
        @Uses(value = Tab.class)
})
@Route(value = "portfolio-summary", layout = AdminLayout.class)
@RolesAllowed("USER")
@FeatureAccess("FINANCE_PORTFOLIO")
@MenuEntry(
        icon = VaadinIcon.DASHBOARD,
        titleKey = "finance.layout.menu.portfolio-summary",
        order = 10,
        featureKey = "FINANCE_PORTFOLIO",
        parentTitleKey = "finance.layout.menu.analysis"
)
public class PortfolioSummaryView extends FlowWorkbenchView implements HasGuidedTour {

    // Query parameter name and value passed on task, per-portfolio action and detail navigations,
    // so PortfolioView and PortfolioDetailView receive returnTo=portfolio-summary. The value
    // equals both the route path and getWorkbenchName.
    static final String RETURN_TO_QUERY_PARAM = "returnTo";
    static final String RETURN_TO_PORTFOLIO_SUMMARY = "portfolio-summary";

    // Guided-tour anchor ids. Each one is attached to a component through
    // FinanceGuidedTourSupport.anchor and also registered as a step in configureGuidedTour, so
    // renaming a constant changes both sides together. The portfolio-list, performance,
    // asset-allocation and currency-exposure anchors are attached in anchorSection, and only when
    // a section with the matching class name is built.
    private static final String TOUR_HEADER = "portfolio-summary-header";
    private static final String TOUR_WEALTH = "portfolio-summary-wealth-overview";
    private static final String TOUR_NEXT_STEP = "portfolio-summary-next-step";
    private static final String TOUR_SWITCHER = "portfolio-summary-switcher";
    private static final String TOUR_PORTFOLIO_LIST = "portfolio-summary-portfolio-list";
    private static final String TOUR_PERFORMANCE = "portfolio-summary-performance";
    private static final String TOUR_ASSET_ALLOCATION = "portfolio-summary-asset-allocation";
    private static final String TOUR_CURRENCY_EXPOSURE = "portfolio-summary-currency-exposure";

    // Ids that pair each tab with its panel. viewSwitchTab puts the panel id into the tab's
    // aria-controls, and configureTabPanel puts the tab id into the panel's aria-labelledby, so
    // the two sets must stay in step.
    private static final String OVERVIEW_TAB_ID = "portfolio-summary-overview-tab";
    private static final String ANALYSIS_TAB_ID = "portfolio-summary-analysis-tab";
    private static final String OVERVIEW_PANEL_ID = "portfolio-summary-overview-panel";
    private static final String ANALYSIS_PANEL_ID = "portfolio-summary-analysis-panel";
    // Keys into PortfolioSummaryDisclosureState used by statefulDetails. The performance key is
    // completed with the series currency's enum name, so each currency's value table remembers its
    // own open state.
    private static final String METHODOLOGY_DETAILS_STATE_KEY = "methodology";
    private static final String PERFORMANCE_DETAILS_STATE_KEY_PREFIX = "performance-";
    private static final String ASSET_ALLOCATION_DETAILS_STATE_KEY = "asset-allocation";
    private static final String CURRENCY_EXPOSURE_DETAILS_STATE_KEY = "currency-exposure";
    // Page size of the desktop portfolio grid, and the value the portfolio panel receives as its
    // mobile page size.
    private static final int PORTFOLIO_GRID_PAGE_SIZE = 20;
    private static final int MOBILE_PORTFOLIO_PAGE_SIZE = 10;
    // Upper bounds for x-axis labels on the performance chart: one for desktop, and one each for
    // widths below the 720 and 480 pixel responsive breakpoints. performanceChartXAxis never shows
    // more labels than there are data points.
    private static final int PERFORMANCE_CHART_DESKTOP_LABEL_COUNT = 6;
    private static final int PERFORMANCE_CHART_TABLET_LABEL_COUNT = 3;
    private static final int PERFORMANCE_CHART_MOBILE_LABEL_COUNT = 2;
    private static final double PERFORMANCE_CHART_TABLET_BREAKPOINT = 720D;
    private static final double PERFORMANCE_CHART_MOBILE_BREAKPOINT = 480D;

    private final PortfolioService portfolioService;
    private final PortfolioSummaryPresenter presenter;
    private final PortfolioCustomerObservationService observations;
    // Holds the refresh error banner, the overview layout and, once it is built, the analysis
    // layout. It is handed to loadContainer as part of the loaded content and hidden when the full
    // error state is shown.
    private final Div contentContainer = new Div();
    private final FinanceGuidedTourSupport guidedTourSupport;
    // Switches between skeleton, error card and content. renderLoadedContent checks its CONTENT
    // state so the content components are handed over only once.
    private final ProgressiveLoadContainer loadContainer = new ProgressiveLoadContainer();
    // Runs loadData on the injected executor. Its terminal states reach handleTerminalLoadState
    // through a binding made in the constructor, and onDetach cancels it.
    private final PollingAsyncLoader<PortfolioSummaryLoadResult> asyncLoader;
    // Source of the load status, the selected person and the presented data; the derived signals
    // below all read from it.
    private final PortfolioSummaryViewState viewState = new PortfolioSummaryViewState();
    // Holders for the selected tab, the portfolio list filters and the open state of Details
    // panels. They live as long as this view instance, so components rebuilt later pick up the
    // same state.
    private final PortfolioSummaryTabState tabState = new PortfolioSummaryTabState();
    private final PortfolioSummaryListState listState = new PortfolioSummaryListState();
    private final PortfolioSummaryDisclosureState disclosureState = new PortfolioSummaryDisclosureState();
    // Projections of the current presentation, the locale and the render states that child panels
    // bind to. All are assigned in the constructor.
    private final Signal<PortfolioSummaryPresentation> presentationSignal;
    private final Signal<PortfolioSummaryPresentation.Summary> summarySignal;
    private final Signal<List<PortfolioSummaryPresentation.PortfolioItem>> portfoliosSignal;
    private final Signal<List<PortfolioSummaryTaskPresenter.Task>> tasksSignal;
    private final Signal<Locale> localeSignal;
    private final Signal<PortfolioSummaryRenderState> renderState;
    private final Signal<PortfolioSummaryListRenderState> listRenderState;

    // Package-private. It is created in personFilterSection and stays null until createLayoutShell
    // has run.
    ComboBox<PortfolioPersonOption> personFilter;
    private Paragraph personFilterNotice;

    // Created by createLayoutShell on the first attach. translateView returns early while
    // pageHeader or either tab is still null.
    private Tab overviewButton;
    private Tab analysisButton;
    private Tabs tabPanel;
    private Button manageButton;

    private WorkbenchPageHeader pageHeader;
    // Built lazily by renderLoadedContent and its helpers. summaryStageComponent doubles as the
    // marker that loaded content exists. overviewLayout, analysisLayout and portfolioPanel are
    // each created once and then reused.
    private Div summaryStageComponent;
    private PortfolioSummaryMetricsPanel metricsPanel;
    private Div nextAction;
    private Details methodologyComponent;
    private Component controlDeckComponent;
    private WorkbenchSupportingSection viewSwitcher;
    private VerticalLayout overviewLayout;
    private VerticalLayout analysisLayout;
    private Div refreshErrorComponent;
    private PortfolioSummaryPortfolioPanel portfolioPanel;
    private Component portfolioPanelSection;

    // Wires everything that does not need the UI. Derived signals come first because the bindings
    // registered afterwards read them. Then come the tour steps, the terminal-load handler and two
    // first-attach callbacks. No components are created here; the layout is built in onAttach.
    @Autowired
    public PortfolioSummaryView(PortfolioService portfolioService,
                                NavigationService navigationService,
                                AsyncTaskExecutor taskExecutor,
                                PortfolioCustomerObservationService observations) {
        super(navigationService);
        this.portfolioService = portfolioService;
        this.presenter = new PortfolioSummaryPresenter();
        this.observations = observations;
        // Tour texts are resolved through this view's i18n lookup with the summary.tour. prefix.
        this.guidedTourSupport = new FinanceGuidedTourSupport(this, key -> i18n(key).get(), "summary.tour.");
        this.asyncLoader = new PollingAsyncLoader<>(taskExecutor);
        this.presentationSignal = viewState.presentationSignal();
        // The summary, portfolio and task projections each re-read presentationSignal, so they
        // follow every new presentation stored in viewState.
        this.summarySignal = Signal.cached(Signal.computed(() -> presentationSignal.get().summary()));
        this.portfoliosSignal = Signal.cached(Signal.computed(() -> presentationSignal.get().portfolios()));
        this.tasksSignal = Signal.cached(Signal.computed(() -> presentationSignal.get().tasks()));
        this.localeSignal = UIContext.localeSignal();
        // renderState condenses the view snapshot for applySummarySnapshot and applySelectedTab.
        // listRenderState recomputes whenever the presentation, the selected type filter, the
        // search text or the sort direction changes.
        this.renderState = Signal.cached(Signal.computed(() -> PortfolioSummaryRenderState.derive(viewState.snapshotSignal().get())));
        this.listRenderState = Signal.cached(Signal.computed(() -> PortfolioSummaryListRenderState.derive(
                presentationSignal.get(),
                listState.selectedPortfolioTypeSignal().get(),
                listState.searchSignal().get(),
                listState.descendingSignal().get())));
        configureGuidedTour();
        // Only terminal loader states reach handleTerminalLoadState, which turns a success or a
        // failure into a viewState transition.
        SignalEffectSupport.bindTerminalState(this, asyncLoader.stateSignal(), this::handleTerminalLoadState);
        // Both callbacks read renderState, so the visible load state and the lazily built analysis
        // tab follow the snapshot once the view is attached. applySelectedTab also reads the
        // selected tab signal.
        SignalEffectSupport.bindOnFirstAttach(this, () -> applySummarySnapshot(renderState.get()));
        SignalEffectSupport.bindOnFirstAttach(this,
                () -> applySelectedTab(tabState.selectedTabSignal().get(), renderState.get()));

        addClassNames("finance-workbench", "flow-reference-workbench", "portfolio-summary-reference");
        // Clears the height so the workbench grows with its content.
        setHeight(null);
    }

    // Passes Runnable::run as the executor, so loadData runs synchronously on the calling thread
    // inside asyncLoader.start.
    PortfolioSummaryView(PortfolioService portfolioService,
                         NavigationService navigationService) {
        this(portfolioService, navigationService, Runnable::run);
    }

    // Creates its own observation service on a fresh ObservationRegistry instead of receiving one.
    PortfolioSummaryView(PortfolioService portfolioService,
                         NavigationService navigationService,
                         AsyncTaskExecutor taskExecutor) {
        this(portfolioService, navigationService, taskExecutor,
                new PortfolioCustomerObservationService(ObservationRegistry.create()));
    }

    @Override
    protected String getWorkbenchName() {
        return "portfolio-summary";
    }

    // Builds the shell only when the view has no children yet, so a re-attached instance keeps its
    // components and state. Texts are translated right after the shell is built.
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        if (getElement().getChildCount() == 0) {
            createLayoutShell();
            translateView();
        }
        // Starts a load only while the state is idle or loading and no load is running. This
        // restarts a load that onDetach cancelled, but a view that already loaded or failed is not
        // reloaded on re-attach.
        if ((viewState.isIdle() || viewState.isLoading()) && !asyncLoader.isLoading()) {
            startLoading(attachEvent.getUI());
        }
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Cancels before the base detach logic runs, so no result is applied to a detached view.
        // Because viewState stays loading, onAttach starts the load again later.
        asyncLoader.cancel();
        super.onDetach(detachEvent);
    }

    // Runs on the loader's executor inside a SUMMARY_LOADED observation. A failing summary call
    // ends the whole load. The overview call may fail softly so the summary can still render.
    // personaId is null for all persons and is echoed into the result so handleTerminalLoadState
    // can drop results for an earlier selection.
    private PortfolioSummaryLoadResult loadData(Long personaId) {
        return observations.observe(PortfolioCustomerObservationService.Event.SUMMARY_LOADED, () -> {
            // A null personaId calls the unfiltered service methods; any other id calls the
            // per-person overloads.
            PortfolioSummaryDTO loadedSummary = personaId == null
                    ? portfolioService.getSummary()
                    : portfolioService.getSummary(personaId);
            List<PortfolioOverviewItemDTO> loadedOverview;
            boolean overviewLoadFailed;
            // Overview errors are sorted out here. Whatever DemoAccess.rethrowIfDenied throws, and
            // any BusinessValidationException, propagate and fail the load. Other runtime
            // exceptions are logged as an issue candidate and replaced by an empty list with
            // overviewLoadFailed set.
            try {
                loadedOverview = personaId == null
                        ? portfolioService.getOverview()
                        : portfolioService.getOverview(personaId);
                overviewLoadFailed = false;
            } catch (RuntimeException ex) {
                DemoAccess.rethrowIfDenied(ex);
                if (ex instanceof BusinessValidationException expected) {
                    throw expected;
                }
                StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PORTFOLIO_VIEW_OPERATION_FAILED)
                        .with(StructuredLogField.OPERATION, "load_correction_targets")
                        .logError(LOG, "Portfolio view operation failed", ex);
                loadedOverview = List.of();
                overviewLoadFailed = true;
            }
            // A null overview from the service becomes an empty list, so the presenter receives a
            // list in every success case.
            return new PortfolioSummaryLoadResult(
                    loadedSummary,
                    loadedOverview != null ? loadedOverview : List.of(),
                    overviewLoadFailed,
                    personaId);
        });
    }

    // Marks viewState as loading before reading the selected person. The id is copied into a
    // local, so the background task uses the selection made at start time even if the filter
    // changes while it runs.
    private void startLoading(UI ui) {
        viewState.loading();
        Long personaId = viewState.selectedPerson() == null ? null : viewState.selectedPerson().id();
        asyncLoader.start(ui, () -> loadData(personaId));
    }

    // SUCCESS results are applied only if they were loaded for the person who is still selected.
    // FAILURE moves viewState to failed and logs every error except a BusinessValidationException.
    private void handleTerminalLoadState(PollingAsyncLoader.LoadState<PortfolioSummaryLoadResult> loadState) {
        switch (loadState.status()) {
            case SUCCESS -> {
                PortfolioSummaryLoadResult result = loadState.result();
                Long selectedId = viewState.selectedPerson() == null ? null : viewState.selectedPerson().id();
                // Stale-result check. Suppose the user switches from all persons (null) to person
                // 7 while the first load runs. That result carries null, Objects.equals(7L, null)
                // is false, and it is dropped; viewState stays loading until the load for 7
                // arrives.
                if (!Objects.equals(selectedId, result.personaId())) {
                    return;
                }
                // Converts the DTOs into the presentation stored in viewState and passes the
                // overview failure flag along. The visible mobile portfolio count in listState is
                // then reset for the new result.
                viewState.loaded(presenter.present(
                        result.summary(), result.overview(), false, result.overviewLoadFailed()));
                listState.resetVisibleMobilePortfolioCount();
            }
            case FAILURE -> {
                if (!(loadState.error() instanceof BusinessValidationException)) {
                    StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PORTFOLIO_VIEW_OPERATION_FAILED)
                            .with(StructuredLogField.OPERATION, "load_summary")
                            .logError(LOG, "Portfolio view operation failed", loadState.error());
                }
                viewState.failed();
            }
        }
    }

    // Maps the load status to what the container shows. REFRESHING keeps existing content without
    // the banner. FAILED keeps content and shows the banner when an earlier load succeeded, and
    // falls back to the full error state only when nothing was ever loaded.
    private void applySummarySnapshot(PortfolioSummaryRenderState state) {
        switch (state.loadStatus()) {
            case IDLE, LOADING -> showLoadingState();
            case REFRESHING -> keepLoadedContent(false);
            case LOADED -> renderLoadedContent(false);
            case FAILED -> {
                if (state.successfullyLoaded()) {
                    keepLoadedContent(true);
                    return;
                }
                showErrorState();
            }
        }
    }

    // The tabs must exist before controlDeck runs, because it wraps tabPanel. The listener maps
    // the selected tab back into tabState and treats anything other than the analysis tab as the
    // overview.
    private void createLayoutShell() {
        overviewButton = viewSwitchTab(OVERVIEW_TAB_ID, OVERVIEW_PANEL_ID);
        analysisButton = viewSwitchTab(ANALYSIS_TAB_ID, ANALYSIS_PANEL_ID);
        tabPanel = new Tabs(overviewButton, analysisButton);
        tabPanel.addSelectedChangeListener(event -> tabState.select(
                event.getSelectedTab() == analysisButton
                        ? PortfolioSummaryTabState.SelectedTab.ANALYSIS
                        : PortfolioSummaryTabState.SelectedTab.OVERVIEW));

        contentContainer.addClassNames("portfolio-summary-content");
        contentContainer.setWidthFull();
        loadContainer.addClassName("portfolio-summary-progressive-load");
        controlDeckComponent = controlDeck();
        // The control deck stays hidden until renderLoadedContent shows it, so the tabs are not
        // offered while loading or after a first failed load.
        controlDeckComponent.setVisible(false);

        // Fixed top-down order: header, person filter, tab switcher, then the progressive
        // container. The tour is installed after its header and switcher anchors have been added.
        add(hero(), personFilterSection(), controlDeckComponent, loadContainer);
        guidedTourSupport.install(this);
    }

    // Builds the person filter and a status line under it. Options are fetched lazily, page by
    // page, from portfolioService using the typed filter text and a PageRequest built from the
    // grid query. The clear button sets the value to null, which stands for all persons.
    private Component personFilterSection() {
        personFilter = new ComboBox<>();
        personFilter.setWidthFull();
        personFilter.setPageSize(50);
        personFilter.setClearButtonVisible(true);
        personFilter.setItemLabelGenerator(PortfolioPersonOption::label);
        personFilter.setItems(query -> portfolioService.personFilterOptions(
                query.getFilter().orElse(""), PageRequest.of(query.getPage(), query.getPageSize())).stream());
        // Two-way binding: the box shows viewState's selected person, and user changes go to
        // selectPerson.
        personFilter.bindValue(viewState.selectedPersonSignal(), this::selectPerson);
        // role status lets assistive technology announce changes to this notice.
        personFilterNotice = new Paragraph();
        personFilterNotice.addClassName("flow-workbench-section-copy");
        personFilterNotice.getElement().setAttribute("role", "status");
        // Reading localeSignal makes the text recompute on a language change. A null selection
        // gives the all-persons text. A failed load with no earlier success gives the failed text.
        // A loaded result with zero portfolios gives the empty text. Otherwise the selected text
        // is shown; every variant except all-persons is given the person's label.
        personFilterNotice.bindText(Signal.computed(() -> {
            localeSignal.get();
            PortfolioPersonOption selected = viewState.selectedPersonSignal().get();
            if (selected == null) {
                return i18n("summary.person-filter.all").get();
            }
            PortfolioSummaryViewState.Snapshot snapshot = viewState.snapshotSignal().get();
            if (snapshot.loadStatus() == PortfolioSummaryViewState.LoadStatus.FAILED
                    && !snapshot.successfullyLoaded()) {
                return i18n("summary.person-filter.failed").params(selected.label()).get();
            }
            return i18n(snapshot.successfullyLoaded()
                    && snapshot.presentation().summary().getPortfolioCount() == 0
                    ? "summary.person-filter.empty"
                    : "summary.person-filter.selected")
                    .params(selected.label())
                    .get();
        }));
        FormLayout filter = new FormLayout(personFilter, personFilterNotice);
        // A single responsive step starting at width 0 keeps the box and its notice in one column
        // at every size.
        filter.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
        filter.setWidthFull();
        WorkbenchSupportingSection section = new WorkbenchSupportingSection(filter);
        section.useAccessibleHeading();
        // The section heading is also re-resolved on language changes through the localeSignal
        // read.
        section.bindTitle(Signal.computed(() -> {
            localeSignal.get();
            return i18n("summary.person-filter.aria").get();
        }));
        section.addClassName("portfolio-summary-person-filter");
        return section;
    }

    // Reloads only when viewState reports that the selection actually changed. List filters are
    // reset first, so the new person's list is not narrowed by the previous search or type. While
    // the view is detached getUI is empty and no load starts here.
    private void selectPerson(PortfolioPersonOption selected) {
        if (viewState.selectPerson(selected)) {
            listState.resetFilters();
            getUI().ifPresent(this::startLoading);
        }
    }

    // Creates the loaded components on the first call only, using summaryStageComponent as the
    // marker. Later calls only update visibility and texts. The components are handed to
    // loadContainer only when it is not already showing content, so they are not re-parented on
    // every refresh.
    private void renderLoadedContent(boolean refreshFailed) {
        if (summaryStageComponent == null) {
            summaryStageComponent = summaryStage();
            // The wealth stage is visible only on the overview tab.
            summaryStageComponent.bindVisible(tabState.analysisSelectedSignal().map(selected -> !selected));
            metricsPanel = new PortfolioSummaryMetricsPanel(
                    presentationSignal, localeSignal, wealthAdapter());
            FinanceGuidedTourSupport.anchor(metricsPanel, TOUR_WEALTH);
            nextAction = nextAction();
            methodologyComponent = methodologyDetails();
            refreshErrorComponent = refreshErrorState();
        }
        controlDeckComponent.setVisible(true);
        // refreshFailed is true only when a refresh after an earlier success has failed.
        refreshErrorComponent.setVisible(refreshFailed);
        refreshLocalizedLoadedContent();
        if (loadContainer.getState() != ProgressiveLoadContainer.State.CONTENT) {
            // Metrics, the next-step section and the wealth stage are stacked in this order in one
            // layout, placed between the control deck and the tab content.
            VerticalLayout metricsAndDistribution = new VerticalLayout(
                    metricsPanel, nextAction, summaryStageComponent);
            metricsAndDistribution.setWidthFull();
            metricsAndDistribution.setPadding(false);
            metricsAndDistribution.setSpacing(true);
            loadContainer.showContent(
                    controlDeckComponent,
                    metricsAndDistribution,
                    contentContainer,
                    methodologyComponent);
        }
    }

    // In refresh states the existing components stay as they are, since they are bound to signals;
    // only banner and content visibility change. If nothing has been rendered yet, it falls back
    // to a full render.
    private void keepLoadedContent(boolean refreshFailed) {
        if (summaryStageComponent == null) {
            renderLoadedContent(refreshFailed);
            return;
        }
        refreshErrorComponent.setVisible(refreshFailed);
        contentContainer.setVisible(true);
    }

    // Does nothing until loaded content exists, so translateView can call it in any state.
    private void refreshLocalizedLoadedContent() {
        if (summaryStageComponent == null) {
            return;
        }
        renderContent();
        translateControls();
    }

    // A new skeleton is created on each call so its localized label follows the current language.
    private void showLoadingState() {
        LoadingSkeleton skeleton = new LoadingSkeleton(i18n("summary.loading").get(), 5);
        skeleton.addClassName("portfolio-summary-skeleton");
        loadContainer.showLoading(skeleton);
    }

    // Hides the tab content and replaces the container's view with the error card and its retry
    // button.
    private void showErrorState() {
        contentContainer.setVisible(false);
        loadContainer.showError(loadErrorState());
    }

    // Error card with a primary retry button that reloads for the currently selected person; role
    // alert makes screen readers announce it. The cast holds because emptyState builds a
    // WorkbenchCenteredState held in a Div variable.
    private Component loadErrorState() {
        Div error = (Div) emptyState(VaadinIcon.WARNING,
                i18n("summary.next.error.title").get(),
                i18n("summary.next.error.copy").get());
        Button retry = new Button(i18n("summary.next.error.action").get(),
                VaadinIcon.REFRESH.create(), event -> retryLoad());
        retry.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        error.add(retry);
        error.addClassName("portfolio-summary-load-error");
        error.getElement().setAttribute("role", "alert");
        return error;
    }

    // Reuses the error card as an inline banner for failed refreshes. It starts hidden, and
    // renderContent inserts it into contentContainer once.
    private Div refreshErrorState() {
        Div error = (Div) loadErrorState();
        error.addClassName("portfolio-summary-refresh-error");
        error.setVisible(false);
        return error;
    }

    // Creates an empty tab whose label is set later by translateControls. aria-controls names the
    // panel the tab shows.
    private Tab viewSwitchTab(String id, String controls) {
        Tab tab = new Tab();
        tab.setId(id);
        tab.getElement().setAttribute("aria-controls", controls);
        return tab;
    }

    // Header with the manage button that opens PortfolioView. The button's text, aria label and
    // tooltip are set in translateView, so until then it carries only an icon.
    private Component hero() {
        manageButton = new Button(VaadinIcon.LIST.create(),
                event -> navigationService.navigate(PortfolioView.class));
        manageButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        pageHeader = new WorkbenchPageHeader(manageButton);
        FinanceHeaderIllustration.addTo(pageHeader, "summary", i18n("summary.hero.introduction"));
        pageHeader.addClassName("finance-workbench-hero");
        FinanceGuidedTourSupport.anchor(pageHeader, TOUR_HEADER);
        return pageHeader;
    }

    // Wraps the already created tabPanel in the workbench view switcher and anchors the tour's
    // switcher step to the tabs.
    private Component controlDeck() {
        tabPanel.addClassName("portfolio-summary-view-actions");
        FinanceGuidedTourSupport.anchor(tabPanel, TOUR_SWITCHER);
        viewSwitcher = WorkbenchViewSwitcher.create(tabPanel);
        viewSwitcher.addClassName("portfolio-summary-view-switcher-section");
        return viewSwitcher;
    }

    // Wealth panel fed by the presentation, locale and privacy mode signals. Clicks inside it open
    // the quick view through the passed method reference.
    private Div summaryStage() {
        PortfolioSummaryWealthPanel stage = new PortfolioSummaryWealthPanel(
                presentationSignal,
                localeSignal,
                UIContext.privacyModeSignal(),
                wealthAdapter(),
                this::openPortfolioQuickView);
        stage.addClassName("ref-portfolio-summary-view-stage");
        return stage;
    }

    // Formatting bridge handed to the wealth and metrics panels. Null amounts and percentages are
    // shown as zero.
    private PortfolioSummaryWealthPanel.Adapter wealthAdapter() {
        return new PortfolioSummaryWealthPanel.Adapter() {
            @Override
            public String text(String key, Object... parameters) {
                // When a person is selected, the generic no-portfolio texts are swapped for
                // person-specific ones. The title key maps to summary.person-filter.empty-title
                // and the copy key to summary.person-filter.empty, both given the person's label.
                PortfolioPersonOption selected = viewState.selectedPerson();
                if (selected != null && (key.equals("summary.empty.portfolios.title")
                        || key.equals("summary.empty.portfolios.copy"))) {
                    return i18n(key.endsWith("title")
                            ? "summary.person-filter.empty-title"
                            : "summary.person-filter.empty")
                            .params(selected.label())
                            .get();
                }
                // Any other key is resolved as is, and parameters are applied only if some were
                // passed.
                return parameters.length == 0 ? i18n(key).get() : i18n(key).params(parameters).get();
            }

            @Override
            public String typeLabel(PortfolioType type) {
                return portfolioTypeLabel(type);
            }

            @Override
            public String amount(BigDecimal amount, Currency currency) {
                return FormatUtil.formatCurrency(valueOrZero(amount), currency);
            }

            @Override
            public String percentage(BigDecimal percentage) {
                return FormatUtil.formatPercentage(valueOrZero(percentage), getLocale());
            }

            @Override
            public String performance(PortfolioSummaryPresentation.Summary summary) {
                BigDecimal performanceYtd = valueOrZero(summary.getWeightedPerformanceYtd());
                if (!summary.isYtdPerformanceAvailable()) {
                    return performanceUnavailableText(summary.getPerformanceAvailability());
                }
                return performanceYtd.signum() < 0
                    ? i18n("summary.performance.negative")
                    .params(FormatUtil.formatPercentage(performanceYtd, getLocale()))
                    .get()
                    : FormatUtil.formatPercentage(performanceYtd, getLocale());
            }

            @Override
            public String valuationDate(PortfolioSummaryPresentation.Summary summary) {
                return valuationDateCopy(summary);
            }
        };
    }

    // Three outcomes. With no newest valuation date, the missing-data text. With an oldest date
    // that differs from the newest, a range from oldest to newest. Otherwise a single as-of date.
    // Dates use the dd.MM.yyyy pattern.
    private String valuationDateCopy(PortfolioSummaryPresentation.Summary summary) {
        if (summary.getNewestValuationDate() == null) {
            return i18n("summary.data.missing").get();
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", getLocale());
        if (summary.getOldestValuationDate() != null
                && !summary.getOldestValuationDate().equals(summary.getNewestValuationDate())) {
            return i18n("summary.data.range")
                    .params(
                            summary.getOldestValuationDate().format(formatter),
                            summary.getNewestValuationDate().format(formatter))
                    .get();
        }
        return i18n("summary.data.as-of").params(summary.getNewestValuationDate().format(formatter)).get();
    }

    // Collapsible methodology notes whose open state persists under the methodology key.
    private Details methodologyDetails() {
        VerticalLayout content = new VerticalLayout();
        content.addClassName("portfolio-summary-method-content");
        content.setPadding(false);
        content.setSpacing(false);
        content.add(localizedParagraph("summary.method.data"));
        content.add(localizedParagraph("summary.method.performance"));
        content.add(localizedParagraph("summary.method.currency"));
        content.add(localizedParagraph("summary.method.disclaimer"));
        Details details = statefulDetails(METHODOLOGY_DETAILS_STATE_KEY, "", content);
        details.addClassName("portfolio-summary-method");
        // The summary text is created empty and set by this effect, which re-runs when
        // localeSignal changes.
        Signal.effect(details, () -> {
            localeSignal.get();
            details.setSummaryText(i18n("summary.method.title").get());
        });
        return details;
    }

    // Reading localeSignal inside the computed text ties it to language changes, even though the
    // key itself never changes.
    private Paragraph localizedParagraph(String key) {
        Paragraph paragraph = new Paragraph();
        paragraph.bindText(Signal.computed(() -> {
            localeSignal.get();
            return i18n(key).get();
        }));
        return paragraph;
    }

    // Re-applies all localized texts when the language changes. It returns early until
    // createLayoutShell has built the header and tabs. The load status then decides what to
    // redraw.
    @Override
    protected void translateView() {
        if (pageHeader == null || overviewButton == null || analysisButton == null) {
            return;
        }
        personFilter.setPlaceholder(i18n("summary.person-filter.placeholder").get());
        personFilter.setAriaLabel(i18n("summary.person-filter.aria").get());
        pageHeader.setText(
                i18n("summary.hero.title").get(),
                i18n("summary.hero.copy").get());
        manageButton.setText(i18n("summary.action.manage").get());
        manageButton.setAriaLabel(i18n("summary.action.manage").get());
        manageButton.setTooltipText(i18n("summary.action.manage").get());
        // Loading redraws the skeleton; loaded or refreshing refreshes the content. Failed shows
        // the full error state when viewState reports the data unavailable, and otherwise shows
        // the refresh banner over the content that was kept.
        switch (viewState.getLoadStatus()) {
            case IDLE, LOADING -> showLoadingState();
            case REFRESHING, LOADED -> refreshLocalizedLoadedContent();
            case FAILED -> {
                if (viewState.isUnavailable()) {
                    showErrorState();
                } else {
                    refreshErrorComponent.setVisible(true);
                    refreshLocalizedLoadedContent();
                }
            }
        }
    }

    // Sets both tab labels and the aria label of the tab list.
    private void translateControls() {
        overviewButton.setLabel(i18n("summary.tab.overview").get());
        analysisButton.setLabel(i18n("summary.tab.analysis").get());
        tabPanel.getElement().setAttribute("aria-label", i18n("summary.tabs.label").get());
    }

    // Makes the content visible and ensures, in this order, that the refresh banner and the
    // overview layout are children of contentContainer. Both are added once, so the banner stays
    // above the overview. The analysis layout is built here only when the analysis tab is already
    // selected.
    private void renderContent() {
        contentContainer.setVisible(true);
        if (refreshErrorComponent.getParent().isEmpty()) {
            contentContainer.add(refreshErrorComponent);
        }
        if (overviewLayout == null) {
            overviewLayout = createOverviewContent();
            contentContainer.add(overviewLayout);
        }
        if (tabState.current() == PortfolioSummaryTabState.SelectedTab.ANALYSIS) {
            ensureAnalysisContent();
        }
    }

    // Builds the analysis tab lazily the first time it is selected. This happens only once data
    // has loaded successfully and the state is not marked unavailable; otherwise nothing happens
    // and the build is left to a later call.
    private void applySelectedTab(PortfolioSummaryTabState.SelectedTab selectedTab,
                                  PortfolioSummaryRenderState state) {
        if (selectedTab == PortfolioSummaryTabState.SelectedTab.ANALYSIS
                && analysisLayout == null
                && !state.unavailable()
                && state.successfullyLoaded()) {
            ensureAnalysisContent();
        }
    }

    // The portfolio list panel and its section are created once and reused across calls.
    private VerticalLayout createOverviewContent() {
        if (portfolioPanel == null) {
            portfolioPanel = createPortfolioOverviewPanel();
            portfolioPanelSection = sectionByKeys(
                    "summary.grid.portfolio-title", "summary.grid.portfolio-copy", portfolioPanel,
                    "portfolio-list");
        }
        PortfolioSummaryOverviewPanel layout = new PortfolioSummaryOverviewPanel(
                summarySignal,
                portfoliosSignal,
                localeSignal,
                portfolioPanelSection,
                new PortfolioSummaryOverviewPanel.Adapter() {
                    @Override
                    public String text(String key) {
                        return i18n(key).get();
                    }
                });
        configureTabPanel(layout, OVERVIEW_PANEL_ID, OVERVIEW_TAB_ID);
        // The overview panel is hidden whenever the analysis tab is selected.
        layout.bindVisible(tabState.analysisSelectedSignal().map(value -> !value));
        return layout;
    }

    // Adapter that gives the portfolio panel this view's texts, type labels, grid setup and mobile
    // cards. The panel reads filters from listState and rows from listRenderState.
    private PortfolioSummaryPortfolioPanel createPortfolioOverviewPanel() {
        return new PortfolioSummaryPortfolioPanel(
                listState,
                portfoliosSignal,
                listRenderState,
                localeSignal,
                new PortfolioSummaryPortfolioPanel.Adapter() {
                    @Override
                    public String filterLabel() {
                        return i18n("summary.grid.type-filter").get();
                    }

                    @Override
                    public String text(String key) {
                        return i18n(key).get();
                    }

                    @Override
                    public String typeLabel(PortfolioType type) {
                        return portfolioTypeLabel(type);
                    }

                    @Override
                    public String showMoreLabel(int remaining) {
                        return i18n("summary.grid.show-more")
                                .params(remaining).get();
                    }

                    @Override
                    public int mobilePageSize() {
                        return MOBILE_PORTFOLIO_PAGE_SIZE;
                    }

                    @Override
                    public void configureGrid(Grid<PortfolioSummaryPresentation.PortfolioItem> grid) {
                        configurePortfolioPerformanceGrid(grid);
                    }

                    @Override
                    public void translateGrid(Grid<PortfolioSummaryPresentation.PortfolioItem> grid) {
                        translatePortfolioPerformanceGrid(grid);
                    }

                    @Override
                    public Component wrapGrid(Grid<PortfolioSummaryPresentation.PortfolioItem> grid) {
                        return gridPanel(grid);
                    }

                    @Override
                    public PortfolioSummaryMobileCard createMobileCard() {
                        return createPortfolioPerformanceMobileCard();
                    }
                });
    }

    // Analysis panel driven by the presentation, locale and privacy mode signals. Each renderer
    // callback delegates to a builder below, and sectionByKeys is passed in for section framing.
    private VerticalLayout createAnalysisContent() {
        PortfolioSummaryAnalysisPanel layout = new PortfolioSummaryAnalysisPanel(
                presentationSignal,
                localeSignal,
                UIContext.privacyModeSignal(),
                new PortfolioSummaryAnalysisPanel.Renderer() {
                    @Override
                    public Component emptyPerformance(PortfolioSummaryPresentation currentPresentation) {
                        return emptyPerformancePanel(currentPresentation);
                    }

                    @Override
                    public Component multiplePerformanceNotice() {
                        return performanceSeriesNotice();
                    }

                    @Override
                    public Component performanceSeries(
                            PortfolioSummaryPresentation.PerformanceSeries series,
                            boolean withTitle,
                            boolean privacyMode) {
                        return performanceSeriesPanel(series, withTitle, privacyMode);
                    }

                    @Override
                    public Component assetAllocation(PortfolioSummaryPresentation currentPresentation) {
                        return assetAllocationPanel(currentPresentation);
                    }

                    @Override
                    public Component currencyExposure(PortfolioSummaryPresentation currentPresentation) {
                        return currencyExposurePanel(currentPresentation);
                    }
                },
                this::sectionByKeys);
        configureTabPanel(layout, ANALYSIS_PANEL_ID, ANALYSIS_TAB_ID);
        // Visible only while the analysis tab is selected, the opposite of the overview binding.
        layout.bindVisible(tabState.analysisSelectedSignal());
        return layout;
    }

    // Idempotent: the analysis layout is created and appended to contentContainer at most once.
    private void ensureAnalysisContent() {
        if (analysisLayout != null) {
            return;
        }
        analysisLayout = createAnalysisContent();
        contentContainer.add(analysisLayout);
    }

    // Gives a panel the ARIA tabpanel role, labels it with its tab's id, and makes it focusable
    // with tabindex 0.
    private void configureTabPanel(Component panel, String id, String labelledBy) {
        panel.setId(id);
        panel.getElement().setAttribute("role", "tabpanel");
        panel.getElement().setAttribute("aria-labelledby", labelledBy);
        panel.getElement().setAttribute("tabindex", "0");
    }

    // Full-width vertical layout without padding or spacing, tagged with the given class.
    private VerticalLayout contentStack(String className) {
        VerticalLayout layout = new VerticalLayout();
        layout.addClassName(className);
        layout.setWidthFull();
        layout.setPadding(false);
        layout.setSpacing(false);
        return layout;
    }

    // Section whose title and copy come from i18n keys and follow language changes. The className
    // also selects any guided-tour anchor in section.
    private Component sectionByKeys(String titleKey, String copyKey, Component body, String className) {
        H3 title = new H3();
        title.bindText(Signal.computed(() -> {
            localeSignal.get();
            return i18n(titleKey).get();
        }));
        Paragraph copy = new Paragraph();
        copy.bindText(Signal.computed(() -> {
            localeSignal.get();
            return i18n(copyKey).get();
        }));
        return section(title, copy, body, className);
    }

    // Variant with fixed texts that are not translated again later.
    private Component section(String title, String copy, Component body, String className) {
        return section(new H3(title), new Paragraph(copy), body, className);
    }

    // Common section frame. Besides the shared classes it adds one class suffixed with className,
    // for example portfolio-summary-section-performance. It adds extra reference classes for the
    // portfolio list only, and attaches the matching tour anchor.
    private Component section(H3 titleComponent, Paragraph copyComponent, Component body, String className) {
        titleComponent.addClassName("portfolio-summary-section-title");
        copyComponent.addClassName("finance-workbench-section-copy");
        Div lead = new Div(titleComponent, copyComponent);
        lead.addClassName("finance-workbench-section-lead");
        Div section = new Div(lead, body);
        section.addClassNames("flow-workbench-section", "finance-workbench-section",
                "portfolio-summary-section", "portfolio-summary-section-" + className);
        section.setWidthFull();
        if ("portfolio-list".equals(className)) {
            section.addClassName("ref-portfolio-summary-view-section");
            lead.addClassName("ref-portfolio-summary-view-lead");
            copyComponent.addClassName("ref-portfolio-summary-view-copy-component");
        }
        anchorSection(section, className);
        return section;
    }

    // Only the four names below get an anchor; any other className leaves the section outside the
    // guided tour.
    private void anchorSection(Component section, String className) {
        if ("portfolio-list".equals(className)) {
            FinanceGuidedTourSupport.anchor(section, TOUR_PORTFOLIO_LIST);
        } else if ("performance".equals(className)) {
            FinanceGuidedTourSupport.anchor(section, TOUR_PERFORMANCE);
        } else if ("asset-allocation".equals(className)) {
            FinanceGuidedTourSupport.anchor(section, TOUR_ASSET_ALLOCATION);
        } else if ("currency-exposure".equals(className)) {
            FinanceGuidedTourSupport.anchor(section, TOUR_CURRENCY_EXPOSURE);
        }
    }

    // Wraps a grid in a full-width panel with the shared grid panel classes.
    private Component gridPanel(Component grid) {
        Div panel = new Div(grid);
        panel.addClassNames(
                "flow-workbench-grid-panel",
                "finance-workbench-grid-panel",
                "portfolio-summary-grid-panel");
        panel.setWidthFull();
        return panel;
    }

    // Mobile card adapter that mirrors the grid columns. A missing current value or absolute
    // return shows as zero. The performance sign is 0 when no performance is displayed, so the
    // card gets neutral styling.
    private PortfolioSummaryMobileCard createPortfolioPerformanceMobileCard() {
        return new PortfolioSummaryMobileCard(new PortfolioSummaryMobileCard.Adapter() {
            @Override
            public String text(String key) {
                return i18n(key).get();
            }

            @Override
            public String typeLabel(PortfolioSummaryPresentation.PortfolioItem item) {
                return portfolioTypeLabel(item.getType());
            }

            @Override
            public String currentValue(PortfolioSummaryPresentation.PortfolioItem item) {
                return formatPortfolioAmount(
                        valueOrZero(item.getCurrentValue()), item);
            }

            @Override
            public String absoluteReturn(PortfolioSummaryPresentation.PortfolioItem item) {
                return formatSignedAmount(valueOrZero(item.getAbsReturn()), portfolioCurrency(item));
            }

            @Override
            public int absoluteReturnSign(PortfolioSummaryPresentation.PortfolioItem item) {
                return valueOrZero(item.getAbsReturn()).signum();
            }

            @Override
            public String performance(PortfolioSummaryPresentation.PortfolioItem item) {
                return performancePercentText(item);
            }

            @Override
            public int performanceSign(PortfolioSummaryPresentation.PortfolioItem item) {
                BigDecimal performance = displayedPerformance(item);
                return performance != null ? performance.signum() : 0;
            }

            @Override
            public String detailsAriaLabel(String name) {
                return i18n("summary.quick-view.open")
                        .params(name).get();
            }

            @Override
            public void openDetails(PortfolioSummaryPresentation.PortfolioItem item) {
                openPortfolioQuickView(item);
            }
        });
    }

    // When the summary cannot aggregate money across portfolios, the multicurrency explanation
    // replaces the generic no-performance message.
    private Component emptyPerformancePanel(PortfolioSummaryPresentation presentation) {
        PortfolioSummaryPresentation.Summary summary = presentation.summary();
        if (!summary.isMonetaryAggregationAvailable()) {
            return emptyState(
                    VaadinIcon.GLOBE,
                    i18n("summary.multicurrency.performance.title").get(),
                    i18n("summary.multicurrency.performance.copy").get());
        }
        return emptyState(
                VaadinIcon.LINE_CHART,
                i18n("summary.empty.performance.title").get(),
                i18n("summary.empty.performance.copy").get());
    }

    // Info note about showing a separate performance series per currency.
    private Component performanceSeriesNotice() {
        Div notice = new Div(
                VaadinIcon.INFO_CIRCLE_O.create(),
                new Span(i18n("summary.multicurrency.performance.separate").get()));
        notice.addClassName("portfolio-summary-performance-series-notice");
        return notice;
    }

    // Builds one performance block per series. It contains an optional title with the currency
    // name, the period and reset-zoom controls, a zoom hint, the chart, the summary metrics and
    // the collapsible value table, in that order.
    private Component performanceSeriesPanel(PortfolioSummaryPresentation.PerformanceSeries series,
                                             boolean withTitle,
                                             boolean privacyMode) {
        ApexCharts chart = createPerformanceChart(series, privacyMode);
        chart.addClassName("portfolio-summary-performance-chart");
        Div panel = new Div();
        if (withTitle) {
            Span title = new Span(i18n("summary.multicurrency.performance.series")
                    .params(series.currency().name())
                    .get());
            title.addClassName("portfolio-summary-performance-series-title");
            panel.add(title);
        }
        // Reset zoom calls resetSeries on the chart. It is disabled when there are fewer than two
        // valid points.
        Button resetZoom = WorkbenchContextActions.action(
                VaadinIcon.REFRESH, () -> chart.resetSeries(true, true));
        resetZoom.setText(i18n("summary.chart.reset-zoom").get());
        resetZoom.setAriaLabel(i18n("summary.chart.reset-zoom").get());
        resetZoom.setTooltipText(i18n("summary.chart.reset-zoom").get());
        resetZoom.addClassName("portfolio-summary-reset-zoom");
        resetZoom.setEnabled(validPerformancePoints(series).size() > 1);
        Component period = performancePeriod(series);
        period.getElement().getClassList().add("ref-portfolio-summary-view-period");
        Div controls = new Div(period, new WorkbenchContextActions(resetZoom));
        controls.addClassName("ref-portfolio-summary-view-controls");
        Paragraph hint = new Paragraph(i18n("summary.chart.zoom-help").get());
        hint.addClassName("ref-portfolio-summary-view-hint");
        panel.add(controls, hint, chart, performanceSummary(series), performanceTable(series));
        panel.addClassName("ref-portfolio-summary-view-panel");
        panel.addClassName("portfolio-summary-chart-panel");
        if (withTitle) {
            panel.addClassName("portfolio-summary-performance-series-panel");
        }
        return panel;
    }

    // Shows the first and last dates of the valid points joined by an en dash. With no valid point
    // the container is left empty.
    private Component performancePeriod(PortfolioSummaryPresentation.PerformanceSeries series) {
        List<PortfolioSummaryPresentation.PerformancePoint> points = validPerformancePoints(series);
        Div period = new Div();
        period.addClassName("portfolio-summary-performance-period");
        period.addClassName("ref-portfolio-summary-view-period-2");
        if (!points.isEmpty()) {
            period.add(new Span(i18n("summary.performance.period").get()),
                    sensitiveText(FormatUtil.formatDate(points.getFirst().getDate(), getLocale())
                    + " \u2013 " + FormatUtil.formatDate(points.getLast().getDate(), getLocale())));
        }
        return period;
    }

    // Start, end, change, low and high come from the valid points sorted by date. With no valid
    // points only the empty, labelled group is returned.
    private Component performanceSummary(PortfolioSummaryPresentation.PerformanceSeries series) {
        List<PortfolioSummaryPresentation.PerformancePoint> points = validPerformancePoints(series);
        WorkbenchMetricGroup summary = new WorkbenchMetricGroup();
        summary.addClassName("portfolio-summary-performance-summary");
        summary.addClassName("ref-portfolio-summary-view-summary");
        summary.getElement().setAttribute("role", "group");
        summary.getElement().setAttribute("aria-label", i18n("summary.performance.summary").get());
        if (points.isEmpty()) {
            return summary;
        }

        PortfolioSummaryPresentation.PerformancePoint first = points.getFirst();
        PortfolioSummaryPresentation.PerformancePoint last = points.getLast();
        BigDecimal low = points.stream()
                .map(PortfolioSummaryPresentation.PerformancePoint::getValue)
                .min(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        BigDecimal high = points.stream()
                .map(PortfolioSummaryPresentation.PerformancePoint::getValue)
                .max(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        // Change is the percentage growth from the first to the last point, rounded to one decimal
        // HALF_UP. For example, first 200 and last 230 give 30 × 100 / 200 = 15.0, shown with a
        // leading plus. When the first value is zero or negative there is no base, change stays
        // null and the unavailable text is shown.
        BigDecimal change = first.getValue().compareTo(BigDecimal.ZERO) > 0
                ? last.getValue().subtract(first.getValue())
                .multiply(BigDecimal.valueOf(100))
                .divide(first.getValue(), 1, RoundingMode.HALF_UP)
                : null;

        WorkbenchMetricStrip metrics = new WorkbenchMetricStrip();
        metrics.setMaxWidth("56rem");
        metrics.addMetric(i18n("summary.performance.start").get(),
                FormatUtil.createSensitiveAmount(first.getValue(), series.currency()), null);
        metrics.addMetric(i18n("summary.performance.end").get(),
                FormatUtil.createSensitiveAmount(last.getValue(), series.currency()), null);
        metrics.addMetric(i18n("summary.performance.change").get(),
                sensitiveText(change == null
                        ? i18n("summary.performance.change.unavailable").get()
                        : (change.signum() > 0 ? "+" : "")
                        + FormatUtil.formatPercentage(change, getLocale())),
                i18n("summary.performance.change.context").get());

        Div range = new Div(
                performanceFact(i18n("summary.performance.low").get(),
                        FormatUtil.createSensitiveAmount(low, series.currency())),
                performanceFact(i18n("summary.performance.high").get(),
                        FormatUtil.createSensitiveAmount(high, series.currency())));
        range.addClassName("portfolio-summary-performance-range");
        range.addClassName("ref-portfolio-summary-view-range");
        summary.add(metrics, range);
        return summary;
    }

    // Label and value pair used for the low and high figures.
    private Component performanceFact(String label, Component value) {
        Div fact = new Div(new Span(label), value);
        fact.addClassName("portfolio-summary-performance-fact");
        fact.addClassName("ref-portfolio-summary-view-fact");
        value.addClassName("ref-portfolio-summary-view-value");
        return fact;
    }

    // Collapsible table of the valid points with sortable month and value columns. Its open state
    // is stored per currency, so each series keeps its own.
    private Component performanceTable(PortfolioSummaryPresentation.PerformanceSeries series) {
        Grid<PortfolioSummaryPresentation.PerformancePoint> grid = new Grid<>();
        grid.addClassNames("portfolio-summary-grid",
                "portfolio-summary-performance-table-grid");
        WorkbenchReadOnlyTableSupport.configure(grid);
        grid.setAllRowsVisible(true);
        grid.setItems(validPerformancePoints(series));
        // The table formats months as MMM yyyy in the view locale; the chart uses MMM yy.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM yyyy", getLocale());

        Grid.Column<PortfolioSummaryPresentation.PerformancePoint> month = grid.addComponentColumn(
                        point -> WorkbenchReadOnlyTableSupport.wrapCellContent(
                                sensitiveText(point.getDate().format(formatter))))
                .setWidth("0")
                .setFlexGrow(2)
                .setComparator(PortfolioSummaryPresentation.PerformancePoint::getDate);
        WorkbenchReadOnlyTableSupport.setHeader(
                month, i18n("summary.performance.date").get());
        Grid.Column<PortfolioSummaryPresentation.PerformancePoint> value = grid.addComponentColumn(
                        point -> WorkbenchReadOnlyTableSupport.wrapCellContent(
                                FormatUtil.createSensitiveAmount(point.getValue(), series.currency())))
                .setWidth("0")
                .setFlexGrow(3)
                .setTextAlign(ColumnTextAlign.END)
                .setComparator(PortfolioSummaryPresentation.PerformancePoint::getValue);
        WorkbenchReadOnlyTableSupport.setHeader(
                value, i18n("summary.performance.value").get());

        Details details = statefulDetails(
                PERFORMANCE_DETAILS_STATE_KEY_PREFIX + series.currency().name(),
                i18n("summary.performance.table").get(),
                gridPanel(grid));
        details.addClassName("portfolio-summary-performance-table");
        details.setWidthFull();
        details.addClassName("ref-portfolio-summary-view-details");
        return details;
    }

    // Drops a null series, a null point list and points that lack a date or a value, then sorts
    // the rest ascending by date. The period, summary, table and reset-zoom check all work on this
    // list.
    private List<PortfolioSummaryPresentation.PerformancePoint> validPerformancePoints(
            PortfolioSummaryPresentation.PerformanceSeries series) {
        if (series == null || series.points() == null) {
            return List.of();
        }
        return series.points().stream()
                .filter(point -> point != null
                        && point.getDate() != null
                        && point.getValue() != null)
                .sorted(Comparator.comparing(PortfolioSummaryPresentation.PerformancePoint::getDate))
                .toList();
    }

    // Allocation needs one aggregation currency. It is replaced by the multicurrency notice when
    // that is unavailable, and by an empty state when there is no allocation.
    private Component assetAllocationPanel(PortfolioSummaryPresentation presentation) {
        PortfolioSummaryPresentation.Summary summary = presentation.summary();
        if (!summary.isMonetaryAggregationAvailable()) {
            return emptyState(
                    VaadinIcon.GLOBE,
                    i18n("summary.multicurrency.allocation.title").get(),
                    i18n("summary.multicurrency.allocation.copy").get());
        }
        if (summary.getAssetAllocation().isEmpty()) {
            return emptyState(
                    VaadinIcon.PIE_CHART,
                    i18n("summary.empty.allocation.title").get(),
                    i18n("summary.empty.allocation.copy").get());
        }
        Div panel = new Div();
        // A coverage notice is added whenever coverage is not exactly 100 by compareTo. So 100.00
        // counts as complete, and a null coverage counts as 0 and shows the notice.
        if (valueOrZero(summary.getAllocationCoveragePct())
                .compareTo(BigDecimal.valueOf(100)) != 0) {
            panel.add(allocationCoverageNotice(summary));
        }
        panel.add(createAssetAllocationBreakdown(presentation),
                allocationTable(
                        ASSET_ALLOCATION_DETAILS_STATE_KEY,
                        createAssetAllocationGrid(summary)));
        panel.addClassName("portfolio-summary-allocation-panel");
        return panel;
    }

    // Coverage above 100 selects the over-allocated text and class; anything else selects the
    // under-allocated ones. role status makes the note announced.
    private Component allocationCoverageNotice(PortfolioSummaryPresentation.Summary summary) {
        BigDecimal coverage = valueOrZero(summary.getAllocationCoveragePct());
        boolean overAllocated = coverage.compareTo(BigDecimal.valueOf(100)) > 0;
        Span copy = sensitiveText(i18n(overAllocated
                ? "summary.allocation.coverage.over" : "summary.allocation.coverage")
                .params(FormatUtil.formatPercentage(coverage, getLocale()))
                .get());
        Div notice = new Div(VaadinIcon.INFO_CIRCLE_O.create(), copy);
        notice.addClassNames("portfolio-summary-allocation-coverage",
                overAllocated
                        ? "portfolio-summary-allocation-coverage-over"
                        : "portfolio-summary-allocation-coverage-under");
        notice.getElement().setAttribute("role", "status");
        return notice;
    }

    // Unlike allocation, exposure is shown even without an aggregation currency, because each row
    // is formatted in its own currency. Share bars and the share column appear only when
    // aggregation is available.
    private Component currencyExposurePanel(PortfolioSummaryPresentation presentation) {
        PortfolioSummaryPresentation.Summary summary = presentation.summary();
        if (summary.getCurrencyExposure().isEmpty()) {
            return emptyState(
                    VaadinIcon.PIE_CHART,
                    i18n("summary.empty.currency.title").get(),
                    i18n("summary.empty.currency.copy").get());
        }
        Div panel = new Div();
        panel.add(
                createCurrencyExposureBreakdown(presentation),
                allocationTable(
                        CURRENCY_EXPOSURE_DETAILS_STATE_KEY,
                        createCurrencyExposureGrid(summary)));
        panel.addClassName("portfolio-summary-allocation-panel");
        return panel;
    }

    // Collapsible wrapper for a breakdown grid, with its open state kept under stateKey.
    private Component allocationTable(String stateKey, Component grid) {
        Details details = statefulDetails(
                stateKey,
                i18n("summary.allocation.table").get(), gridPanel(grid));
        details.addClassName("portfolio-summary-allocation-table");
        details.setWidthFull();
        details.addClassName("ref-portfolio-summary-view-details-2");
        return details;
    }

    // Keeps a Details component and the disclosure state for stateKey in sync in both directions.
    // Because the state lives in disclosureState, a Details rebuilt under the same key opens the
    // way the previous one was.
    private Details statefulDetails(String stateKey, String summaryText, Component content) {
        Details details = new Details(summaryText, content);
        Signal<Boolean> openedSignal = disclosureState.openedSignal(stateKey);
        Signal.effect(details, () -> {
            boolean opened = openedSignal.get();
            // setOpened is called only when the value differs, so applying stored state does not
            // loop back through the listener with a redundant write.
            if (details.isOpened() != opened) {
                details.setOpened(opened);
            }
        });
        // User toggles write the new open state back under the same key.
        details.addOpenedChangeListener(event -> disclosureState.setOpened(
                stateKey, details.isOpened()));
        return details;
    }

    // Asset class labels come from assetclass.<lowercase name>. Every amount is in the summary's
    // aggregation currency, and share bars are always shown.
    private Component createAssetAllocationBreakdown(PortfolioSummaryPresentation presentation) {
        PortfolioSummaryPresentation.Summary summary = presentation.summary();
        List<BreakdownItem> items = presentation.assetBreakdown().stream()
                .map(item -> new BreakdownItem(
                i18n(item.assetClass().name()
                        .toLowerCase())
                        .prefix("assetclass.")
                        .get(),
                item.amount(),
                summary.getAggregationCurrency(),
                item.share()))
                .toList();
        return breakdownList(items, true);
    }

    // Each currency row uses its own currency for label and formatting. Shares are shown only when
    // the summary can aggregate.
    private Component createCurrencyExposureBreakdown(PortfolioSummaryPresentation presentation) {
        PortfolioSummaryPresentation.Summary summary = presentation.summary();
        List<BreakdownItem> items = presentation.currencyBreakdown().stream()
                .map(item -> new BreakdownItem(
                item.currency().name(), item.amount(), item.currency(), item.share()))
                .toList();
        return breakdownList(items, summary.isMonetaryAggregationAvailable());
    }

    // Renders an ARIA list of rows, each with a label and an amount. A share bar and percentage
    // are added only when showShare is set and the item has a share.
    private Component breakdownList(List<BreakdownItem> items, boolean showShare) {
        Div list = new Div();
        list.addClassName("portfolio-summary-breakdown-list");
        list.getElement().setAttribute("role", "list");
        items.forEach(item -> {
            Div row = new Div();
            row.addClassName("portfolio-summary-breakdown-row");
            row.getElement().setAttribute("role", "listitem");
            Span label = new Span(item.label());
            label.addClassName("portfolio-summary-breakdown-label");
            Span amount = FormatUtil.createSensitiveAmount(item.amount(), item.currency());
            amount.addClassName("portfolio-summary-breakdown-amount");
            Div header = new Div(label, amount);
            header.addClassName("portfolio-summary-breakdown-header");
            row.add(header);
            if (showShare && item.share() != null) {
                Div track = new Div();
                track.addClassName("portfolio-summary-breakdown-track");
                track.getElement().setAttribute("aria-hidden", "true");
                Div fill = new Div();
                fill.addClassName("portfolio-summary-breakdown-fill");
                // The bar width uses the unrounded share capped at 100, while the text is rounded
                // to one decimal. For example, a share of 37.46 gives width 37.46% and text 37.5.
                fill.getStyle().set("width", item.share().min(BigDecimal.valueOf(100)).toPlainString()
                        + "%");
                track.add(fill);
                Span share = new Span(FormatUtil.formatPercentage(
                        item.share().setScale(1, RoundingMode.HALF_UP), getLocale()));
                share.addClassNames("portfolio-summary-breakdown-share", "sensitive-data");
                Div visual = new Div(track, share);
                visual.addClassName("portfolio-summary-breakdown-visual");
                row.add(visual);
            }
            list.add(row);
        });
        return list;
    }

    // Centered empty state with an icon, a title and explanatory copy.
    private Component emptyState(VaadinIcon icon, String title, String copy) {
        Div empty = new WorkbenchCenteredState();
        empty.addClassNames("finance-workbench-empty-state", "flow-workbench-empty-surface",
                "portfolio-summary-empty-state");
        empty.setWidthFull();
        Span eyebrow = new Span(icon.create(), new Span(title));
        eyebrow.addClassName("finance-workbench-empty-eyebrow");
        Paragraph paragraph = new Paragraph(copy);
        paragraph.addClassName("finance-workbench-section-copy");
        empty.add(eyebrow, paragraph);
        return empty;
    }

    // Next-step section built from the task list. Tasks are grouped by
    // PortfolioSummaryTaskPresenter and rows are keyed by group type.
    private Div nextAction() {
        Signal<NextActionTone> toneSignal = Signal.computed(() -> nextActionTone(tasksSignal.get()));
        Signal<String> titleSignal = Signal.computed(() -> {
            localeSignal.get();
            return i18n("summary.tasks.title").get();
        });
        Signal<List<PortfolioSummaryTaskGroup>> groups = Signal.computed(() ->
                new PortfolioSummaryTaskPresenter().group(tasksSignal.get()));
        Div rows = new PortfolioSummaryKeyedPanel<>(
                groups,
                localeSignal,
                PortfolioSummaryTaskGroup::type,
                (group, locale) -> taskGroupComponent(group));
        WorkbenchSupportingSection section = new WorkbenchSupportingSection(rows);
        section.useTaskLayout();
        section.addClassName("ref-portfolio-summary-view-section-2");
        section.bindTitle(titleSignal);
        section.addClassName("portfolio-summary-next-action");
        // The whole section is hidden when no group exists.
        section.bindVisible(groups.map(value -> !value.isEmpty()));
        // The heading uses the error colour variable only for the error tone and the warning
        // variable otherwise. The tone classes mark warning and error.
        section.getStyle().bind("--workbench-task-heading-color", toneSignal.map(tone ->
                tone == NextActionTone.ERROR
                        ? "var(--app-feedback-error-text)"
                        : "var(--app-feedback-warning-text)"));
        section.bindClassName("portfolio-summary-next-action-warning",
                toneSignal.map(tone -> tone == NextActionTone.WARNING));
        section.bindClassName("portfolio-summary-next-action-error",
                toneSignal.map(tone -> tone == NextActionTone.ERROR));
        FinanceGuidedTourSupport.anchor(section, TOUR_NEXT_STEP);
        return section;
    }

    // Groupable task types are summarised as one step for the whole group, which opens
    // PortfolioView filtered by task. For example, three stale values use key
    // summary.tasks.stale_value.many with count 3 and query task=stale_value.
    private Component taskGroupComponent(PortfolioSummaryTaskGroup group) {
        PortfolioTask filter = switch (group.type()) {
            case VALUE_MISSING -> PortfolioTask.MISSING_VALUE;
            case VALUE_STALE -> PortfolioTask.STALE_VALUE;
            case ALLOCATION_REVIEW, ALLOCATION_INCOMPLETE -> PortfolioTask.ALLOCATION;
            case REQUIRED_DATA_MISSING -> PortfolioTask.MISSING_DETAILS;
            default -> null;
        };
        // Other types render their first task on its own, so the group's task list must not be
        // empty here.
        if (filter == null) {
            return taskComponent(group.tasks().getFirst());
        }
        String key = "summary.tasks." + filter.name().toLowerCase(Locale.ROOT);
        return nextStep(
                filter == PortfolioTask.ALLOCATION ? VaadinIcon.PIE_CHART : VaadinIcon.LIST,
                i18n(key + (group.tasks().size() == 1 ? ".one" : ".many"))
                        .params(group.tasks().size())
                        .get(),
                i18n(key + ".copy").get(),
                i18n(key + ".action").get(),
                () -> navigationService.navigate(PortfolioView.class,
                        null,
                        QueryParameters.simple(java.util.Map.of(
                                "task", filter.name().toLowerCase(Locale.ROOT),
                                RETURN_TO_QUERY_PARAM, RETURN_TO_PORTFOLIO_SUMMARY))));
    }

    // ERROR wins over WARNING, which wins over NEUTRAL; an empty list is NEUTRAL.
    private NextActionTone nextActionTone(List<PortfolioSummaryTaskPresenter.Task> tasks) {
        if (tasks.stream().anyMatch(task -> nextActionTone(task) == NextActionTone.ERROR)) {
            return NextActionTone.ERROR;
        }
        if (tasks.stream().anyMatch(task -> nextActionTone(task) == NextActionTone.WARNING)) {
            return NextActionTone.WARNING;
        }
        return NextActionTone.NEUTRAL;
    }

    // The switch expression has no default, so it must list every task type. A new type fails to
    // compile here and in taskComponent until it is mapped.
    private NextActionTone nextActionTone(PortfolioSummaryTaskPresenter.Task task) {
        return switch (task.type()) {
            case VALUE_MISSING, VALUE_STALE, ALLOCATION_REVIEW,
                    ALLOCATION_INCOMPLETE, REQUIRED_DATA_MISSING -> NextActionTone.WARNING;
            case OVERVIEW_UNAVAILABLE -> NextActionTone.ERROR;
            case CREATE_PORTFOLIO, MULTICURRENCY_NOTICE -> NextActionTone.NEUTRAL;
        };
    }

    // Builds one step for a single task. Per-portfolio types link to a PortfolioView action on
    // that portfolio; the overview-unavailable and multicurrency notices have no action.
    private Component taskComponent(PortfolioSummaryTaskPresenter.Task task) {
        Component component = switch (task.type()) {
            case VALUE_MISSING -> portfolioTask(
                    VaadinIcon.PLUS_CIRCLE, "summary.task.value-missing",
                    task.portfolioId(), task.portfolioName(), "update-value");
            case VALUE_STALE -> portfolioTask(
                    VaadinIcon.REFRESH, "summary.task.value-stale",
                    task.portfolioId(), task.portfolioName(), "update-value");
            case ALLOCATION_REVIEW -> portfolioTask(
                    VaadinIcon.WARNING, "summary.task.allocation-review",
                    task.portfolioId(), task.portfolioName(), "update-allocation");
            case ALLOCATION_INCOMPLETE -> portfolioTask(
                    VaadinIcon.PIE_CHART, "summary.task.allocation-incomplete",
                    task.portfolioId(), task.portfolioName(), "update-allocation");
            case REQUIRED_DATA_MISSING -> requiredDataTask(task);
            case OVERVIEW_UNAVAILABLE -> nextStep(
                    VaadinIcon.WARNING,
                    i18n("summary.next.overview-unavailable.title").get(),
                    i18n("summary.next.overview-unavailable.copy").get(),
                    null,
                    null);
            case CREATE_PORTFOLIO -> nextStep(
                    VaadinIcon.PLUS_CIRCLE,
                    i18n("summary.next.portfolio.title").get(),
                    i18n("summary.next.portfolio.copy").get(),
                    i18n("summary.next.portfolio.action").get(),
                    this::navigateToPortfolioCreate);
            case MULTICURRENCY_NOTICE -> nextStep(
                    VaadinIcon.GLOBE,
                    i18n("summary.next.multicurrency.title").get(),
                    i18n("summary.next.multicurrency.copy").get(),
                    null,
                    null);
        };
        // The tone picks the CSS suffix, for example portfolio-summary-next-step-warning.
        component.addClassName("portfolio-summary-next-step-" + nextActionTone(task).cssSuffix());
        return component;
    }

    // The required-data correction picks the icon and the action. EDIT_DETAILS and NONE both fall
    // back to edit-details.
    private Component requiredDataTask(PortfolioSummaryTaskPresenter.Task task) {
        VaadinIcon icon = switch (task.requiredDataCorrection()) {
            case ASSIGN_CURRENCY -> VaadinIcon.COIN_PILES;
            case CHANGE_TYPE -> VaadinIcon.EXCHANGE;
            case EDIT_DETAILS, NONE -> VaadinIcon.PENCIL;
        };
        String action = switch (task.requiredDataCorrection()) {
            case ASSIGN_CURRENCY -> "assign-currency";
            case CHANGE_TYPE -> "change-type";
            case EDIT_DETAILS, NONE -> "edit-details";
        };
        return portfolioTask(
                icon, "summary.task.required-data-missing",
                task.portfolioId(), task.portfolioName(), action);
    }

    // Looks up <key>.title with the portfolio name, plus <key>.copy and <key>.action. The step
    // navigates to that portfolio with the given action.
    private Component portfolioTask(VaadinIcon icon, String key, Long portfolioId,
                                    String portfolioName, String action) {
        return nextStep(
                icon,
                i18n(key + ".title").params(portfolioName).get(),
                i18n(key + ".copy").get(),
                i18n(key + ".action").get(),
                () -> navigateToPortfolioAction(portfolioId, action));
    }

    // Navigates through the UI with action=create and, unlike the task links, without returnTo.
    private void navigateToPortfolioCreate() {
        getUI().ifPresent(ui -> ui.navigate(
                PortfolioView.class,
                QueryParameters.simple(java.util.Map.of("action", "create"))));
    }

    // Without an id it opens the plain portfolio list; otherwise it opens that portfolio with the
    // action and returnTo parameters.
    private void navigateToPortfolioAction(Long portfolioId, String action) {
        if (portfolioId == null) {
            navigationService.navigate(PortfolioView.class);
            return;
        }
        navigationService.navigate(PortfolioView.class,
                portfolioId,
                QueryParameters.simple(java.util.Map.of(
                        "action", action,
                        RETURN_TO_QUERY_PARAM, RETURN_TO_PORTFOLIO_SUMMARY)));
    }

    // Reloads for the current selection; while detached, getUI is empty and nothing happens.
    private void retryLoad() {
        getUI().ifPresent(this::startLoading);
    }

    // A step without a label or an action becomes a plain notice.
    private Component nextStep(VaadinIcon icon, String title, String copy, String actionLabel, Runnable action) {
        if (actionLabel == null || action == null) {
            Div notice = new Div(new Span(title), new Paragraph(copy));
            notice.addClassName("portfolio-summary-next-step");
            return notice;
        }
        // Actionable steps record DATA_TASK_STARTED before running the action, so the event is
        // recorded even if the action then throws.
        WorkbenchTaskHint step = new WorkbenchTaskHint(() -> {
            observations.record(
                    PortfolioCustomerObservationService.Event.DATA_TASK_STARTED);
            action.run();
        });
        step.setReferenceIcon(icon);
        step.setTask(title, copy, actionLabel);
        step.addClassName("portfolio-summary-next-step");
        step.setSectionRow(true);
        return step;
    }

    // Clears existing columns first, so configuring the same grid again does not duplicate them.
    // The column keys are what translatePortfolioPerformanceGrid looks up.
    private void configurePortfolioPerformanceGrid(Grid<PortfolioSummaryPresentation.PortfolioItem> grid) {
        grid.removeAllColumns();
        grid.addClassNames("portfolio-summary-grid", "flow-entity-workbench-grid");
        grid.setPageSize(PORTFOLIO_GRID_PAGE_SIZE);
        grid.addComponentColumn(this::portfolioIdentity)
                .setKey("name")
                .setSortable(true)
                .setComparator(PortfolioSummaryListRenderState.nameComparator());
        grid.addColumn(portfolio -> portfolioTypeLabel(portfolio.getType()))
                .setKey("type")
                .setSortable(true);
        // The value and return columns sort null as zero. The performance column sorts by the
        // displayed figure and puts unavailable ones last.
        grid.addComponentColumn(portfolio -> sensitivePortfolioAmount(
                        valueOrZero(portfolio.getCurrentValue()), portfolio))
                .setKey("currentValue")
                .setComparator(portfolio -> valueOrZero(portfolio.getCurrentValue()));
        grid.addComponentColumn(portfolio -> signedAmount(
                        valueOrZero(portfolio.getAbsReturn()), portfolio))
                .setKey("absReturn")
                .setComparator(portfolio -> valueOrZero(portfolio.getAbsReturn()));
        grid.addComponentColumn(this::performancePercent)
                .setKey("performance")
                .setComparator(Comparator.comparing(
                        this::displayedPerformance, Comparator.nullsLast(BigDecimal::compareTo)));
        WorkbenchGridActions.configureOpenDetailsColumn(
                grid.addComponentColumn(this::quickViewButton)).setKey("action");

        translatePortfolioPerformanceGrid(grid);
    }

    // Shows the name above the comma-joined person labels, or the unassigned text when the
    // portfolio has none.
    private Div portfolioIdentity(PortfolioSummaryPresentation.PortfolioItem portfolio) {
        Span name = new Span(portfolio.getName());
        Span people = new Span(portfolio.getPersonaLabels().isEmpty()
                ? i18n("personas.unassigned").prefix("portfolio.view.").get()
                : String.join(", ", portfolio.getPersonaLabels()));
        people.addClassName("portfolio-reference-type");
        Div identity = new Div(name, people);
        identity.addClassName("portfolio-reference-identity");
        return identity;
    }

    // Needs the keyed columns created in configurePortfolioPerformanceGrid, because getColumnByKey
    // returns null for an unknown key.
    private void translatePortfolioPerformanceGrid(Grid<PortfolioSummaryPresentation.PortfolioItem> grid) {
        grid.getColumnByKey("name").setHeader(i18n("summary.grid.name").get());
        grid.getColumnByKey("type").setHeader(i18n("summary.grid.type").get());
        grid.getColumnByKey("currentValue").setHeader(i18n("summary.grid.current-value").get());
        grid.getColumnByKey("absReturn").setHeader(i18n("summary.grid.abs-return").get());
        grid.getColumnByKey("performance").setHeader(i18n("summary.grid.performance").get());
        WorkbenchGridActions.configureOpenDetailsColumn(grid.getColumnByKey("action"));
    }

    // Per-row open button whose label names the portfolio, or - when it has no name.
    private Button quickViewButton(PortfolioSummaryPresentation.PortfolioItem portfolio) {
        Button button = WorkbenchGridActions.openDetails(i18n("summary.quick-view.open")
                .params(portfolio.getName() != null ? portfolio.getName() : "-")
                .get(), () -> openPortfolioQuickView(portfolio));
        button.addClassName("portfolio-summary-quick-view-action");
        return button;
    }

    // Looks the id up in the current portfolio list, read with peek, and opens the first match; an
    // unknown id opens nothing. portfolioId must not be null, since equals is called on it.
    private void openPortfolioQuickView(Long portfolioId) {
        portfoliosSignal.peek().stream()
                .filter(portfolio -> portfolioId.equals(portfolio.getId()))
                .findFirst()
                .ifPresent(this::openPortfolioQuickView);
    }

    // Builds and opens the quick-view dialog and returns it; null input returns null without a
    // dialog. It shows name, type and persons, then current value, invested capital, absolute
    // return and performance, each with a not-available text when missing.
    private Dialog openPortfolioQuickView(PortfolioSummaryPresentation.PortfolioItem portfolio) {
        if (portfolio == null) {
            return null;
        }

        Div content = new Div();
        Dialog dialog = new PortfolioSummaryQuickViewDialog(
                i18n("summary.quick-view.title").get(), content);
        dialog.setWidth("min(46rem, calc(100vw - 2rem))");
        dialog.setMaxWidth("calc(100vw - 2rem)");
        dialog.addClassName("portfolio-summary-quick-view-dialog");
        content.addClassName("portfolio-summary-quick-view");
        content.setWidthFull();
        content.addClassName("ref-portfolio-summary-view-content");
        dialog.getElement().setAttribute("aria-label", i18n("summary.quick-view.open")
                .params(portfolio.getName() != null ? portfolio.getName() : "-")
                .get());

        Div headline = new Div();
        headline.addClassName("portfolio-summary-quick-view-headline");
        H3 name = new H3(portfolio.getName() != null ? portfolio.getName() : "-");
        name.addClassName("portfolio-summary-quick-view-title");
        name.addClassName("ref-portfolio-summary-view-name");
        Span type = new Span(portfolioTypeLabel(portfolio.getType()));
        type.addClassName("portfolio-summary-quick-view-type");
        type.addClassName("ref-portfolio-summary-view-type");
        headline.add(name, type, new Span(String.join(", ", portfolio.getPersonaLabels())));

        WorkbenchMetricStrip metrics = new WorkbenchMetricStrip(2);
        metrics.addMetric(i18n("summary.grid.current-value").get(),
                sensitiveText(availablePortfolioAmount(
                        portfolio.getCurrentValue(), portfolio)),
                null);
        metrics.addMetric(i18n("summary.grid.invested-capital").get(),
                sensitiveText(availablePortfolioAmount(
                        portfolio.getInvestedCapital(), portfolio)),
                null);
        metrics.addMetric(i18n("summary.grid.abs-return").get(),
                FormatUtil.createSensitiveResult(
                        portfolio.getAbsReturn() == null
                                ? i18n("summary.quick-view.not-available").get()
                                : formatSignedAmount(portfolio.getAbsReturn(),
                                        portfolioCurrency(portfolio)),
                        portfolio.getAbsReturn()),
                null);
        // The label follows displayedPerformance: the YTD title when a YTD figure exists, a period
        // label for a since-inception figure, and a generic return label otherwise.
        BigDecimal performance = displayedPerformance(portfolio);
        String performanceLabel = portfolio.getYtdReturnPct() != null
                ? i18n("summary.quick-view.assessment.year.title").get()
                : i18n(hasSinceInceptionPerformance(portfolio)
                ? "summary.quick-view.return-period"
                : "summary.quick-view.return-label").get();
        metrics.addMetricWithContext(performanceLabel,
                FormatUtil.createSensitiveResult(
                        performance == null
                                ? i18n("summary.quick-view.return-unavailable").get()
                                : formatSignedPercentValue(performance),
                        performance),
                quickViewPerformanceContext(portfolio));
        WorkbenchMetricGroup facts = new WorkbenchMetricGroup(metrics);
        facts.addClassName("portfolio-summary-quick-view-metrics");
        content.add(headline, facts);

        // Closes the dialog before navigating. The button is disabled when the portfolio has no
        // id, and navigateToPortfolioDetail also ignores a null id.
        Button details = new Button(i18n("summary.quick-view.open-details").get(), VaadinIcon.ARROW_RIGHT.create(),
                event -> {
            dialog.close();
            navigateToPortfolioDetail(portfolio.getId());
        });
        details.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        details.addClassName("portfolio-summary-quick-view-details");
        details.setEnabled(portfolio.getId() != null);
        dialog.getFooter().add(details);
        dialog.open();
        return dialog;
    }

    // A missing amount shows the not-available text instead of zero.
    private String availablePortfolioAmount(
            BigDecimal amount, PortfolioSummaryPresentation.PortfolioItem portfolio) {
        return amount == null
                ? i18n("summary.quick-view.not-available").get()
                : formatPortfolioAmount(amount, portfolio);
    }

    // Context under the performance metric: the year context for YTD, the start–end range for
    // since-inception, or otherwise the reason performance is unavailable.
    private Component quickViewPerformanceContext(
            PortfolioSummaryPresentation.PortfolioItem portfolio) {
        Span context;
        if (portfolio.getYtdReturnPct() != null) {
            context = new Span(i18n("summary.quick-view.return-year-context").get());
        } else if (hasSinceInceptionPerformance(portfolio)) {
            context = sensitiveText(
                    FormatUtil.formatDate(
                            portfolio.getPerformanceStartDate(), getLocale())
                            + " \u2013 "
                            + FormatUtil.formatDate(
                            portfolio.getPerformanceEndDate(), getLocale()));
        } else {
            context = new Span(performanceUnavailableText(
                    portfolio.getPerformanceAvailability()));
        }
        context.addClassName("portfolio-summary-quick-view-performance-context");
        return context;
    }

    // Opens the portfolio detail with returnTo set; a null id does nothing.
    private void navigateToPortfolioDetail(Long portfolioId) {
        if (portfolioId == null) {
            return;
        }
        navigationService.navigate(PortfolioDetailView.class,
                portfolioId,
                QueryParameters.simple(java.util.Map.of(
                        RETURN_TO_QUERY_PARAM, RETURN_TO_PORTFOLIO_SUMMARY)));
    }

    // Chart labels use MMM yy and include only points with both date and value, kept in the order
    // of series.points(). X-axis zoom is on, the toolbar is hidden, and the two responsive entries
    // reduce the number of labels at narrow widths.
    private ApexCharts createPerformanceChart(PortfolioSummaryPresentation.PerformanceSeries series,
                                              boolean privacyMode) {
        List<String> labels = new ArrayList<>();
        List<BigDecimal> rawValues = new ArrayList<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM yy", getLocale());
        series.points().forEach(point -> {
            if (point.getDate() != null && point.getValue() != null) {
                labels.add(point.getDate().format(formatter));
                rawValues.add(point.getValue());
            }
        });
        // In privacy mode the values are replaced by FinanceChartSupport.relativeValues and the
        // series gets the relative-value label.
        List<Double> values = privacyMode
                ? relativeChartValues(rawValues)
                : rawValues.stream().map(BigDecimal::doubleValue).toList();
        String seriesLabel = i18n(privacyMode
                ? "summary.chart.relative-value"
                : "summary.chart.portfolio-value").get();
        // In privacy mode, axis labels and tooltips use a formatter that returns a fixed mask
        // instead of amounts; otherwise they use a currency formatter for the series currency.
        String formatterFunction = privacyMode
                ? "function() { return '\u2588\u2588\u2588\u2588'; }"
                : privacyAwareChartCurrencyFormatter(series.currency());

        ApexCharts chart = ApexChartsBuilder.get()
                .withChart(ChartBuilder.get()
                        .withType(Type.AREA)
                        .withHeight("280px")
                        .withToolbar(ToolbarBuilder.get().withShow(false).build())
                        .withZoom(ZoomBuilder.get()
                                .withEnabled(true)
                                .withType(ZoomType.X)
                                .build())
                        .build())
                .withDataLabels(DataLabelsBuilder.get().withEnabled(false).build())
                .withStroke(StrokeBuilder.get().withCurve(Curve.SMOOTH).withWidth(3.0).build())
                .withSeries(new Series<>(seriesLabel, values.toArray()))
                .withXaxis(performanceChartXAxis(labels,
                        PERFORMANCE_CHART_DESKTOP_LABEL_COUNT))
                .withYaxis(YAxisBuilder.get()
                        .withLabels(LabelsBuilder.get()
                                .withFormatter(formatterFunction)
                                .build())
                        .build())
                .withTooltip(TooltipBuilder.get()
                        .withY(YBuilder.get().withFormatter(formatterFunction).build())
                        .build())
                .withColors("var(--finance-chart-series-primary)")
                .withResponsive(
                        performanceChartBreakpoint(
                                PERFORMANCE_CHART_TABLET_BREAKPOINT,
                                labels,
                                PERFORMANCE_CHART_TABLET_LABEL_COUNT),
                        performanceChartBreakpoint(
                                PERFORMANCE_CHART_MOBILE_BREAKPOINT,
                                labels,
                                PERFORMANCE_CHART_MOBILE_LABEL_COUNT))
                .build();
        // role img with an aria label presents the chart as one graphic. In privacy mode the label
        // leaves out the currency.
        chart.getElement().setAttribute("role", "img");
        chart.getElement().setAttribute("aria-label",
                privacyMode
                        ? i18n("summary.chart.privacy-aria").get()
                        : i18n("summary.chart.aria")
                        .params(series.currency().name())
                        .get());
        return chart;
    }

    // Shows at most maximumLabelCount labels, never more than there are points, and at least one.
    // tickAmount counts intervals, one fewer than labels but never below 1. So 12 points with a
    // limit of 6 give 6 labels and 5 ticks, 2 points with a limit of 3 give 2 labels and 1 tick,
    // and a single point gives 1 and 1.
    private XAxis performanceChartXAxis(List<String> labels, int maximumLabelCount) {
        Labels axisLabels = new Labels();
        axisLabels.setRotate(0.0);
        axisLabels.setRotateAlways(false);
        axisLabels.setHideOverlappingLabels(true);
        axisLabels.setTrim(false);
        int visibleLabelCount = Math.max(1, Math.min(labels.size(), maximumLabelCount));
        int tickIntervalCount = Math.max(1, visibleLabelCount - 1);
        return XAxisBuilder.get()
                .withCategories(labels)
                .withTickAmount(BigDecimal.valueOf(tickIntervalCount))
                .withLabels(axisLabels)
                .build();
    }

    // Responsive override that swaps in an x-axis with a lower label limit below the given width.
    private Responsive performanceChartBreakpoint(double breakpoint,
                                                  List<String> labels,
                                                  int maximumLabelCount) {
        return ResponsiveBuilder.get()
                .withBreakpoint(breakpoint)
                .withOptions(OptionsBuilder.get()
                        .withXAxis(performanceChartXAxis(labels, maximumLabelCount))
                        .build())
                .build();
    }

    // Delegates the privacy-mode rescaling to FinanceChartSupport.
    private List<Double> relativeChartValues(List<BigDecimal> values) {
        return FinanceChartSupport.relativeValues(values);
    }

    // Asset allocation table: labels from assetclass.<lowercase name>, every row in the
    // aggregation currency, and a share column relative to the summary total.
    private Grid<Map.Entry<AssetClass, BigDecimal>> createAssetAllocationGrid(
            PortfolioSummaryPresentation.Summary summary) {
        return createBreakdownGrid(
                summary.getAssetAllocation(),
                asset -> i18n(asset.name().toLowerCase())
                        .prefix("assetclass.")
                        .get(),
                asset -> summary.getAggregationCurrency(),
                "summary.allocation.column.asset-class",
                true,
                summary.getTotalValue());
    }

    // Currency exposure table: the currency's enum name as label and the currency itself for
    // formatting. The share column appears only when aggregation is available.
    private Grid<Map.Entry<Currency, BigDecimal>> createCurrencyExposureGrid(
            PortfolioSummaryPresentation.Summary summary) {
        return createBreakdownGrid(
                summary.getCurrencyExposure(),
                Enum::name,
                key -> key,
                "summary.allocation.column.currency",
                summary.isMonetaryAggregationAvailable(),
                summary.getTotalValue());
    }

    // Read-only table over a map's entries, which are copied into a list for the grid. Columns are
    // the label, the value with null as zero, and an optional share of total.
    private <K> Grid<Map.Entry<K, BigDecimal>> createBreakdownGrid(
            Map<K, BigDecimal> amounts,
            SerializableFunction<K, String> label,
            SerializableFunction<K, Currency> currency,
            String labelKey,
            boolean showShare,
            BigDecimal total) {
        Grid<Map.Entry<K, BigDecimal>> grid = new Grid<>();
        grid.addClassNames("portfolio-summary-grid", "flow-entity-workbench-grid");
        WorkbenchReadOnlyTableSupport.configure(grid);
        grid.setItems(new ArrayList<>(amounts.entrySet()));
        grid.setAllRowsVisible(true);
        Grid.Column<Map.Entry<K, BigDecimal>> identity = grid.addComponentColumn(
                        entry -> WorkbenchReadOnlyTableSupport.wrapCellContent(
                                new Span(label.apply(entry.getKey()))))
                .setWidth("0")
                .setFlexGrow(3)
                .setComparator(entry -> label.apply(entry.getKey()));
        WorkbenchReadOnlyTableSupport.setHeader(identity, i18n(labelKey).get());

        Grid.Column<Map.Entry<K, BigDecimal>> value = grid.addComponentColumn(
                        entry -> WorkbenchReadOnlyTableSupport.wrapCellContent(
                                FormatUtil.createSensitiveAmount(
                                        valueOrZero(entry.getValue()), currency.apply(entry.getKey()))))
                .setWidth("0")
                .setFlexGrow(4)
                .setTextAlign(ColumnTextAlign.END)
                .setComparator(entry -> valueOrZero(entry.getValue()));
        WorkbenchReadOnlyTableSupport.setHeader(value, i18n("summary.allocation.column.value").get());

        if (showShare) {
            Grid.Column<Map.Entry<K, BigDecimal>> share = grid.addComponentColumn(
                            entry -> WorkbenchReadOnlyTableSupport.wrapCellContent(
                                    sensitiveText(share(entry.getValue(), total))))
                    .setWidth("0")
                    .setFlexGrow(3)
                    .setTextAlign(ColumnTextAlign.END)
                    .setComparator(entry -> valueOrZero(entry.getValue()));
            WorkbenchReadOnlyTableSupport.setHeader(share, i18n("summary.allocation.share").get());
        }
        return grid;
    }

    // Currency formatter for chart labels, built by FinanceChartSupport for the view locale.
    private String privacyAwareChartCurrencyFormatter(Currency currency) {
        return FinanceChartSupport.currencyFormatter(currency, getLocale());
    }

    // Type label from portfoliotype.<lowercase name>; a null type shows -.
    private String portfolioTypeLabel(PortfolioType type) {
        return type != null ? i18n(type.name().toLowerCase())
                .prefix("portfoliotype.")
                .get() : "-";
    }

    // Colours the amount red, green or secondary by sign. Null counts as zero, and no plus sign is
    // added here.
    private Span signedAmount(BigDecimal value, PortfolioSummaryPresentation.PortfolioItem portfolio) {
        Span span = sensitivePortfolioAmount(valueOrZero(value), portfolio);
        int sign = valueOrZero(value).signum();
        span.addClassName(sign < 0 ? "text-error" : sign > 0 ? "text-success" : "text-secondary");
        return span;
    }

    // Grid cell for performance. When nothing can be displayed, the cell shows an en dash in
    // secondary colour with the reason as tooltip.
    private Span performancePercent(PortfolioSummaryPresentation.PortfolioItem portfolio) {
        Span span = new Span(performancePercentText(portfolio));
        span.addClassName("sensitive-data");
        BigDecimal displayedPerformance = displayedPerformance(portfolio);
        if (displayedPerformance == null) {
            span.addClassName("text-secondary");
            span.getElement().setAttribute(
                    "title", performanceUnavailableText(
                            portfolio != null ? portfolio.getPerformanceAvailability() : null));
            return span;
        }
        // Otherwise the colour follows the sign, and since-inception figures get a tooltip with
        // their start and end dates.
        span.addClassName(displayedPerformance.signum() < 0 ? "text-error"
                : displayedPerformance.signum() > 0 ? "text-success" : "text-secondary");
        if (portfolio.getYtdReturnPct() == null) {
            span.getElement().setAttribute("title",
                    i18n("summary.performance.since-inception.tooltip")
                            .params(FormatUtil.formatDate(
                                    portfolio.getPerformanceStartDate(), getLocale()),
                                    FormatUtil.formatDate(
                                            portfolio.getPerformanceEndDate(), getLocale()))
                            .get());
        }
        return span;
    }

    // Wraps text in a span carrying the sensitive-data class.
    private Span sensitiveText(String value) {
        Span span = new Span(value);
        span.addClassName("sensitive-data");
        return span;
    }

    // A YTD figure is shown as a signed percentage. A since-inception figure is wrapped in the
    // short since-inception text. No figure yields an en dash.
    private String performancePercentText(PortfolioSummaryPresentation.PortfolioItem portfolio) {
        BigDecimal performance = displayedPerformance(portfolio);
        if (performance == null) {
            return "\u2013";
        }
        String value = formatSignedPercentValue(performance);
        return portfolio.getYtdReturnPct() != null
                ? value
                : i18n("summary.performance.since-inception.short").params(value).get();
    }

    // Prefers the YTD return. It falls back to the total return only when
    // hasSinceInceptionPerformance holds, and returns null otherwise.
    private BigDecimal displayedPerformance(PortfolioSummaryPresentation.PortfolioItem portfolio) {
        if (portfolio == null) {
            return null;
        }
        if (portfolio.getYtdReturnPct() != null) {
            return portfolio.getYtdReturnPct();
        }
        return hasSinceInceptionPerformance(portfolio) ? portfolio.getReturnPct() : null;
    }

    // A since-inception return counts only when availability is MISSING_BASELINE, a return exists,
    // and both dates exist with start strictly before end; equal dates do not qualify.
    private boolean hasSinceInceptionPerformance(PortfolioSummaryPresentation.PortfolioItem portfolio) {
        return portfolio != null
                && portfolio.getPerformanceAvailability() == PortfolioPerformanceAvailability.MISSING_BASELINE
                && portfolio.getReturnPct() != null
                && portfolio.getPerformanceStartDate() != null
                && portfolio.getPerformanceEndDate() != null
                && portfolio.getPerformanceStartDate().isBefore(portfolio.getPerformanceEndDate());
    }

    // A null availability is reported as NO_DATA. The key uses the enum name in lower case, for
    // example summary.performance.unavailable.no_data.
    private String performanceUnavailableText(PortfolioPerformanceAvailability availability) {
        PortfolioPerformanceAvailability reason = availability != null
                ? availability : PortfolioPerformanceAvailability.NO_DATA;
        return i18n("summary.performance.unavailable." + reason.name().toLowerCase()).get();
    }

    // Null is shown as zero, and positive values get a plus sign. Without a currency, the plain
    // amount is followed by a middle dot and the missing-currency text.
    private String formatSignedAmount(BigDecimal value, Currency currency) {
        BigDecimal safeValue = valueOrZero(value);
        String formatted = currency != null
                ? FormatUtil.formatCurrency(safeValue, currency)
                : FormatUtil.formatCurrency(safeValue) + " \u00b7 " + missingCurrencyText();
        return safeValue.signum() > 0 ? "+" + formatted : formatted;
    }

    private Currency portfolioCurrency(PortfolioSummaryPresentation.PortfolioItem portfolio) {
        return portfolio != null ? portfolio.getCurrency() : null;
    }

    // Same currency fallback as formatSignedAmount, but without a sign prefix.
    private String formatPortfolioAmount(
            BigDecimal value,
            PortfolioSummaryPresentation.PortfolioItem portfolio) {
        Currency currency = portfolioCurrency(portfolio);
        return currency != null
                ? FormatUtil.formatCurrency(value, currency)
                : FormatUtil.formatCurrency(value) + " \u00b7 " + missingCurrencyText();
    }

    // Sensitive span variant; without a currency, the missing-currency text is passed in place of
    // a currency.
    private Span sensitivePortfolioAmount(
            BigDecimal value,
            PortfolioSummaryPresentation.PortfolioItem portfolio) {
        Currency currency = portfolioCurrency(portfolio);
        return currency != null
                ? FormatUtil.createSensitiveAmount(value, currency)
                : FormatUtil.createSensitiveAmount(value, missingCurrencyText());
    }

    private String missingCurrencyText() {
        return i18n("currency.missing")
                .prefix("portfolio.view.")
                .get();
    }

    // Null is shown as zero, and only positive values get a plus sign.
    private String formatSignedPercentValue(BigDecimal value) {
        BigDecimal safeValue = valueOrZero(value);
        String formatted = FormatUtil.formatPercentage(safeValue, getLocale());
        return safeValue.signum() > 0 ? "+" + formatted : formatted;
    }

    private BigDecimal valueOrZero(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    // Percentage of total with two decimals, HALF_UP. For example, 250 of 1000 gives 250 × 100 /
    // 1000 = 25.00. A null, zero or negative total yields 0 instead of dividing.
    private String share(BigDecimal value, BigDecimal total) {
        if (valueOrZero(total).compareTo(BigDecimal.ZERO) <= 0) {
            return FormatUtil.formatPercentage(BigDecimal.ZERO, getLocale());
        }
        BigDecimal share = valueOrZero(value)
                .multiply(BigDecimal.valueOf(100))
                .divide(total, 2, RoundingMode.HALF_UP);
        return FormatUtil.formatPercentage(share, getLocale());
    }

    @Override
    public String getHeaderText() {
        return i18n("summary.title").get();
    }

    // Hooks the shell's tour button up to this view's tour support.
    @Override
    public void attachGuidedTourLauncher(Button launcher) {
        guidedTourSupport.attachLauncher(launcher, "portfolio-summary-tour-button");
    }

    // Registration order is the tour order. The analysis anchors are attached only when the
    // analysis sections are built.
    private void configureGuidedTour() {
        guidedTourSupport.addStep("purpose", TOUR_HEADER);
        guidedTourSupport.addStep("wealth-overview", TOUR_WEALTH);
        guidedTourSupport.addStep("next-step", TOUR_NEXT_STEP);
        guidedTourSupport.addStep("switcher", TOUR_SWITCHER);
        guidedTourSupport.addStep("portfolio-list", TOUR_PORTFOLIO_LIST);
        guidedTourSupport.addStep("performance", TOUR_PERFORMANCE);
        guidedTourSupport.addStep("asset-allocation", TOUR_ASSET_ALLOCATION);
        guidedTourSupport.addStep("currency-exposure", TOUR_CURRENCY_EXPOSURE);
    }

    // Prefix this view reports to the base i18n support.
    @Override
    public String getI18nPrefix() {
        return "finance.";
    }

    // Result of one background load. personaId echoes the selection it was loaded for, so stale
    // results can be recognised.
    private record PortfolioSummaryLoadResult(PortfolioSummaryDTO summary,
                                              List<PortfolioOverviewItemDTO> overview,
                                              boolean overviewLoadFailed,
                                              Long personaId) {}

    // One breakdown row; a null share hides its bar and percentage.
    private record BreakdownItem(String label, BigDecimal amount, Currency currency, BigDecimal share) {}

    // Severity of next-step tasks. cssSuffix completes the portfolio-summary-next-step- class
    // name.
    private enum NextActionTone {
        NEUTRAL("neutral"),
        WARNING("warning"),
        ERROR("error");

        private final String cssSuffix;

        NextActionTone(String cssSuffix) {
            this.cssSuffix = cssSuffix;
        }

        private String cssSuffix() {
            return cssSuffix;
        }
    }

}
