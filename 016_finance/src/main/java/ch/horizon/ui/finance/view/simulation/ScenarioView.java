/*
 * Lists scenarios as a grid on wide screens and as cards on mobile, with a category combo box that
 * narrows the list and per-row buttons that open a scenario's details or its asset parameter
 * relation view. configureView creates the combo box, grid and form and hands them to
 * initializeView. Each later change of the combo box reloads the list, and getSearchGrid turns the
 * chosen category into the search. translateView relabels the categories and re-sorts them by
 * their translated names. Column keys such as "name" and "category" are shared by createGrid,
 * configureGridColumnWidths, translateView and the mobile sort options.
 */
package ch.horizon.ui.finance.view.simulation;

import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioCategory;
import ch.horizon.finance.service.simulation.ScenarioService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.simulation.ScenarioForm;
import ch.horizon.ui.finance.view.strategy.ScenarioAssetParameterRelationView;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Workbench view for managing scenarios, filterable by scenario category.
 */
@Component
@Scope("prototype")
@Route(value = "scenarios", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
    icon = VaadinIcon.CLIPBOARD_CHECK,
    titleKey = "scenario.view.headertext",
    order = 20,
    featureKeys = {
        "FINANCE_RETIREMENT_PROJECTION",
        "FINANCE_COCKPIT"
    },
    parentTitleKey = "finance.layout.menu.planning"
)
public class ScenarioView extends FlowWorkbenchEntityView<Scenario, Scenario, ScenarioSearch, ScenarioService> {

    // Created in configureView and read afterwards by the toolbar, the search, the filter reset
    // and the active-filter check, so it holds the only category selection the view keeps.
    private ComboBox<ScenarioCategory> categoryFilter;

    /**
     * Creates the view with required dependencies.
     *
     * @param service the service for business operations
     * @param navigationService the navigation service for routing
     */
    public ScenarioView(ScenarioService service,
                       NavigationService navigationService) {
        super(Scenario.class, ScenarioSearch.class, service, navigationService, "scenario");
        initialize();
    }

    @Override
    public double getMinimumTableWidthRem() {
        // The five columns sized in configureGridColumnWidths add up to 45.5rem (8.5 + 10 + 9 + 8
        // + 10), so a 52rem minimum stays above their fixed total.
        return 52.0;
    }

    @Override
    public boolean useCompactIntroduction() {
        return true;
    }

    @Override
    public boolean useFullWidthToolbarRows() {
        return true;
    }

    @Override
    public boolean useReferenceWorkbench() {
        return true;
    }

    @Override
    protected boolean preserveEditorOnFilterReset() {
        return true;
    }

    @Override
    protected String getCollectionCountLabel(int count) {
        // Only a count of exactly 1 picks the singular key; 0 and 2 both use "count.many", with
        // the number passed as a parameter.
        return i18n(count == 1 ? "count.one" : "count.many").params(count).get();
    }

    @Override
    protected com.vaadin.flow.component.html.Div createHeader() {
        // The cast assumes the base header is a Div, because the illustration is added to it as a
        // Div.
        com.vaadin.flow.component.html.Div hero = (Div) super.createHeader();
        FinanceHeaderIllustration.addTo(
                hero,
                "scenarios",
                i18n("hero.introduction"));
        return hero;
    }

    @Override
    protected void configureView() {
        // Filter field
        categoryFilter = new ComboBox<>();
        // Items start in enum order and are replaced by a label-sorted list once translateView
        // runs.
        categoryFilter.setItems(ScenarioCategory.values());
        categoryFilter.setClearButtonVisible(true);
        // The new value is not passed on; the category reaches the query only because
        // getSearchGrid reads the combo box directly.
        dependsOn(categoryFilter, val -> updateList());

        Grid<Scenario> grid = createGrid();
        ScenarioForm form = new ScenarioForm(true);

        initializeView(grid, form);
        configureGridColumnWidths(grid);
        // Starts on name ascending, the same order the mobile cards use as their default sort.
        grid.sort(GridSortOrder.asc(grid.getColumnByKey("name")).build());
    }

