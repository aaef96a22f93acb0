/*
 * Shows the asset parameters of one scenario in a workbench view that lists them under their
 * parent scenario, as a grid on wide screens and as cards on mobile. The constructor builds the
 * grid and a form, hands both to the base relation view, then fixes the column widths and sorts by
 * asset class. The base class drives loading, searching and saving through the overridden hooks:
 * searches are scoped to the scenario's id, and saves are wrapped so that a database constraint
 * failure caused by a repeated asset class becomes a validation error. The grid columns and the
 * mobile card format their values through the same helpers.
 */
package ch.horizon.ui.finance.view.strategy;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.finance.domain.simulation.ScenarioAssetParameterSearch;
import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.service.simulation.ScenarioAssetParameterService;
import ch.horizon.finance.service.simulation.ScenarioService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationView;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.strategy.ScenarioAssetParameterForm;
import ch.horizon.ui.finance.view.simulation.ScenarioView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new view instance, with its own grid and form, for each
 * lookup of this bean.
 */
@Component
@Scope("prototype")
@Route(value = "scenarioassetparameters", layout = AdminLayout.class)
@RolesAllowed("USER")
public class ScenarioAssetParameterRelationView extends FlowWorkbenchEntityRelationView<ScenarioAssetParameter, ScenarioAssetParameterSearch, ScenarioAssetParameterService, Scenario, ScenarioSearch, ScenarioService> {

    @Override
    public double getMinimumTableWidthRem() {
        return 38.5;
    }

