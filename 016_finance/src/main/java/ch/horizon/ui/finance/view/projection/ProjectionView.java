/*
 * Shows projections as a sortable grid with an edit form, plus a card layout for mobile. The
 * constructor stores every collaborating service and the clock before it calls initialize(), so
 * anything that call starts can already use them. configureView builds the grid, creates lookup
 * data providers for portfolios, scenarios, personas and financial plans, passes them to the form,
 * and hands grid and form to initializeView. The grid columns derive their values from each
 * projection's personas, scenario and members. The two search overrides ask for those relations to
 * be fetched with the projection. The action buttons navigate to the detail view or to the
 * scenario comparison view, using the projection's id.
 */
package ch.horizon.ui.finance.view.projection;

import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.plan.FinancialPlanService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.simulation.ScenarioService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.BadgeUtil.BadgeStyle;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.components.ConfidenceIndicator;
import ch.horizon.ui.finance.form.projection.ProjectionForm;
import ch.horizon.ui.finance.view.simulation.ScenarioComparisonView;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The main view for managing projections in the Finance Cockpit.
 * Provides a grid of all projections and a form for creating/editing them.
 *
 * <p>This view delegates persistence to {@link ProjectionService}
 * and supports mobile-responsive card layouts.</p>
 */
@Component
@Scope("prototype")
@Route(value = "projections", layout = AdminLayout.class)
@RolesAllowed("USER")
@FeatureAccess("FINANCE_COCKPIT")
public class ProjectionView extends FlowWorkbenchEntityView<Projection, Projection, ProjectionSearch, ProjectionService> {

    private final PortfolioService         portfolioService;
    private final PersonaService           personaService;
    /**
     * Not used by the view itself; it is handed straight to ProjectionForm, like snapshotService.
     */
    private final ProjectionPortfolioService    memberService;
    private final PortfolioSnapshotService      snapshotService;
    private final ScenarioService               scenarioService;
    private final FinancialPlanService          financialPlanService;
    /**
     * Passed to the form. The timeline column also uses it as the fallback start date when a
     * projection has no simulation start.
     */
    private final java.time.Clock                   clock;