    private void configureGridColumnWidths(Grid<Scenario> grid) {
        // Only the name column has flex grow 1, so it alone takes any spare width. Turning off
        // auto width keeps the widths fixed instead of following cell content. These widths
        // replace the pixel widths set in createGrid. getColumnByKey finds no column if a key is
        // renamed in createGrid.
        grid.getColumnByKey("name").setAutoWidth(false).setWidth("8.5rem").setFlexGrow(1);
        grid.getColumnByKey("category").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("isBaseCase").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("globalInflationRate").setAutoWidth(false).setWidth("8rem").setFlexGrow(0);
        grid.getColumnByKey("assetParameters").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
    }

    @Override
    protected void translateView() {
        super.translateView();
        // The open-details setup of the actions column is applied again after the base
        // translation.
        WorkbenchGridActions.configureOpenDetailsColumn(getGrid().getColumnByKey("actions"));
        getAddButton().setText(i18n("add").get());
        // categoryFilter is only assigned in configureView, so this guard skips the filter if
        // translation happens before it exists.
        if (categoryFilter != null) {
            categoryFilter.setPlaceholder(i18n("category").get());
            // A label is built from the lowercased constant name with a prefix, e.g. STRESS_TEST
            // looks up "scenariocategory.stress_test". The same key pattern is used by the grid
            // badge and the mobile card.
            categoryFilter.setItemLabelGenerator((ItemLabelGenerator<ScenarioCategory> & Serializable) item ->
                i18n(item.name().toLowerCase()).prefix("scenariocategory.").get()
            );
            // Saved because setItems on a ComboBox drops the current value. Without restoring it
            // at the end, a translation pass would silently clear the filter.
            ScenarioCategory selected = categoryFilter.getValue();
            // Items are sorted by the translated label through the generator set just above, so
            // the list order follows the current language rather than the enum order.
            categoryFilter.setItems(java.util.Arrays.stream(ScenarioCategory.values())
                    .sorted(java.util.Comparator.comparing(categoryFilter.getItemLabelGenerator()::apply))
                    .toList());
            categoryFilter.setValue(selected);
        }
    }

    @Override
    protected void addToolbarComponentsSuffix(FormLayout toolbar) {
        toolbar.add(categoryFilter);
    }

    @Override
    protected ScenarioSearch getSearchGrid() {
        ScenarioSearch search = super.getSearchGrid();
        // A cleared combo box passes null here.
        search.setCategory(categoryFilter.getValue());
        // Asks for asset parameters to be loaded with each scenario, because assetParameterCount
        // reads that list for the grid button and the card action.
        search.setFetchAssetParameters(true);
        return search;
    }