    public ScenarioAssetParameterRelationView(ScenarioAssetParameterService service, ScenarioService scenarioService, NavigationService navigationService) {
        super(
                ScenarioAssetParameter.class,
                ScenarioAssetParameterSearch.class,
                service,
                ScenarioSearch.class,
                scenarioService,
                navigationService,
                "scenarioassetparameter"
        );

        // The grid is built before initializeRelationView so the base class receives it with all
        // its keyed columns already in place.
        Grid<ScenarioAssetParameter> grid = createGrid();
        ScenarioAssetParameterForm form = new ScenarioAssetParameterForm(true);

        initializeRelationView(grid, form);
        // Widths and the initial sort run after initialization and look columns up by the keys set
        // in createGrid; a missing key would return null here.
        configureGridColumnWidths(grid);
        grid.sort(GridSortOrder.asc(grid.getColumnByKey("assetClass")).build());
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
    protected boolean useParentContextNavigation() {
        return true;
    }

    @Override
    protected String getParentContextNavigationText(Scenario relationEntity) {
        // A null or blank label falls back to the unnamed message; any other label is passed as
        // the message parameter.
        String label = relationEntity.getLabel();
        return label != null && !label.isBlank()
                ? i18n("back-to-scenario").params(label).get()
                : i18n("back-to-scenario.unnamed").get();
    }

    /**
     * @param count number of scenario asset parameters
     * @return localized collection count label
     */
    @Override
    protected String getCollectionCountLabel(int count) {
        // Only a count of exactly 1 picks the singular key, so 0 and 2 both use "count.many", with
        // the number passed as the parameter.
        return i18n(count == 1 ? "count.one" : "count.many").params(count).get();
    }

    /**
     * Sets short column captions and the add button label.
     */
    @Override
    protected void translateView() {
        super.translateView();
        // The actions column is configured again here, after the base translation, using the same
        // helper that createGrid used.
        WorkbenchGridActions.configureOpenDetailsColumn(getGrid().getColumnByKey("actions"));
        getGrid().getColumnByKey("assetClass").setHeader(columnHeading(i18n("assetClass").get()));
        // The three numeric columns get their shorter "table."-prefixed headers in a loop, each
        // wrapped in a styled Span by columnHeading.
        for (String columnKey : new String[]{"expectedReturn", "volatility", "dividendYield"}) {
            getGrid().getColumnByKey(columnKey).setHeader(columnHeading(i18n("table." + columnKey).get()));
        }
        String addLabel = i18n("add").get();
        // The same label is used as visible text, ARIA label and tooltip, so all three stay in
        // step on every translation.
        getAddButton().setText(addLabel);
        getAddButton().setAriaLabel(addLabel);
        getAddButton().setTooltipText(addLabel);
    }

    /**
     * Restores the original id after a failed save and reports a duplicate asset class within the
     * scenario as a validation error.
     */
    @Override
    protected void persistEntity(ScenarioAssetParameter entity) {
        // The id is captured before saving because the failure branch puts it back on the entity.
        Long originalId = entity.getId();
        try {
            super.persistEntity(entity);
        } catch (DataIntegrityViolationException exception) {
            entity.setId(originalId);
            // Requires the entity's scenario to be set, since its id is read here. For a new
            // parameter with id null whose save failed, finding a stored parameter with id 7 for
            // the same scenario and asset class gives 7 ≠ null, so the duplicate error is thrown.
            // When editing parameter 7, a lookup that returns 7 itself is not a duplicate, so the
            // original exception is rethrown.
            Optional<ScenarioAssetParameter> existingParameter = getService().findByScenarioAndAssetClass(
                    entity.getScenario().getId(), entity.getAssetClass());
            if (existingParameter.isPresent() && !Objects.equals(existingParameter.get().getId(), entity.getId())) {
                throw new BusinessValidationException("#scenarioassetparameter.form.assetClass.duplicate");
            }
            throw exception;
        }
    }

    @Override
    protected void navigateBack() {
        // Passes the base navigation as a callback to runAfterUnsavedChangesCheck instead of
        // calling it directly.
        runAfterUnsavedChangesCheck(super::navigateBack);
    }

    /**
     * Keeps numeric columns compact and gives the asset class column the remaining width.
     */
    private void configureGridColumnWidths(Grid<ScenarioAssetParameter> grid) {
        // Only the asset class column has a flex grow of 1. The four data columns together have
        // fixed widths of 32rem (8.5 + 6.5 + 7.5 + 9.5), while the view reports a 38.5rem minimum
        // table width.
        grid.getColumnByKey("assetClass")
                .setAutoWidth(false)
                .setWidth("8.5rem")
                .setFlexGrow(1);
        // Numeric columns are right-aligned, and their flex grow of 0 keeps them at their set
        // width.
        grid.getColumnByKey("expectedReturn")
                .setTextAlign(ColumnTextAlign.END)
                .setAutoWidth(false)
                .setWidth("6.5rem")
                .setFlexGrow(0);
        grid.getColumnByKey("volatility")
                .setTextAlign(ColumnTextAlign.END)
                .setAutoWidth(false)
                .setWidth("7.5rem")
                .setFlexGrow(0);
        grid.getColumnByKey("dividendYield")
                .setTextAlign(ColumnTextAlign.END)
                .setAutoWidth(false)
                .setWidth("9.5rem")
                .setFlexGrow(0);
    }

    private Span columnHeading(String label) {
        Span heading = new Span(label);
        // The class name lets the headings set by translateView be styled apart from the
        // plain-text headers set in createGrid.
        heading.addClassName("scenarioassetparameter-grid-heading");
        return heading;
    }

    @Override
    protected ScenarioAssetParameterSearch getSearchById(Long entityId) {
        ScenarioAssetParameterSearch search = super.getSearchById(entityId);
        // The scenario id is added only when a relation entity is loaded; fetchScenario is set in
        // every case.
        getRelationEntity().ifPresent(scenario -> search.setScenarioId(scenario.getId()));
        search.setFetchScenario(true);
        return search;
    }

    @Override
    protected void fillSearchByIdRelation(ScenarioAssetParameterSearch search, long relationEntityId) {
        // Scopes the search to the parent scenario's id supplied by the base class.
        search.setScenarioId(relationEntityId);
    }

    @Override
    protected Class<?> getViewRelationClass() {
        return ScenarioView.class;
    }

    @Override
    public String getHeaderText() {
        Optional<Scenario> relationEntity = getRelationEntity();
        if (relationEntity.isPresent()) {
            // With a scenario present the header reads as the localized title, a colon, and the
            // scenario label.
            return i18n("headertext").prefix("scenarioassetparameter.view.").get() + ": " + relationEntity.get().getLabel();
        }
        return i18n("headertext").prefix("scenarioassetparameter.view.").get();
    }

    private Grid<ScenarioAssetParameter> createGrid() {
        Grid<ScenarioAssetParameter> grid = new Grid<>(ScenarioAssetParameter.class);
        grid.addClassName("scenarioassetparameter-workbench-main-grid");
        // Removing the columns generated from the bean type leaves only the five columns added
        // below.
        grid.removeAllColumns();

        // Each sortable column's sort property matches its key, and the mobile sort options below
        // use the same names.
        grid.addColumn(this::formatAssetClass)
                .setKey("assetClass")
                .setHeader(i18n("assetClass").prefix("scenarioassetparameter.view.").get())
                .setSortProperty("assetClass")
                .setSortable(true);

        grid.addColumn(parameter -> formatPercentage(parameter.getExpectedReturn()))
                .setKey("expectedReturn")
                .setHeader(i18n("expectedReturn").prefix("scenarioassetparameter.view.").get())
                .setSortProperty("expectedReturn")
                .setSortable(true);

        // Volatility is shown through formatDuration, as a plain locale decimal rather than a
        // percentage.
        grid.addColumn(parameter -> formatDuration(parameter.getVolatility()))
                .setKey("volatility")
                .setHeader(i18n("volatility").prefix("scenarioassetparameter.view.").get())
                .setSortProperty("volatility")
                .setSortable(true);

        grid.addColumn(parameter -> formatPercentage(parameter.getDividendYield()))
                .setKey("dividendYield")
                .setHeader(i18n("dividendYield").prefix("scenarioassetparameter.view.").get())
                .setSortProperty("dividendYield")
                .setSortable(true);

        // Each row gets a component whose action navigates to that row's parameter; translateView
        // finds this column by the "actions" key.
        WorkbenchGridActions.configureOpenDetailsColumn(grid.addComponentColumn(parameter -> WorkbenchGridActions.openDetails(i18n("action.open-details").prefix("finance.").get(), () -> navigate(parameter))))
                .setKey("actions");

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<ScenarioAssetParameter>> getMobileCardDefinition() {
        // The card title is the formatted asset class, followed by three summary fields, which
        // matches summaryFieldLimit(3). Its default sort, asset class ascending, matches the
        // grid's initial sort.
        return Optional.of(MobileEntityCardDefinition.<ScenarioAssetParameter>builder(this::formatAssetClass)
                .addTextField(() -> i18n("summary.expectedReturn").get(),
                        parameter -> formatPercentage(parameter.getExpectedReturn()))
                .addTextField(() -> i18n("summary.volatility").get(),
                        parameter -> formatDuration(parameter.getVolatility()))
                .addFullWidthTextField(() -> i18n("summary.dividendYield").get(),
                        parameter -> formatPercentage(parameter.getDividendYield()))
                .addSortOption("assetClass",
                        () -> i18n("assetClass").prefix("scenarioassetparameter.view.").get())
                .addSortOption("expectedReturn",
                        () -> i18n("expectedReturn").prefix("scenarioassetparameter.view.").get())
                .addSortOption("volatility",
                        () -> i18n("volatility").prefix("scenarioassetparameter.view.").get())
                .addSortOption("dividendYield",
                        () -> i18n("dividendYield").prefix("scenarioassetparameter.view.").get())
                .defaultSort("assetClass", SortDirection.ASCENDING)
                .showSummaryLabels()
                .summaryFieldLimit(3)
                .fillAvailableHeight()
                .build());
    }

    private String formatAssetClass(ScenarioAssetParameter scenarioAssetParameter) {
        AssetClass assetClass = scenarioAssetParameter.getAssetClass();
        // A parameter without an asset class shows a dash instead of failing on the enum lookup.
        if (assetClass == null) {
            return "–";
        }
        // Uses the shared asset class labels.
        return i18n(assetClass.name().toLowerCase()).prefix("assetclass.").get();
    }

    private String formatDuration(BigDecimal duration) {
        // A null value is shown as zero, so an empty field and a real zero display the same.
        return FormatUtil.formatDecimal(duration != null ? duration : BigDecimal.ZERO, getLocale());
    }

    private String formatPercentage(BigDecimal percentage) {
        // As with formatDuration, null is formatted as zero, here through the percentage formatter
        // with the current locale.
        return FormatUtil.formatPercentage(percentage != null ? percentage : BigDecimal.ZERO, getLocale());
    }
}