    public ProjectionView(
            ProjectionService service,
            PortfolioService portfolioService,
            PersonaService personaService,
            ProjectionPortfolioService memberService,
            PortfolioSnapshotService snapshotService,
            ScenarioService scenarioService,
            FinancialPlanService financialPlanService,
            java.time.Clock clock,
            NavigationService navigationService) {
        super(Projection.class, ProjectionSearch.class, service, navigationService, "projection");
        this.portfolioService = portfolioService;
        this.personaService = personaService;
        this.memberService = memberService;
        this.snapshotService = snapshotService;
        this.scenarioService = scenarioService;
        this.financialPlanService = financialPlanService;
        this.clock = clock;
        // Runs last, so every field above is already assigned when it executes.
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<Projection> grid = createGrid();

        // Each provider is built from a service and the constructor of the matching search type,
        // and is filtered by a String. The four providers feed the form's selection fields.
        DataProvider<Portfolio, String> portfolioDataProvider = createDataProvider(portfolioService, PortfolioSearch::new);
        DataProvider<Scenario, String> scenarioDataProvider = createDataProvider(scenarioService, ScenarioSearch::new);
        DataProvider<Persona, String> personaDataProvider = createDataProvider(personaService, ch.horizon.finance.domain.persona.PersonaSearch::new);

        DataProvider<ch.horizon.finance.model.plan.FinancialPlan, String> planDataProvider =
                createDataProvider(financialPlanService, ch.horizon.finance.domain.plan.FinancialPlanSearch::new);

        ProjectionForm form = new ProjectionForm(portfolioDataProvider, scenarioDataProvider, personaDataProvider, planDataProvider,
                memberService, snapshotService, clock);
        // The "0" minimum width applies at every screen size, so the form always lays out in one
        // column.
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));

        initializeView(grid, form);
    }

    private Grid<Projection> createGrid() {
        // Each column lambda below is cast to an intersection with Serializable, so the column's
        // value function can be serialized together with the grid.
        Grid<Projection> grid = new Grid<>(Projection.class);
        // Constructing a Grid from a bean class adds a column for each bean property. Removing
        // them leaves only the columns defined explicitly below, in their listed order.
        grid.removeAllColumns();

        // 1. Name
        grid.addColumn((ValueProvider<Projection, String> & java.io.Serializable) Projection::getName)
                .setKey("name")
                .setSortProperty("name", "id")
                .setHeader(i18n("name").get())
                .setSortable(true)
                .setWidth("18rem")
                .setFlexGrow(1);

        // 2. Personas (Owners)
        grid.addComponentColumn((ValueProvider<Projection, com.vaadin.flow.component.Component> & java.io.Serializable) projection -> {
                    // Spacing is switched off, and the CSS class name lets styling target the
                    // badge group.
                    HorizontalLayout badges = new HorizontalLayout();
                    badges.setSpacing(false);
                    badges.addClassName("projection-badge-group");
                    // A null persona collection renders an empty layout rather than failing.
                    if (projection.getInvolvedPersonas() != null) {
                        projection.getInvolvedPersonas().forEach(p -> {
                            badges.add(BadgeUtil.createBadge(p.getFirstName(), BadgeUtil.BadgeStyle.DEFAULT));
                        });
                    }
                    return badges;
                })
                .setKey("personas")
                .setHeader(i18n("personas").get())
                .setWidth("180px")
                .setFlexGrow(0);

        // 3. Type
        grid.addColumn(BadgeUtil.createEnumBadge(
                        Projection::getType,
                        item -> i18n(item.name().toLowerCase()).prefix("projectiontype.").get(),
                        item -> BadgeStyle.CONTRAST))
                .setKey("type")
                .setHeader(i18n("type").get())
                .setWidth("140px")
                .setFlexGrow(0)
                .setSortable(true);

        // 4. Scenario
        grid.addComponentColumn((ValueProvider<Projection, com.vaadin.flow.component.Component> & java.io.Serializable) projection -> {
                    // A projection without a scenario shows a plain dash instead of a badge.
                    if (projection.getScenario() == null) return new Span("-");
                    // The base-case scenario is highlighted with the SUCCESS style, and every
                    // other scenario uses DEFAULT.
                    BadgeStyle variant = projection.getScenario().isBaseCase() ? BadgeStyle.SUCCESS : BadgeStyle.DEFAULT;
                    return BadgeUtil.createBadge(projection.getScenario().getName(), variant);
                })
                .setKey("scenario")
                .setHeader(i18n("scenario").get())
                .setWidth("150px")
                .setFlexGrow(0)
                .setSortable(true);

        // Start Capital (aggregated from all members)
        grid.addComponentColumn((ValueProvider<Projection, com.vaadin.flow.component.Component> & java.io.Serializable) projection -> {
                    // A projection with no member collection shows zero start capital.
                    BigDecimal startValue = BigDecimal.ZERO;
                    // Sums the calculated start value of each member and counts a null value as
                    // zero. Members worth 1000, null and 500 give 1500.
                    if (projection.getMembers() != null) {
                        startValue = projection.getMembers().stream()
                                .map(m -> m.getCalculatedStartValue() != null ? m.getCalculatedStartValue() : BigDecimal.ZERO)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                    }
                    // When the base currency is null, the amount is formatted with a null currency
                    // code.
                    return ch.horizon.ui.base.util.FormatUtil.createSensitiveAmount(
                            startValue,
                            projection.getBaseCurrency() != null ? projection.getBaseCurrency().name() : null
                    );
                })
                .setKey("startCapital")
                .setHeader(i18n("startCapital").get())
                .setTextAlign(ColumnTextAlign.END)
                .setWidth("160px")
                .setFlexGrow(0)
                .setSortable(true);

        // 6. Assets (Resource Count)
        grid.addComponentColumn((ValueProvider<Projection, com.vaadin.flow.component.Component> & java.io.Serializable) projection -> {
                    // A null member list counts as zero assets.
                    int count = projection.getMembers() != null ? projection.getMembers().size() : 0;
                    // The label comes from the "asset-count" message with the count as its
                    // parameter.
                    com.vaadin.flow.component.badge.Badge badge = BadgeUtil.createBadge(
                            i18n("asset-count").params(count).get(),
                            BadgeStyle.CONTRAST);
                    badge.addThemeVariants(com.vaadin.flow.component.badge.BadgeVariant.SMALL);
                    return badge;
                })
                .setKey("assets")
                .setHeader(i18n("assets").get())
                .setWidth("100px")
                .setFlexGrow(0);

        // Timeline (Start -> End)
        grid.addColumn((ValueProvider<Projection, String> & java.io.Serializable) projection -> {
                    // A missing simulation start sets the start year to 0, which the check below
                    // turns into a dash.
                    int startYear = projection.getSimulationStart() != null ? projection.getSimulationStart().getYear() : 0;
                    // An explicit target year wins. Without one, the end year is derived from the
                    // personas, starting from the simulation start or, failing that, from today's
                    // date taken from the injected clock. That derived end year is still discarded
                    // when the start year is 0.
                    int endYear = projection.getTargetYear() != null ? projection.getTargetYear() : calculateDefaultEndYear(projection, projection.getSimulationStart() != null ? projection.getSimulationStart() : LocalDate.now(clock));
                    // The difference is computed before the guard and used only in the formatted
                    // text.
                    int years = endYear - startYear;
                    
                    // Either year being 0 means the timeline is unknown. The end year can be 0
                    // only when the target year itself is 0.
                    if (startYear == 0 || endYear == 0) return "-";
                    
                    // A start year S with a target year S + 25 renders as "S - S+25 (25 J.)".
                    return String.format("%d - %d (%d J.)", startYear, endYear, years);
                })
                .setKey("timeline")
                .setHeader(i18n("timeline").get())
                .setTextAlign(ColumnTextAlign.END)
                .setWidth("160px")
                .setFlexGrow(0)
                .setSortable(true);

        // 8. Confidence
        grid.addComponentColumn((ValueProvider<Projection, com.vaadin.flow.component.Component> & java.io.Serializable) projection -> {
                    // The projection's probability of success is passed to the indicator as-is.
                    // The tooltip carries a localized explanation.
                    ConfidenceIndicator indicator = new ConfidenceIndicator(projection.getProbabilityOfSuccess());
                    indicator.setTooltipText(i18n("confidence.help").get());
                    return indicator;
                })
                .setKey("confidence")
                .setHeader(i18n("confidence").get())
                .setTextAlign(ColumnTextAlign.CENTER)
                .setWidth("120px")
                .setFlexGrow(0)
                .setSortable(true);

        // 9. Actions
        grid.addComponentColumn(this::createProjectionActions)
                .setKey("relations")
                .setFlexGrow(0)
                .setWidth("200px")
                .setFrozenToEnd(true);

        // The grid is returned unpopulated; configureView passes it to initializeView.
        return grid;
    }

    /**
     * Without personas, the end year is 30 years after the start. Otherwise it is the latest birth
     * year plus the projection's life expectancy, but at least one year after the start. With
     * start S, life expectancy 85 and a persona born at S - 60, the result is S + 25. A persona
     * born at S - 90 would give S - 5, which is raised to S + 1.
     */
    private int calculateDefaultEndYear(Projection projection, LocalDate simulationStart) {
        if (projection.getInvolvedPersonas() == null || projection.getInvolvedPersonas().isEmpty()) {
            return simulationStart.getYear() + 30;
        }
        
        // Starting from the start year means only death years after the start can raise the
        // result. If no persona has a birth date, the value stays at the start year and the method
        // returns start + 1.
        int latestDeathYear = simulationStart.getYear();
        int lifeExpectancy = projection.getLifeExpectancy();
        
        for (Persona persona : projection.getInvolvedPersonas()) {
             // Personas without a birth date are skipped.
             if (persona.getBirthDate() != null) {
                 int deathYear = persona.getBirthDate().getYear() + lifeExpectancy;
                 if (deathYear > latestDeathYear) latestDeathYear = deathYear;
             }
        }
        
        // The end year lies at least one year after the start, even if all death years lie before it
        return Math.max(latestDeathYear, simulationStart.getYear() + 1);
    }

    /**
     * Builds the four navigation buttons for one projection. The grid's action column and the
     * mobile card footer both use this method.
     */
    private HorizontalLayout createProjectionActions(final Projection projection) {
        com.vaadin.flow.component.button.Button analysisBtn = new com.vaadin.flow.component.button.Button(com.vaadin.flow.component.icon.VaadinIcon.CHART_LINE.create());
        analysisBtn.addThemeVariants(com.vaadin.flow.component.button.ButtonVariant.LUMO_PRIMARY, com.vaadin.flow.component.button.ButtonVariant.LUMO_TERTIARY);
        analysisBtn.setTooltipText(i18n("action.open-plan").get());
        analysisBtn.setAriaLabel(i18n("action.open-plan").get());
        // Opens the detail view with the projection's id as route parameter and no query
        // parameters.
        analysisBtn.addClickListener(event -> navigationService.navigate(ProjectionDetailView.class, projection.getId()));

        com.vaadin.flow.component.button.Button streamsBtn = new com.vaadin.flow.component.button.Button(com.vaadin.flow.component.icon.VaadinIcon.MONEY_EXCHANGE.create());
        streamsBtn.addThemeVariants(com.vaadin.flow.component.button.ButtonVariant.LUMO_TERTIARY);
        streamsBtn.setTooltipText(i18n("action.open-cashflows").get());
        streamsBtn.setAriaLabel(i18n("action.open-cashflows").get());
        // Opens the same detail view with the query parameter tab=goals.
        streamsBtn.addClickListener(event -> navigationService.navigate(ProjectionDetailView.class, projection.getId(), 
                com.vaadin.flow.router.QueryParameters.simple(java.util.Map.of("tab", "goals"))));

        com.vaadin.flow.component.button.Button goalsBtn = new com.vaadin.flow.component.button.Button(com.vaadin.flow.component.icon.VaadinIcon.TROPHY.create());
        goalsBtn.addThemeVariants(com.vaadin.flow.component.button.ButtonVariant.LUMO_TERTIARY);
        goalsBtn.setTooltipText(i18n("action.open-goals").get());
        goalsBtn.setAriaLabel(i18n("action.open-goals").get());
        // Opens the detail view with tab=financial-goals.
        goalsBtn.addClickListener(event -> navigationService.navigate(ProjectionDetailView.class, projection.getId(), 
                com.vaadin.flow.router.QueryParameters.simple(java.util.Map.of("tab", "financial-goals"))));

        com.vaadin.flow.component.button.Button comparisonBtn = new com.vaadin.flow.component.button.Button(com.vaadin.flow.component.icon.VaadinIcon.COPY_O.create());
        comparisonBtn.addThemeVariants(com.vaadin.flow.component.button.ButtonVariant.LUMO_TERTIARY);
        comparisonBtn.setTooltipText(i18n("action.open-comparison").get());
        comparisonBtn.setAriaLabel(i18n("action.open-comparison").get());
        // The comparison view receives the projection's id, not a scenario id.
        comparisonBtn.addClickListener(event -> navigationService.navigate(ScenarioComparisonView.class, projection.getId()));

        java.util.List<com.vaadin.flow.component.button.Button> actions =
                java.util.List.of(analysisBtn, streamsBtn, goalsBtn, comparisonBtn);
        // Each button gets a minimum width and height of 2.75rem, so the icon-only buttons keep a
        // fixed minimum size.
        actions.forEach(action -> {
            action.setMinWidth("2.75rem");
            action.setMinHeight("2.75rem");
        });

        // The buttons are laid out in order: analysis, streams, goals, comparison. Spacing is off
        // so they sit next to each other.
        HorizontalLayout actionsLayout = new HorizontalLayout(
                analysisBtn, streamsBtn, goalsBtn, comparisonBtn);
        actionsLayout.setSpacing(false);

        return actionsLayout;
    }

    /**
     * The mobile card uses the projection's label as its title and adds one localized type field.
     * A null type shows as an empty string. The card reuses createProjectionActions as its footer
     * and sorts by name, ascending by default.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Optional<MobileEntityCardDefinition<Projection>> getMobileCardDefinition() {
        return Optional.of(MobileEntityCardDefinition
                .builder((SerializableFunction<Projection, String> & java.io.Serializable) Projection::getLabel)
                .addTextField((SerializableSupplier<String> & java.io.Serializable) () -> i18n("type").get(),
                        (SerializableFunction<Projection, String> & java.io.Serializable) projection ->
                                projection.getType() == null ? "" :
                                        i18n(projection.getType().name().toLowerCase()).prefix("projectiontype.").get())
                .withFooterAction((SerializableFunction<Projection, com.vaadin.flow.component.Component> & java.io.Serializable) this::createProjectionActions)
                .addSortOption("name", (SerializableSupplier<String> & java.io.Serializable) () -> i18n("name").get())
                .defaultSort("name", SortDirection.ASCENDING)
                .fillAvailableHeight()
                .build());
    }

    @Override
    protected void persistEntity(final Projection entity) {
        // Saving is delegated entirely to the service's saveEditor method.
        getService().saveEditor(entity);
    }
    @Override
    protected ProjectionSearch getSearchById(Long id) {
        // Extends the base search for a single projection so that members, the primary cash
        // member, scenario, personas, financial plan, real estates and target allocations are all
        // fetched. This is a wider set than the grid search requests.
        ProjectionSearch search = super.getSearchById(id);
        search.setFetchMembers(true);
        search.setFetchPrimaryCashMember(true);
        search.setFetchScenario(true);
        search.setFetchPersonas(true);
        search.setFetchFinancialPlan(true);
        search.setFetchRealEstates(true);
        search.setFetchTargetAllocations(true);
        return search;
    }

    @Override
    protected ProjectionSearch getSearchGrid() {
        // The grid columns read scenario, personas and members. Requesting them here lets the
        // column lambdas find them on each loaded projection. The financial plan is fetched as
        // well.
        ProjectionSearch search = super.getSearchGrid();
        search.setFetchScenario(true);
        search.setFetchPersonas(true);
        search.setFetchMembers(true);
        search.setFetchFinancialPlan(true);
        return search;
    }
}
