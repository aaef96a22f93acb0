/*
 * Shows the signed-in user's portfolios as a routed workbench: a sortable grid, an editor form, a
 * mobile card layout and filters for type, person, search text and an overview task. The overview
 * strip is loaded in the background through `overviewLoader`, and the result is stored in
 * `overviewState`. `overviewRenderState` is computed from that state, and per-row signals in
 * `rowSignals` read it to redraw each row's current value, valuation status and primary action
 * button in place. Route query parameters are turned into a `PortfolioRouteIntent`, which the next
 * `openEditor` call uses once, so a deep link can open a dialog or view instead of the editor. A
 * guided create flow chains save, then the value dialog, then the allocation step, and ends on the
 * summary view.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.data.pagination.OffsetPageRequest;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.dto.portfolio.PortfolioMasterDataUpdate;
import ch.horizon.finance.dto.portfolio.PortfolioOverviewItemDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPersonOption;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.service.portfolio.AssetAllocationEntryService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.base.loading.PollingAsyncLoader;
import ch.horizon.ui.base.tour.HasGuidedTour;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.dialog.portfolio.PortfolioAssetAllocationDialog;
import ch.horizon.ui.finance.dialog.portfolio.PortfolioCurrencyAssignmentDialog;
import ch.horizon.ui.finance.dialog.portfolio.PortfolioTypeChangeDialog;
import ch.horizon.ui.finance.dialog.portfolio.PortfolioValueUpdateDialog;
import ch.horizon.ui.finance.form.portfolio.PortfolioForm;
import ch.horizon.ui.finance.view.support.FinanceGuidedTourSupport;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;

import jakarta.annotation.security.RolesAllowed;

import java.text.Collator;
import java.time.Clock;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Route(value = "portfolios", layout = AdminLayout.class)
@RolesAllowed("USER")
@FeatureAccess("FINANCE_PORTFOLIO")
@MenuEntry(
        icon = VaadinIcon.CHART,
        titleKey = "finance.layout.menu.portfolios",
        order = 30,
        featureKey = "FINANCE_PORTFOLIO",
        parentTitleKey = "finance.layout.menu.my-finances"
)
public class PortfolioView extends FlowWorkbenchEntityView<Portfolio, Portfolio, PortfolioSearch, PortfolioService>
        implements HasGuidedTour {

    /**
     * Values for the `action` query parameter. The next `openEditor` call turns each one into a
     * direct dialog or navigation; any other value falls through to the normal editor.
     */
    public static final String ACTION_UPDATE_VALUE = "update-value";
    public static final String ACTION_UPDATE_ALLOCATION = "update-allocation";
    public static final String ACTION_OPEN_DETAILS = "open-details";
    public static final String ACTION_EDIT_DETAILS = "edit-details";
    public static final String ACTION_ASSIGN_CURRENCY = "assign-currency";
    public static final String ACTION_CHANGE_TYPE = "change-type";
    /**
     * `task` preselects an overview task filter; `returnTo=portfolio-summary` sends the user back
     * to the summary view after a direct correction or allocation change.
     */
    public static final String PARAM_TASK = "task";
    public static final String PARAM_RETURN_TO = "returnTo";
    public static final String RETURN_TO_SUMMARY = "portfolio-summary";

    /**
     * Anchor ids that tie guided tour steps to the hero, overview strip, filter toolbar and grid;
     * `configureGuidedTour` registers the steps in this order.
     */
    private static final String TOUR_HERO = "portfolio-hero";
    private static final String TOUR_OVERVIEW = "portfolio-overview";
    private static final String TOUR_FILTERS = "portfolio-filters";
    private static final String TOUR_LIST = "portfolio-list";

    private ComboBox<PortfolioType> typeFilter;
    private ComboBox<PortfolioPersonOption> personFilter;
    /**
     * Id of the synthetic "unassigned" person option. `getSearchGrid` maps it to a search for
     * portfolios without personas instead of to a persona id, so it must never match a real
     * persona id.
     */
    private static final Long UNASSIGNED_PERSON_ID = -1L;
    private final PortfolioSnapshotService snapshotService;
    private final AssetAllocationEntryService allocationService;
    private final Clock clock;
    private final FinanceGuidedTourSupport guidedTourSupport;
    /**
     * Turns loaded overview DTOs into the presentation held by `overviewState`, which drives both
     * the strip and the per-row cells.
     */
    private final PortfolioOverviewPresenter overviewPresenter = new PortfolioOverviewPresenter();
    private final PortfolioOverviewViewState overviewState = new PortfolioOverviewViewState();
    /**
     * Holds type, person, search text and task as signals; its setters report whether the value
     * changed, and the view reloads the grid only when it did.
     */
    private final PortfolioFilterState filterState = new PortfolioFilterState();
    private final PortfolioGuidedState guidedState = new PortfolioGuidedState();
    /**
     * Runs `getOverview` off the request thread and reports its state through a signal; it is
     * cancelled on detach.
     */
    private final PollingAsyncLoader<List<PortfolioOverviewItemDTO>> overviewLoader;
    private final Signal<PortfolioOverviewRenderState> overviewRenderState;
    /**
     * Supplies one render-state signal per portfolio id, derived from the overview render state
     * and the UI locale.
     */
    private final PortfolioRowSignalRegistry rowSignals;
    private Div overviewStrip;
    private Div overviewFacts;
    private Button summaryButton;
    private Div guidedSetupProgress;
    /**
     * Starts empty and is replaced on every navigation in `setQueryParameters`; `openEditor`
     * clears its requested action after reading it.
     */
    private PortfolioRouteIntent routeIntent = PortfolioRouteIntent.empty();

    @Autowired
    public PortfolioView(PortfolioService service,
                         PortfolioSnapshotService snapshotService,
                         NavigationService navigationService,
                         Clock clock,
                         AssetAllocationEntryService allocationService,
                         AsyncTaskExecutor taskExecutor) {
        // Registers the entity and search classes with the base workbench under the "portfolio"
        // key.
        super(Portfolio.class, PortfolioSearch.class, service, navigationService, "portfolio");
        this.snapshotService = snapshotService;
        this.allocationService = allocationService;
        this.clock = clock;
        this.guidedTourSupport = new FinanceGuidedTourSupport(this, keyParts -> i18n(keyParts).get(), "tour.");
        this.overviewLoader = new PollingAsyncLoader<>(taskExecutor);
        // Caching the computed signal means every row signal and the strip share one derivation
        // per overview snapshot rather than recomputing it for each reader.
        this.overviewRenderState = Signal.cached(Signal.computed(() -> PortfolioOverviewRenderState.derive(overviewState.snapshotSignal().get())));
        this.rowSignals = new PortfolioRowSignalRegistry(overviewRenderState, UIContext.localeSignal());
        // The terminal-state binding is set up before `initialize()`, so a load finished by the
        // inline executor of the test constructors is still handled.
        SignalEffectSupport.bindTerminalState(this, overviewLoader.stateSignal(), this::handleOverviewLoadState);
        initialize();
        configureGuidedTour();
        // Loading starts on attach, not in the constructor, because the loader needs the `UI`;
        // detaching cancels an in-flight load so a result cannot land in a removed view.
        addAttachListener(event -> initializeOverview(event.getUI()));
        addDetachListener(event -> overviewLoader.cancel());
        guidedTourSupport.install(this);
    }

    /**
     * Package-private variant that passes no allocation service and `Runnable::run` as executor,
     * so overview loads run on the calling thread and allocation changes go through the relation
     * view fallback.
     */
    PortfolioView(PortfolioService service,
                  PortfolioSnapshotService snapshotService,
                  NavigationService navigationService,
                  Clock clock) {
        this(service, snapshotService, navigationService, clock, null, Runnable::run);
    }

    /**
     * Same as above but with a caller-supplied executor; the allocation service is still null.
     */
    PortfolioView(PortfolioService service,
                  PortfolioSnapshotService snapshotService,
                  NavigationService navigationService,
                  Clock clock,
                  AsyncTaskExecutor taskExecutor) {
        this(service, snapshotService, navigationService, clock, null, taskExecutor);
    }

    public boolean useReferenceWorkbench() {
        return true;
    }

    public double getMinimumTableWidthRem() {
        return 53;
    }

    /**
     * Picks the singular key only for exactly one row; zero uses the plural key, for example
     * `count.many` with 0.
     */
    protected String getCollectionCountLabel(int count) {
        return i18n(count == 1 ? "count.one" : "count.many").params(count).get();
    }

    protected void addViewLayoutComponents(Component header, Component toolbar, Component content) {
        // The cast holds because `createOverviewStrip` always builds a `PortfolioOverviewStrip`.
        // Its active-filter chip goes first in the toolbar, and the strip itself is placed between
        // header and toolbar.
        PortfolioOverviewStrip overview = (PortfolioOverviewStrip) createOverviewStrip();
        ((Div) toolbar).addComponentAsFirst(overview.activeFilter());
        add(header, overview, toolbar, content);
    }

    protected void configureReferenceHeaderActions(Div actions) {
        // The summary button is kept in a field so `translateView` can update its text, aria label
        // and tooltip when the locale changes.
        summaryButton = new Button(i18n("action.summary").get(), VaadinIcon.DASHBOARD.create(),
                event -> navigationService.navigate(PortfolioSummaryView.class));
        summaryButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        summaryButton.addClassNames("portfolio-customer-summary-action", "flow-reference-secondary-action");
        var importButton = new Button(i18n("pension.import").get(), VaadinIcon.UPLOAD.create(),
                event -> navigationService.navigate(PortfolioImportView.class));
        importButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Binding the text as well as setting it in the constructor keeps the import label in step
        // with later locale changes.
        i18n("pension.import").bindText(importButton);
        // The import button is handed to the base view as a persistent context action instead of
        // being added to `actions` like the summary button.
        setPersistentWorkbenchContextAction(importButton);
        actions.addComponentAsFirst(summaryButton);
    }

    @Override
    protected Component createHeader() {
        var hero = (Div) super.createHeader();
        FinanceHeaderIllustration.addTo(hero, "portfolios",
                i18n("hero.introduction"));
        FinanceGuidedTourSupport.anchor(hero, TOUR_HERO);
        guidedSetupProgress = new Div();
        guidedSetupProgress.addClassName("portfolio-customer-setup-progress");
        // The setup hint is visible only while a guided create is pending. It is placed first in
        // the editor form and spans two columns.
        guidedSetupProgress.bindVisible(guidedState.createPendingSignal());
        getForm().addComponentAsFirst(guidedSetupProgress);
        getForm().setColspan(guidedSetupProgress, 2);
        return hero;
    }

    @Override
    protected Component createToolbar() {
        Component toolbar = super.createToolbar();
        // Relies on `addToolbarComponentsSuffix` having added both filters to the toolbar
        // `FormLayout` during `super.createToolbar()`; if they had no parent, `orElseThrow` would
        // fail here.
        var filters = (FormLayout) personFilter.getParent().orElseThrow();
        filters.setColspan(typeFilter, 3);
        filters.setColspan(personFilter, 3);
        FinanceGuidedTourSupport.anchor(toolbar, TOUR_FILTERS);
        return toolbar;
    }

    @Override
    protected Component getContent() {
        Component content = super.getContent();
        FinanceGuidedTourSupport.anchor(content, TOUR_LIST);
        return content;
    }

    protected void configureView() {
        typeFilter = new ComboBox<>();
        typeFilter.addClassName("portfolio-customer-type-filter");
        typeFilter.setPlaceholder(i18n("type").get());
        // Labels come from `portfoliotype.<enum name in lower case>`, so each new enum constant
        // needs a matching translation key.
        typeFilter.setItemLabelGenerator(type -> i18n(type.name().toLowerCase()).prefix("portfoliotype.").get());
        refreshTypeFilterItems();
        typeFilter.setClearButtonVisible(true);
        // Two-way binding: the signal drives the combo box, and user changes go through
        // `setSelectedType`, which reloads the grid only on a real change.
        typeFilter.bindValue(filterState.selectedTypeSignal(), this::setSelectedType);

        personFilter = new ComboBox<>();
        personFilter.addClassName("portfolio-customer-person-filter");
        personFilter.setWidthFull();
        personFilter.setPageSize(50);
        personFilter.setClearButtonVisible(true);
        personFilter.setItemLabelGenerator(option -> UNASSIGNED_PERSON_ID.equals(option.id())
                ? i18n("person-filter.unassigned").get()
                : option.label());
        // Lazy item fetch that puts one synthetic "unassigned" entry in front of the service's
        // person options whenever the typed filter is contained in that translated label. The
        // service offset is shifted down by one to make room. Example with the entry included:
        // offset 0, limit 50 gives the special entry plus service offset 0, limit 49. The next
        // page at offset 50, limit 50 asks the service for offset 49, limit 50, so no person is
        // skipped or repeated.
        personFilter.setItems(query -> {
            String filter = query.getFilter().orElse("");
            String unassigned = i18n("person-filter.unassigned").get();
            boolean includeUnassigned = unassigned.toLowerCase(getLocale()).contains(filter.toLowerCase(getLocale()));
            boolean firstSpecial = includeUnassigned && query.getOffset() == 0;
            int limit = query.getLimit() - (firstSpecial ? 1 : 0);
            // When only the special entry fits (a limit of 1 on the first page), the service is
            // not called at all.
            Stream<PortfolioPersonOption> people = limit == 0
                    ? Stream.empty()
                    : getService().personFilterOptions(filter, new OffsetPageRequest(
                    Math.max(0, query.getOffset() - (includeUnassigned ? 1 : 0)), limit,
                    Sort.unsorted())).stream();
            return firstSpecial ? Stream.concat(Stream.of(new PortfolioPersonOption(UNASSIGNED_PERSON_ID, unassigned)), people)
                    : people;
        });
        personFilter.bindValue(filterState.selectedPersonSignal(), this::setSelectedPerson);

        Grid<Portfolio> grid = createGrid();
        grid.addClassName("portfolio-workbench-main-grid");
        // The form gets its own data provider built from the service. Type change, context actions
        // and currency assignment are routed back into this view so each one re-reads the
        // portfolio first.
        var form = new PortfolioForm(createDataProvider(getService(), PortfolioSearch::new), getService(),
                true);
        form.setTypeChangeAction(this::requestTypeChangeFromEditor);
        form.setContextActions(
                () -> runEditorContextAction(id -> navigateToAllocation(id, false)),
                () -> runEditorContextAction(this::navigateToDetails));
        form.setCurrencyAssignmentAction(this::requestCurrencyAssignmentFromEditor);
        initializeView(grid, form);
        // Both a save and a delete reload the overview. The second save listener then continues a
        // pending guided create after a new portfolio was stored.
        form.addListener(BaseEntityForm.SaveEvent.class, event -> refreshOverview());
        form.addListener(BaseEntityForm.DeleteEvent.class, event -> refreshOverview());
        form.addListener(BaseEntityForm.SaveEvent.class, this::continueGuidedCreateAfterSave);
        configureGridColumnWidths(grid);
        // Initial sort is by name; the `name` column is defined in `createGrid`.
        grid.sort(GridSortOrder.asc(grid.getColumnByKey("name")).build());
    }

    protected void addToolbarComponentsSuffix(FormLayout toolbar) {
        toolbar.add(typeFilter, personFilter);
    }

    protected Optional<MobileEntityCardDefinition<Portfolio>> getMobileCardDefinition() {
        // Mobile cards reuse the identity block and the same reactive value, status and action
        // components as the grid. The status uses its mobile wording ("valued on …"), and sorting
        // by valuation status defaults to descending.
        return Optional.of(MobileEntityCardDefinition.<Portfolio>builder(Portfolio::getLabel)
                .withTitleComponent(this::createMobilePortfolioIdentity)
                .addComponentField(() -> i18n("currentValue").get(),
                        portfolio -> reactiveCurrentValue(portfolio.getId()))
                .addComponentField(() -> i18n("valuationStatus").get(),
                        portfolio -> reactiveValuationStatus(portfolio.getId(), true))
                .withFooterAction(portfolio -> {
                    Div actions = new Div(primaryActionButton(portfolio.getId()));
                    actions.addClassName("portfolio-reference-card-actions");
                    return actions;
                })
                .addSortOption("name", () -> i18n("name").get())
                .addSortOption("type", () -> i18n("type").get())
                .addSortOption("valuationStatus", () -> i18n("sort.valuationDate").get(), SortDirection.DESCENDING)
                .defaultSort("name", SortDirection.ASCENDING)
                .flatRows()
                .fillAvailableHeight()
                .build());
    }

    @Override
    protected PortfolioSearch getSearchGrid() {
        var search = super.getSearchGrid();
        // Fills in the view-specific criteria on top of the base search; `getSearchGrid` is also
        // used for the valuation-date sorted query.
        search.setType(filterState.current().selectedType());
        PortfolioPersonOption person = filterState.current().selectedPerson();
        // The "unassigned" option searches for portfolios without personas and clears the persona
        // id; a real person option sets the persona id instead.
        search.setWithoutPersonas(person != null && UNASSIGNED_PERSON_ID.equals(person.id()));
        search.setPersonaId(person == null || search.isWithoutPersonas() ? null : person.id());
        search.setFetchAssetAllocations(true);
        PortfolioTask task = filterState.current().task();
        // A task filter narrows the search to portfolio ids whose overview item matches the task.
        // While the overview is not loaded yet this list can be empty, which is why a successful
        // overview load reloads the grid when a task is active.
        if (task != null) {
            search.setPortfolioIds(overviewState.getPresentation().items().stream()
                    .filter(task::matches)
                    .map(PortfolioOverviewPresentation.Item::portfolioId)
                    .filter(Objects::nonNull)
                    .toList());
        }
        return search;
    }

    @Override
    protected Stream<Portfolio> fetchGridData(PageRequest pageRequest) {
        // `latestValuationDate` is not passed to the repository as a sort property. It is split
        // off and its direction is handed to `findAllByLatestValuationDate` instead. Example: sort
        // [latestValuationDate DESC, name ASC] queries with Sort name ASC and direction DESC;
        // without that order the base fetch is used unchanged.
        Sort.Order valuationDateOrder = pageRequest.getSort().stream()
                .filter(order -> "latestValuationDate".equals(order.getProperty()))
                .findFirst()
                .orElse(null);
        if (valuationDateOrder == null) {
            return super.fetchGridData(pageRequest);
        }
        Sort remainingSort = Sort.by(pageRequest.getSort().stream()
                .filter(order -> !"latestValuationDate".equals(order.getProperty()))
                .toList());
        var repositoryPage = PageRequest.of(pageRequest.getPageNumber(), pageRequest.getPageSize(), remainingSort);
        return getService().findAllByLatestValuationDate(getSearchGrid(), repositoryPage,
                valuationDateOrder.getDirection()).getContent().stream();
    }

    protected void configureFilterTextRefresh() {
        // Routes search text through the filter state so it is compared and deduplicated like the
        // other filters.
        getFilterText().bindValue(filterState.searchTextSignal(), this::setSearchText);
    }

    @Override
    protected void translateView() {
        super.translateView();
        typeFilter.setPlaceholder(i18n("type").get());
        typeFilter.setAriaLabel(i18n("type").get());
        // Type items are re-sorted because their collated order depends on the translated labels,
        // and the person provider is refreshed so the synthetic "unassigned" entry is rebuilt in
        // the new language.
        refreshTypeFilterItems();
        personFilter.setPlaceholder(i18n("person-filter.placeholder").get());
        personFilter.setAriaLabel(i18n("person-filter.aria").get());
        personFilter.getDataProvider().refreshAll();
        if (summaryButton != null) {
            summaryButton.setText(i18n("action.summary").get());
            summaryButton.setAriaLabel(i18n("action.summary").get());
            summaryButton.setTooltipText(i18n("action.summary").get());
        }
        // Re-applies the open-details column setup and blanks the action column header after the
        // base translation pass.
        WorkbenchGridActions.configureOpenDetailsColumn(getGrid().getColumnByKey("openDetails"));
        getGrid().getColumnByKey("updateValue").setHeader("");
        getAddButton().setText(i18n("add").get());
        getAddButton().setAriaLabel(i18n("add").get());
        getAddButton().setTooltipText(i18n("add").get());
        if (guidedSetupProgress != null) {
            guidedSetupProgress.setText(i18n("setup.step.portfolio").get());
        }
    }

    protected void clearAdditionalWorkbenchFilters() {
        // Clears the task directly on the state; clearing the two combo boxes goes through their
        // bindings, which reload the grid if the value changed.
        filterState.setTask(null);
        typeFilter.clear();
        personFilter.clear();
    }

    @Override
    protected void persistEntity(Portfolio portfolio) {
        // New portfolios are saved whole. Existing ones only get the master data fields carried by
        // `PortfolioMasterDataUpdate`, so values and allocations are changed only through their
        // own dialogs.
        if (portfolio.getId() == null) {
            getService().saveEntity(portfolio);
        } else {
            getService().updateMasterData(portfolio.getId(), PortfolioMasterDataUpdate.from(portfolio));
        }
    }

    @Override
    protected boolean hasActiveWorkbenchFilters() {
        PortfolioFilterState.Snapshot state = filterState.current();
        // Type, task and person count as active filters in addition to whatever the base view
        // checks, such as search text.
        return super.hasActiveWorkbenchFilters()
                || state.selectedType() != null
                || state.task() != null
                || state.selectedPerson() != null;
    }

    private Div createOverviewStrip() {
        // Builds the strip, wires its translation adapter, retry action and task selection, and
        // keeps references to it and its facts block.
        var strip = new PortfolioOverviewStrip(overviewRenderState, UIContext.localeSignal(),
                new PortfolioOverviewStrip.Adapter() {
                    @Override
                    public String text(String key, Object... parameters) {
                        // Keys under `tasks.` are looked up with the prefix `finance.summary.`,
                        // except `tasks.filter.` and `tasks.active.` keys. For example
                        // `tasks.stale` becomes `finance.summary.tasks.stale`, while
                        // `overview.tasks` is renamed to `reference.overview.tasks`.
                        if (key.startsWith("tasks.") && !key.startsWith("tasks.filter.") && !key.startsWith("tasks.active.")) {
                            return i18n(key).prefix("finance.summary.").params(parameters).get();
                        }
                        return i18n(key.equals("overview.tasks") ? "reference.overview.tasks" : key)
                                .params(parameters).get();
                    }

                    @Override
                    public String formatDate(java.time.LocalDate date, Locale locale) {
                        return PortfolioView.this.formatDate(date, locale);
                    }
                },
                this::refreshOverview,
                filterState.taskSignal(),
                task -> {
                    // A null task clears the filter. The grid reloads only if the state actually
                    // changed, so selecting the already active task does nothing.
                    boolean updated = task == null ? filterState.clearTask() : filterState.setTask(task);
                    if (updated) {
                        super.updateList();
                    }
                });
        this.overviewStrip = strip;
        this.overviewFacts = strip.facts();
        FinanceGuidedTourSupport.anchor(overviewStrip, TOUR_OVERVIEW);
        return overviewStrip;
    }

    private void setSearchText(String searchText) {
        // Each filter setter reloads the grid only when the filter state reports a change, so
        // repeated identical values do not trigger queries.
        if (filterState.setSearchText(searchText)) {
            super.updateList();
        }
    }

    private void setSelectedPerson(PortfolioPersonOption person) {
        if (filterState.setSelectedPerson(person)) {
            super.updateList();
        }
    }

    private void setSelectedType(PortfolioType selectedType) {
        if (filterState.setSelectedType(selectedType)) {
            super.updateList();
        }
    }

    private void refreshOverview() {
        // Does nothing while the view is detached; the next attach starts loading through
        // `initializeOverview`.
        getUI().ifPresent(this::startOverviewLoading);
    }

    private void startOverviewLoading(UI ui) {
        // The state is marked loading before the loader starts, so render states show loading even
        // if the result arrives at once.
        overviewState.loading();
        overviewLoader.start(ui, getService()::getOverview);
    }

    private void handleOverviewLoadState(PollingAsyncLoader.LoadState<List<PortfolioOverviewItemDTO>> loadState) {
        switch (loadState.status()) {
            case SUCCESS -> {
                // The presentation is stored first, then a task-filtered grid is reloaded because
                // its id list comes from that presentation.
                overviewState.loaded(overviewPresenter.present(loadState.result()));
                if (filterState.current().task() != null) {
                    super.updateList();
                }
            }
            case FAILURE -> {
                // A failed load is logged as an issue candidate and the state is marked failed,
                // which makes rows show "unavailable" and turns their action into retry.
                StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PORTFOLIO_VIEW_OPERATION_FAILED)
                        .with(StructuredLogField.OPERATION, "load_overview")
                        .logError(LOG, "Portfolio view operation failed", loadState.error());
                overviewState.failed();
            }
            // Non-terminal states need no handling here.
            default -> {
            }
        }
    }

    private void initializeOverview(UI ui) {
        // Loads on attach only while no result is held yet (idle or still loading), and never
        // starts a second load while one is running. A loaded or failed overview is kept across
        // re-attach.
        if (overviewState.isIdle() || overviewState.isLoading()) {
            if (!overviewLoader.isLoading()) {
                startOverviewLoading(ui);
            }
        }
    }

    private String portfolioTypeLabel(Portfolio portfolio) {
        PortfolioType type = portfolio != null ? portfolio.getType() : null;
        // Missing portfolio or type renders as a dash rather than a translation lookup.
        return type != null ? i18n(type.name().toLowerCase()).prefix("portfoliotype.").get() : "\u2014";
    }

    private void refreshTypeFilterItems() {
        PortfolioType selectedType = typeFilter.getValue();
        // Falls back to German when the view has no locale, so the collator is never built from
        // null.
        Locale locale = getLocale() != null ? getLocale() : Locale.GERMAN;
        Collator collator = Collator.getInstance(locale);
        // Sorts by the translated label using locale-aware collation, so accented labels sort as
        // native readers expect.
        List<PortfolioType> sortedTypes = java.util.Arrays.stream(PortfolioType.values())
                .sorted(Comparator.comparing(type -> i18n(type.name().toLowerCase()).prefix("portfoliotype.").get(), collator))
                .toList();
        typeFilter.setItems(sortedTypes);
        // The previous selection is captured before the items are replaced and set again
        // afterwards.
        if (selectedType != null) {
            typeFilter.setValue(selectedType);
        }
    }

    private Grid<Portfolio> createGrid() {
        // Columns are removed and rebuilt by hand so only the keyed columns below exist. Later
        // code looks columns up by these keys.
        var grid = new Grid<>(Portfolio.class);
        grid.removeAllColumns();
        grid.addComponentColumn(this::createPortfolioIdentity)
                .setKey("name")
                .setHeader(i18n("name").get())
                .setSortable(true);
        // The type column stays hidden because the type already appears in the identity cell, but
        // it remains sortable.
        grid.addColumn(BadgeUtil.<Portfolio, PortfolioType>createEnumBadge(Portfolio::getType,
                        type -> i18n(type.name().toLowerCase()).prefix("portfoliotype.").get(),
                        type -> BadgeUtil.BadgeStyle.CONTRAST))
                .setKey("type")
                .setHeader(i18n("type").get())
                .setSortable(true)
                .setVisible(false);
        // The value cell is not sortable because its content comes from the overview signals, not
        // from an entity property.
        grid.addComponentColumn(portfolio -> reactiveCurrentValue(portfolio.getId()))
                .setKey("currentValue")
                .setHeader(i18n("currentValue").get())
                .setSortable(false)
                .setTextAlign(ColumnTextAlign.END);
        // Sorting this column sends `latestValuationDate`, which `fetchGridData` handles
        // separately.
        grid.addComponentColumn(portfolio -> reactiveValuationStatus(portfolio.getId()))
                .setKey("valuationStatus")
                .setHeader(i18n("valuationStatus").get())
                .setSortProperty("latestValuationDate")
                .setSortable(true);
        // A fixed 12rem column for the row's primary action button.
        grid.addComponentColumn(portfolio -> primaryActionButton(portfolio.getId()))
                .setKey("updateValue")
                .setHeader("")
                .setWidth("12rem")
                .setFlexGrow(0)
                .setTextAlign(ColumnTextAlign.START);
        WorkbenchGridActions.configureOpenDetailsColumn(grid.addComponentColumn(
                portfolio -> WorkbenchGridActions.openDetails(
                        i18n("action.open-master-data").get(), () -> navigate(portfolio))))
                .setKey("openDetails");
        return grid;
    }

    private void configureGridColumnWidths(Grid<Portfolio> grid) {
        // Only the name column flexes; the other columns keep fixed widths so the table stays
        // within its minimum width.
        grid.getColumnByKey("name").setAutoWidth(false).setWidth("12rem").setFlexGrow(1);
        grid.getColumnByKey("type").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("currentValue").setAutoWidth(false).setWidth("12rem").setFlexGrow(0);
        grid.getColumnByKey("valuationStatus").setAutoWidth(false).setWidth("12rem").setFlexGrow(0);
    }

    private Div createPortfolioIdentity(Portfolio portfolio) {
        var name = new Span(portfolio.getLabel());
        name.addClassName("portfolio-reference-name");
        var type = new Span(portfolioTypeLabel(portfolio));
        type.addClassName("portfolio-reference-type");
        // Persona labels are sorted case-insensitively and joined with commas; an empty set shows
        // the unassigned text.
        var people = new Span(portfolio.getPersonas().isEmpty()
                ? i18n("personas.unassigned").get()
                : portfolio.getPersonas().stream()
                .map(Persona::getLabel)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(java.util.stream.Collectors.joining(", ")));
        people.addClassName("portfolio-reference-type");
        var identity = new Div(name, type, people);
        identity.addClassName("portfolio-reference-identity");
        return identity;
    }

    private Component createMobilePortfolioIdentity(Portfolio portfolio) {
        return WorkbenchGridActions.mobileIdentity(createPortfolioIdentity(portfolio));
    }

    /**
     * Runs an editor action only for a saved portfolio, after the unsaved-changes check. It
     * reloads the portfolio by id and puts it into the form first, so the action sees current
     * data. Cancelling the check does nothing.
     */
    private void runEditorContextAction(java.util.function.Consumer<Long> action) {
        Portfolio edited = getForm().getEntity();
        if (edited == null || edited.getId() == null) {
            return;
        }
        runAfterUnsavedChangesCheck(
                () -> withCurrentTenantPortfolio(edited.getId(), portfolio -> {
                    getForm().setEntity(portfolio);
                    action.accept(portfolio.getId());
                }),
                () -> {
                });
    }

    private void requestCurrencyAssignmentFromEditor() {
        // The currency dialog opens only for a portfolio that still has no currency; on success
        // the editor is reloaded.
        runEditorContextAction(id -> withCurrentTenantPortfolio(id, portfolio -> {
            if (portfolio.getCurrency() == null) {
                new PortfolioCurrencyAssignmentDialog(portfolio, getService(),
                        () -> reloadCurrentEditor(id)).open();
            }
        }));
    }

    private void reloadCurrentEditor(Long portfolioId) {
        withCurrentTenantPortfolio(portfolioId, portfolio -> {
            // The editor is reopened only if it still shows the same portfolio, so a user who
            // moved on is not pulled back. The list and overview refresh in every case.
            if (isEditorOpen() && getForm().getEntity() != null && portfolioId.equals(getForm().getEntity().getId())) {
                super.openEditor(portfolio);
            }
            refreshPortfolioData();
        });
    }

    private void requestTypeChangeFromEditor() {
        Portfolio edited = getForm().getEntity();
        if (edited == null || edited.getId() == null) {
            return;
        }
        Long portfolioId = edited.getId();
        // Same flow as `runEditorContextAction`, but after the type change the portfolio is loaded
        // again and the editor is reopened through the base implementation, skipping the route
        // intent handling in this class's `openEditor`.
        runAfterUnsavedChangesCheck(
                () -> withCurrentTenantPortfolio(portfolioId, current -> {
                    getForm().setEntity(current);
                    openTypeChangeDialog(current,
                            () -> withCurrentTenantPortfolio(portfolioId, updated -> {
                                super.openEditor(updated);
                                refreshPortfolioData();
                            }));
                }),
                () -> {
                });
    }

    private void openTypeChangeDialog(Portfolio portfolio) {
        // Route-driven type change; afterwards data refreshes and the view may return to the
        // summary.
        openTypeChangeDialog(portfolio, this::afterDirectCorrection);
    }

    private void openTypeChangeDialog(Portfolio portfolio, Runnable changed) {
        new PortfolioTypeChangeDialog(portfolio, getService(), changed).open();
    }

    private void openCurrencyAssignmentDialog(Portfolio portfolio) {
        // A portfolio that already has a currency opens no dialog.
        if (portfolio.getCurrency() != null) {
            return;
        }
        new PortfolioCurrencyAssignmentDialog(portfolio, getService(), this::afterDirectCorrection).open();
    }

    private Span reactiveCurrentValue(Long portfolioId) {
        // The span is filled from the current value at once through `peek`, then an effect tied to
        // the span redraws it whenever the row signal changes.
        Signal<PortfolioRowRenderState> rowSignal = rowSignals.signalFor(portfolioId);
        var value = new Span();
        value.addClassName("sensitive-data");
        applyCurrentValue(value, rowSignal.peek());
        Signal.effect(value, () -> applyCurrentValue(value, rowSignal.get()));
        return value;
    }

    private void applyCurrentValue(Span value, PortfolioRowRenderState state) {
        // The attribute and status classes are reset first because the effect reuses the same span
        // for every state change.
        value.getElement().removeAttribute("aria-label");
        value.removeClassName("portfolio-customer-status-missing");
        value.removeClassName("portfolio-customer-status-unavailable");
        if (state.unavailable()) {
            value.setText(i18n("overview.error.unavailable").get());
            value.addClassName("portfolio-customer-status-unavailable");
            return;
        }
        PortfolioOverviewPresentation.Item item = state.item();
        // A missing item or value shows "not recorded" and sets a matching aria label so screen
        // readers get the same text.
        if (item == null || item.currentValue() == null) {
            value.setText(i18n("status.not-recorded").get());
            value.getElement().setAttribute("aria-label", i18n("status.not-recorded").get());
            value.addClassName("portfolio-customer-status-missing");
            return;
        }
        value.setText(currentValueText(state));
    }

    private String currentValueText(PortfolioRowRenderState state) {
        if (state.unavailable()) {
            return i18n("overview.error.unavailable").get();
        }
        PortfolioOverviewPresentation.Item item = state.item();
        if (item == null || item.currentValue() == null) {
            return i18n("status.not-recorded").get();
        }
        // Without a currency the amount is formatted without one and a "currency missing" note is
        // appended after a middle dot.
        return item.currency() != null
                ? FormatUtil.formatCurrency(item.currentValue(), item.currency())
                : FormatUtil.formatCurrency(item.currentValue()) + " \u00b7 " + i18n("currency.missing").get();
    }

    private Div reactiveValuationStatus(Long portfolioId) {
        return reactiveValuationStatus(portfolioId, false);
    }

    /**
     * `mobile` only changes the wording of the primary text.
     */
    private Div reactiveValuationStatus(Long portfolioId, boolean mobile) {
        Signal<PortfolioRowRenderState> rowSignal = rowSignals.signalFor(portfolioId);
        Div status = createValuationStatus();
        applyValuationStatus(status, rowSignal.peek(), mobile);
        Signal.effect(status, () -> applyValuationStatus(status, rowSignal.get(), mobile));
        return status;
    }

    private Div createValuationStatus() {
        var primary = new Span();
        var secondary = new Span();
        // The secondary span is hidden until a state marks the valuation as stale.
        secondary.setVisible(false);
        var status = new Div(primary, secondary);
        status.addClassName("portfolio-customer-valuation-status");
        return status;
    }

    private void applyValuationStatus(Div status, PortfolioRowRenderState state, boolean mobile) {
        // Removes every status class before applying the new state, because effects reuse the same
        // element.
        status.getClassNames().removeIf(className -> className.startsWith("portfolio-customer-status-"));
        Span primary = (Span) status.getComponentAt(0);
        Span secondary = (Span) status.getComponentAt(1);
        secondary.setVisible(false);
        if (state.unavailable()) {
            primary.setText(i18n("overview.error.unavailable").get());
            status.addClassName("portfolio-customer-status-unavailable");
            return;
        }
        PortfolioOverviewPresentation.Item item = state.item();
        // With no item or no valuation date the row shows a dash and no status class.
        if (item == null || item.valuationDate() == null) {
            primary.setText("\u2013");
            return;
        }
        String date = formatDate(item.valuationDate(), state.locale());
        primary.setText(mobile ? i18n("mobile.valued-on").params(date).get() : date);
        // A stale valuation keeps its date and adds a visible stale note plus the stale status
        // class.
        if (item.stale()) {
            secondary.setText(i18n("status.stale").get());
            secondary.setVisible(true);
            status.addClassName("portfolio-customer-status-stale");
        }
    }

    private PortfolioOverviewPresentation.PrimaryAction primaryAction(PortfolioRowRenderState state) {
        // Returns RETRY when the overview is unavailable for the row, otherwise VALUE.
        if (state.unavailable()) {
            return PortfolioOverviewPresentation.PrimaryAction.RETRY;
        }
        return PortfolioOverviewPresentation.PrimaryAction.VALUE;
    }

    private Button primaryActionButton(Long portfolioId) {
        Signal<PortfolioRowRenderState> rowSignal = rowSignals.signalFor(portfolioId);
        var button = new Button();
        // The action is worked out from the row state at click time, not when the button was
        // built.
        button.addClickListener(click -> runPrimaryAction(
                primaryAction(rowSignal.peek()),
                portfolioId));
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        button.addClassNames("portfolio-workbench-row-action", "portfolio-workbench-primary-action");
        applyPrimaryAction(button, rowSignal.peek());
        Signal.effect(button, () -> applyPrimaryAction(button, rowSignal.get()));
        return button;
    }

    private void applyPrimaryAction(Button button, PortfolioRowRenderState state) {
        PortfolioOverviewPresentation.Item item = state.item();
        var action = primaryAction(state);
        String label = switch (action) {
            // VALUE reads "add" when no current value is known and "update" otherwise.
            case VALUE -> item == null || item.currentValue() == null
                    ? i18n("next.value.add").get()
                    : i18n("next.value.update").get();
            case ALLOCATION -> i18n("next.allocation").get();
            case DETAILS -> i18n("next.details").get();
            case RETRY -> i18n("overview.error.retry").get();
        };
        VaadinIcon icon = switch (action) {
            case VALUE -> VaadinIcon.REFRESH;
            case ALLOCATION -> VaadinIcon.PIE_CHART;
            case DETAILS -> VaadinIcon.ARROW_RIGHT;
            case RETRY -> VaadinIcon.REFRESH;
        };
        button.setText(label);
        button.setIcon(icon.create());
        // Old action classes are removed so exactly one
        // `portfolio-workbench-primary-action-<action>` class remains.
        button.getClassNames().removeIf(className -> className.startsWith("portfolio-workbench-primary-action-"));
        button.addClassName("portfolio-workbench-primary-action-" + action.name().toLowerCase());
    }

    private void runPrimaryAction(PortfolioOverviewPresentation.PrimaryAction action, Long portfolioId) {
        if (portfolioId == null) {
            return;
        }
        switch (action) {
            // The value dialog gets a freshly loaded portfolio; RETRY only reloads the overview.
            case VALUE -> withCurrentTenantPortfolio(portfolioId, this::openValueDialog);
            case ALLOCATION -> navigateToAllocation(portfolioId, false);
            case DETAILS -> navigateToDetails(portfolioId);
            case RETRY -> refreshOverview();
        }
    }

    private String formatDate(java.time.LocalDate date, Locale locale) {
        return FormatUtil.formatDate(date, locale);
    }

    private void openValueDialog(Portfolio portfolio) {
        openValueDialog(portfolio, this::refreshPortfolioData, false);
    }

    private void openValueDialog(Portfolio portfolio, Runnable savedCallback) {
        openValueDialog(portfolio, savedCallback, false);
    }

    private void openValueDialog(Portfolio portfolio, Runnable savedCallback, boolean guidedSetup) {
        // Prefill prefers the latest stored snapshot and falls back to the overview item. Example:
        // with no snapshot but an item valued 1200 on some date, the dialog opens with 1200 and
        // that date; with neither, both are null.
        PortfolioOverviewPresentation.Item item = overviewState.getItem(portfolio.getId());
        PortfolioSnapshot latestSnapshot = snapshotService.getLatestSnapshot(portfolio.getId());
        var dialog = new PortfolioValueUpdateDialog(portfolio,
                latestSnapshot != null ? latestSnapshot.getAmount()
                        : item != null ? item.currentValue() : null,
                latestSnapshot != null ? latestSnapshot.getSnapshotDate()
                        : item != null ? item.valuationDate() : null,
                snapshotService, savedCallback, clock, guidedSetup);
        dialog.open();
    }

    private void navigateToAllocation(Long portfolioId, boolean guidedSetup) {
        if (portfolioId == null) {
            return;
        }
        // With an allocation service the dialog edits in place. On change the editor is reloaded,
        // and during guided setup or a summary return the view navigates to the summary.
        withCurrentTenantPortfolio(portfolioId, portfolio -> {
            if (allocationService != null) {
                Runnable changed = () -> {
                    reloadCurrentEditor(portfolioId);
                    if (guidedSetup || routeIntent.returnToSummary()) {
                        navigationService.navigate(PortfolioSummaryView.class);
                    }
                };
                new PortfolioAssetAllocationDialog(allocationService, portfolio, changed).open();
                return;
            }
            // Without the allocation service, fall back to the allocation relation view.
            Map<String, String> parameters = new java.util.HashMap<>();
            // The relation view receives the portfolio id as `relation`, plus `returnTo` and
            // `setup=true` when this flow requires them.
            parameters.put("relation", portfolio.getId().toString());
            if (guidedSetup || routeIntent.returnToSummary()) {
                parameters.put(PARAM_RETURN_TO, RETURN_TO_SUMMARY);
            }
            if (guidedSetup) {
                parameters.put("setup", "true");
            }
            getUI().ifPresent(ui -> ui.navigate(PortfolioAssetAllocationRelationView.class,
                    QueryParameters.simple(parameters)));
        });
    }

    private void navigateToDetails(Long portfolioId) {
        // Navigates with the id of the reloaded portfolio, so an id that no longer resolves leads
        // nowhere.
        withCurrentTenantPortfolio(portfolioId, portfolio ->
                navigationService.navigate(PortfolioDetailView.class, portfolio.getId()));
    }

    private void withCurrentTenantPortfolio(Long portfolioId, java.util.function.Consumer<Portfolio> action) {
        // A null id or action, or an id the service no longer returns, is silently ignored.
        if (portfolioId == null || action == null) {
            return;
        }
        getService().getEntity(portfolioId).ifPresent(action);
    }

    @Override
    protected void openEditor(Portfolio portfolio) {
        // The requested action is cleared before dispatch, so it applies to one editor open only.
        // Later opens from the grid show the normal editor.
        String action = routeIntent.requestedAction();
        routeIntent = routeIntent.withoutRequestedAction();
        // Each route action needs a saved portfolio; a new or null portfolio always reaches the
        // base editor.
        if (portfolio != null && portfolio.getId() != null && ACTION_UPDATE_VALUE.equals(action)) {
            openValueDialog(portfolio, this::afterDirectCorrection, false);
            return;
        }
        if (portfolio != null && portfolio.getId() != null && ACTION_UPDATE_ALLOCATION.equals(action)) {
            navigateToAllocation(portfolio.getId(), false);
            return;
        }
        if (portfolio != null && portfolio.getId() != null && ACTION_ASSIGN_CURRENCY.equals(action)) {
            openCurrencyAssignmentDialog(portfolio);
            return;
        }
        if (portfolio != null && portfolio.getId() != null && ACTION_CHANGE_TYPE.equals(action)) {
            openTypeChangeDialog(portfolio);
            return;
        }
        if (portfolio != null && portfolio.getId() != null && ACTION_OPEN_DETAILS.equals(action)) {
            // Details are opened with `returnTo` forwarded only when the route asked to return to
            // the summary.
            navigationService.navigate(PortfolioDetailView.class, portfolio.getId(),
                    routeIntent.returnToSummary()
                            ? QueryParameters.simple(Map.of(PARAM_RETURN_TO, RETURN_TO_SUMMARY))
                            : QueryParameters.empty());
            return;
        }
        super.openEditor(portfolio);
    }

    private void afterDirectCorrection() {
        // Refreshes the grid and overview first, then returns to the summary view if the route
        // asked for it.
        refreshPortfolioData();
        if (routeIntent.returnToSummary()) {
            navigationService.navigate(PortfolioSummaryView.class);
        }
    }

    @Override
    protected Boolean setQueryParameters(BeforeEvent event) {
        // Route handling builds on the base result. The task filter and the guided-create flag
        // apply only when the base accepted the parameters, while action and return target are
        // always recorded.
        Boolean accepted = super.setQueryParameters(event);
        Map<String, java.util.List<String>> parameters = event.getLocation().getQueryParameters().getParameters();
        // Only the first `action` value is used for dispatch, but `create` anywhere among the
        // values marks a guided create.
        String requestedAction = parameters.getOrDefault("action", java.util.List.of()).stream().findFirst().orElse(null);
        boolean returnToSummary = parameters.getOrDefault(PARAM_RETURN_TO, java.util.List.of()).contains(RETURN_TO_SUMMARY);
        boolean guidedCreatePending = accepted
                && parameters.getOrDefault("action", java.util.List.of()).contains("create");
        if (accepted && parameters.containsKey(PARAM_TASK)) {
            // Only the first task value is parsed; the grid reloads only if applying it changed
            // the filter state.
            PortfolioTask task = parameters.getOrDefault(PARAM_TASK, java.util.List.of()).stream()
                    .findFirst()
                    .map(PortfolioTask::fromQuery)
                    .orElse(null);
            if (filterState.applyRouteTask(task)) {
                super.updateList();
            }
        }
        routeIntent = new PortfolioRouteIntent(requestedAction, returnToSummary);
        guidedState.setCreatePending(guidedCreatePending);
        return accepted;
    }

    private void continueGuidedCreateAfterSave(BaseEntityForm.SaveEvent event) {
        // Only the first save of a new portfolio during a pending guided create continues the
        // flow. The flag is cleared first so later saves do not reopen the dialog. After the value
        // is saved, data refreshes and allocation opens in guided mode.
        if (guidedState.isCreatePending() && event.getEntity() instanceof Portfolio portfolio
                && portfolio.getId() != null) {
            guidedState.completeCreate();
            openValueDialog(portfolio, () -> {
                refreshPortfolioData();
                navigateToAllocation(portfolio.getId(), true);
            }, true);
        }
    }

    private void refreshPortfolioData() {
        // Reloads both grid and overview, because value and allocation changes affect the overview
        // cells as well as the rows.
        super.updateList();
        refreshOverview();
    }

    public void attachGuidedTourLauncher(Button launcher) {
        // Binds an external button to start the tour, styled with the given class.
        guidedTourSupport.attachLauncher(launcher, "portfolio-tour-button");
    }

    private void configureGuidedTour() {
        // Step order follows the page from top to bottom: purpose, overview, filters, list.
        guidedTourSupport.addStep("purpose", TOUR_HERO);
        guidedTourSupport.addStep("overview", TOUR_OVERVIEW);
        guidedTourSupport.addStep("filters", TOUR_FILTERS);
        guidedTourSupport.addStep("list", TOUR_LIST);
    }

}