    private Grid<Scenario> createGrid() {
        Grid<Scenario> grid = new Grid<>(Scenario.class);
        grid.addClassName("scenario-workbench-main-grid");
        // Grid(Class) creates columns from bean properties, so they are removed and only the keyed
        // columns below remain.
        grid.removeAllColumns();

        grid.addColumn((ValueProvider<Scenario, String> & Serializable) Scenario::getLabel)
                .setKey("name")
                .setHeader(i18n("name").get())
                .setSortable(true);

        // Shows the category as a styled badge; the key "category" is also used as a mobile sort
        // option.
        grid.addComponentColumn((ValueProvider<Scenario, Badge> & Serializable) scenario ->
                createScenarioCategoryBadge(scenario))
                .setKey("category")
                .setHeader(i18n("category").get())
                .setWidth("150px")
                .setFlexGrow(0)
                .setSortable(true);

        grid.addComponentColumn((ValueProvider<Scenario, Badge> & Serializable) scenario ->
                createScenarioStatusBadge(scenario))
                .setKey("isBaseCase")
                .setHeader(i18n("isBaseCase").get())
                .setWidth("80px")
                .setFlexGrow(0)
                .setSortable(true);

        // A null rate is formatted as zero, not left blank.
        grid.addColumn((ValueProvider<Scenario, String> & Serializable) scenario ->
                formatPercentage(scenario.getGlobalInflationRate()))
                .setKey("globalInflationRate")
                .setHeader(i18n("globalInflationRate").get())
                .setTextAlign(ColumnTextAlign.END)
                .setWidth("140px")
                .setFlexGrow(0)
                .setSortable(true);

        // Frozen to the end so the asset parameter button stays visible while the other columns
        // scroll sideways.
        grid.addComponentColumn((ValueProvider<Scenario, Button> & Serializable) scenario ->
                createAssetParametersGridAction(scenario))
                .setKey("assetParameters")
                .setHeader(i18n("assetParameters").get())
                .setFlexGrow(0)
                .setWidth("120px")
                .setFrozenToEnd(true);

        // Each row gets a button that calls navigate for that row's scenario, with its label taken
        // from the shared "finance." key prefix.
        WorkbenchGridActions.configureOpenDetailsColumn(grid.addComponentColumn(
                        (ValueProvider<Scenario, Button> & Serializable) scenario ->
                                WorkbenchGridActions.openDetails(
                                        i18n("action.open-details").prefix("finance.").get(),
                                        () -> navigate(scenario))))
                .setKey("actions");

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<Scenario>> getMobileCardDefinition() {
        // Cards repeat the grid's content: a title block, the inflation rate as a labelled field
        // and the asset parameter action as a footer. Sort options reuse the grid column keys, and
        // the default is name ascending like the grid.
        return Optional.of(MobileEntityCardDefinition.<Scenario>builder(
                        (SerializableFunction<Scenario, String> & Serializable) Scenario::getLabel)
                .withTitleComponent((SerializableFunction<Scenario, com.vaadin.flow.component.Component> & Serializable) this::createCompactIdentity)
                .addLabeledTextField(
                        (SerializableSupplier<String> & Serializable) () -> i18n("globalInflationRate").get(),
                        (SerializableFunction<Scenario, String> & Serializable) scenario -> formatPercentage(scenario.getGlobalInflationRate()))
                .withFooterAction((SerializableFunction<Scenario, com.vaadin.flow.component.Component> & Serializable)
                        this::createAssetParametersCardAction)
                .addSortOption("name", (SerializableSupplier<String> & Serializable) () -> i18n("name").get())
                .addSortOption("category", (SerializableSupplier<String> & Serializable) () -> i18n("category").get())
                .addSortOption("globalInflationRate", (SerializableSupplier<String> & Serializable) () -> i18n("globalInflationRate").get())
                .defaultSort("name", SortDirection.ASCENDING)
                .flatRows()
                .fillAvailableHeight()
                .build());
    }

    /**
     * Creates the compact mobile identity block with a leading view icon.
     *
     * @param scenario displayed scenario
     * @return identity component
     */
    private Div createCompactIdentity(Scenario scenario) {
        Icon icon = VaadinIcon.CLIPBOARD_CHECK.create();
        // Marks the icon as decorative so screen readers skip it and read only the name and
        // category.
        icon.getElement().setAttribute("aria-hidden", "true");

        Span name = new Span(scenario.getLabel());
        name.addClassName("scenario-list-name");

        ScenarioCategory category = scenario.getCategory();
        // A missing category shows the same dash placeholder as the null case of the category
        // badge.
        Span metadata = new Span(category == null
                ? "\u2013"
                : i18n(category.name().toLowerCase()).prefix("scenariocategory.").get());
        metadata.addClassName("scenario-list-category");

        Div text = new Div(name, metadata);
        // Unlike the grid, which always shows a status badge, the card adds one only for the base
        // case, so variants show no badge.
        if (scenario.isBaseCase()) {
            text.add(createScenarioStatusBadge(scenario));
        }

        Div identity = new Div(icon, text);
        identity.addClassName("scenario-list-identity");
        return identity;
    }

    /**
     * Creates a styled badge for the scenario category.
     * <ul>
     *   <li>OPTIMISTIC → DEFAULT</li>
     *   <li>PESSIMISTIC → CONTRAST</li>
     *   <li>STRESS_TEST → ERROR</li>
     * </ul>
     *
     * @param scenario the scenario to display category for
     * @return styled badge component
     */
    private Badge createScenarioCategoryBadge(Scenario scenario) {
        ScenarioCategory category = scenario.getCategory();
        if (category == null) {
            // A null category returns early before any translation lookup, since category.name()
            // would otherwise fail.
            return BadgeUtil.createBadge("–", BadgeUtil.BadgeStyle.CONTRAST);
        }

        String displayText = i18n(category.name().toLowerCase()).prefix("scenariocategory.").get();

        BadgeUtil.BadgeStyle style;
        switch (category) {
            case OPTIMISTIC:
                style = BadgeUtil.BadgeStyle.DEFAULT;
                break;
            case PESSIMISTIC:
                style = BadgeUtil.BadgeStyle.CONTRAST;
                break;
            case STRESS_TEST:
                style = BadgeUtil.BadgeStyle.ERROR;
                break;
            // PESSIMISTIC and any category not listed above both end up with CONTRAST.
            default:
                style = BadgeUtil.BadgeStyle.CONTRAST;
        }

        return BadgeUtil.createBadge(displayText, style);
    }

    /**
     * Creates a badge indicating whether this is the base case scenario.
     *
     * @param scenario the scenario to check
     * @return styled badge component
     */
    private Badge createScenarioStatusBadge(Scenario scenario) {
        // isBaseCase picks the key and the style together: true gives "status.baseCase" with
        // SUCCESS, false gives "status.variant" with CONTRAST.
        return BadgeUtil.createBadge(
                i18n(scenario.isBaseCase() ? "status.baseCase" : "status.variant").get(),
                scenario.isBaseCase() ? BadgeUtil.BadgeStyle.SUCCESS : BadgeUtil.BadgeStyle.CONTRAST
        );
    }

    /**
     * Formats a rate as percentage; a missing rate is shown as zero.
     *
     * @param rate the rate, may be null
     * @return formatted percentage string
     */
    private String formatPercentage(BigDecimal rate) {
        // Null is treated as BigDecimal.ZERO and formatted with the view's locale, so grid and
        // card show the same text for a missing rate.
        return FormatUtil.formatPercentage(rate != null ? rate : BigDecimal.ZERO, getLocale());
    }

    private Button createAssetParametersGridAction(Scenario scenario) {
        // The button label is the bare count, e.g. 3 parameters give the label "3".
        int count = assetParameterCount(scenario);
        Button action = createAssetParametersAction(scenario, String.valueOf(count));
        action.addThemeVariants(ButtonVariant.LUMO_SMALL);
        // With a count of 3 the button gets the success variant and the tooltip "3 " plus the
        // translated text. A count of 0 keeps the plain style and shows the text alone.
        if (count > 0) {
            action.addThemeVariants(ButtonVariant.LUMO_SUCCESS);
            action.setTooltipText(count + " " + i18n("button.tooltip").prefix("scenarioassetparameter.view.").get());
        } else {
            action.setTooltipText(i18n("button.tooltip").prefix("scenarioassetparameter.view.").get());
        }
        return action;
    }

    private WorkbenchContextActions createAssetParametersCardAction(Scenario scenario) {
        // On cards the count is passed into a translated label rather than shown bare as in the
        // grid.
        Button action = createAssetParametersAction(
                scenario,
                i18n("assetParameters.action").params(assetParameterCount(scenario)).get());
        action.addClassName("scenario-mobile-card-asset-parameters-action");

        WorkbenchContextActions group = new WorkbenchContextActions(action);
        group.setAccessibleLabel(i18n("assetParameters").get());
        group.alignStart();
        return group;
    }

    private Button createAssetParametersAction(Scenario scenario, String label) {
        // Grid and card both use this button, which opens the relation view for the scenario's id
        // when clicked.
        Button action = WorkbenchContextActions.action(
                VaadinIcon.CHART_3D,
                () -> navigateToRelation(ScenarioAssetParameterRelationView.class, scenario.getId()));
        action.setText(label);
        return action;
    }

    private int assetParameterCount(Scenario scenario) {
        // A null parameter list counts as 0, so the button still renders in its unhighlighted
        // state.
        return scenario.getAssetParameters() != null ? scenario.getAssetParameters().size() : 0;
    }

    @Override
    protected void clearAdditionalWorkbenchFilters() {
        // Resets the one filter this view adds beyond the base workbench filters, to match what
        // hasActiveWorkbenchFilters checks.
        categoryFilter.clear();
    }

    @Override
    protected boolean hasActiveWorkbenchFilters() {
        // Filters count as active when the base filters are active or any category is selected.
        return super.hasActiveWorkbenchFilters() || categoryFilter.getValue() != null;
    }

}
