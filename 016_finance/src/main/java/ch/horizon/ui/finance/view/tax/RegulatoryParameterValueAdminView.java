/*
 * Builds an admin screen, open only to the ADMIN role, that lists regulatory parameter values in a
 * grid or as mobile cards and edits them in a form fed by a parameter-set data provider. Both the
 * grid search and the by-id search ask for each value's parameter set to be fetched with it, since
 * the first grid column and the card print that set's label. The grid's parameter-set column and
 * the form's provider both order sets by jurisdiction code, year and name. Prototype scope gives
 * each request for the bean a fresh view.
 */
package ch.horizon.ui.finance.view.tax;

import ch.horizon.finance.domain.tax.RegulatoryParameterSetSearch;
import ch.horizon.finance.domain.tax.RegulatoryParameterValueSearch;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.RegulatoryParameterValue;
import ch.horizon.finance.service.tax.RegulatoryParameterSetService;
import ch.horizon.finance.service.tax.RegulatoryParameterValueService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.tax.RegulatoryParameterValueForm;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Objects;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
@Route(value = "regulatory-parameter-values", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
        icon = VaadinIcon.LIST_SELECT,
        titleKey = "regulatoryparametervalue.view.headertext",
        order = 121,
        featureKey = "FINANCE_REGULATORY",
        parentTitleKey = "admin.layout.menu.finance")
public class RegulatoryParameterValueAdminView
        extends FlowWorkbenchEntityView<RegulatoryParameterValue, RegulatoryParameterValue, RegulatoryParameterValueSearch, RegulatoryParameterValueService> {

    private final RegulatoryParameterSetService parameterSetService;

    public RegulatoryParameterValueAdminView(
            RegulatoryParameterValueService service,
            NavigationService navigationService,
            RegulatoryParameterSetService parameterSetService) {
        super(RegulatoryParameterValue.class,
                RegulatoryParameterValueSearch.class,
                service,
                navigationService,
                "regulatoryparametervalue");
        // Assigned before initialize() so the field is already set for any setup run from there;
        // configureView reaches it through createParameterSetDataProvider.
        this.parameterSetService = parameterSetService;
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<RegulatoryParameterValue> grid = createGrid();
        grid.addClassName("regulatoryparametervalue-workbench-main-grid");

        initializeView(grid, new RegulatoryParameterValueForm(createParameterSetDataProvider()));
        // Runs after the grid is built; getColumnByKey returns null for an unknown key, so a key
        // renamed in createGrid but not here makes the chained setters throw.
        configureGridWidths(grid);
    }

    @Override
    protected RegulatoryParameterValueSearch getSearchGrid() {
        RegulatoryParameterValueSearch search = super.getSearchGrid();
        // The label column and card read getParameterSet(); their null check only covers a value
        // that has no set.
        search.setFetchParameterSet(true);
        return search;
    }

    @Override
    protected RegulatoryParameterValueSearch getSearchById(Long id) {
        RegulatoryParameterValueSearch search = super.getSearchById(id);
        search.setFetchParameterSet(true);
        return search;
    }

    private Grid<RegulatoryParameterValue> createGrid() {
        Grid<RegulatoryParameterValue> grid = new Grid<>(RegulatoryParameterValue.class);
        // Grid(Class) adds a column per bean property; clearing them leaves just the four keyed
        // columns below, whose keys the widths and the mobile sort options reuse.
        grid.removeAllColumns();

        // Shows the set's label but sorts by jurisdiction code, then year, then name: sets coded
        // "BE" come before "ZH" whatever their years, and two "ZH" sets order by year.
        grid.addColumn((ValueProvider<RegulatoryParameterValue, String>) value ->
                        value.getParameterSet() != null ? value.getParameterSet().getLabel() : "")
                .setKey("parameterSet")
                .setSortProperty("parameterSet.jurisdictionCode", "parameterSet.year", "parameterSet.name")
                .setSortable(true);

        grid.addColumn((ValueProvider<RegulatoryParameterValue, String>) RegulatoryParameterValue::getParameterKey)
                .setKey("parameterKey")
                .setSortable(true);

        grid.addColumn(RegulatoryParameterValue::getParameterValue)
                .setKey("parameterValue")
                .setSortable(true);

        grid.addColumn((ValueProvider<RegulatoryParameterValue, String>) RegulatoryParameterValue::getDescription)
                .setKey("description")
                .setSortable(true);

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<RegulatoryParameterValue>> getMobileCardDefinition() {
        // Objects.toString turns a null parameter value into an empty field rather than "null".
        // The sort options reuse the grid column keys; description gets none.
        return Optional.of(MobileEntityCardDefinition.builder(RegulatoryParameterValue::getLabel)
                .addTextField(() -> i18n("parameterSet").get(), value ->
                        value.getParameterSet() != null ? value.getParameterSet().getLabel() : "")
                .addTextField(() -> i18n("parameterValue").get(), value ->
                        Objects.toString(value.getParameterValue(), ""))
                .addFullWidthTextField(() -> i18n("description").get(), RegulatoryParameterValue::getDescription)
                .addSortOption("parameterKey", () -> i18n("parameterKey").get())
                .addSortOption("parameterSet", () -> i18n("parameterSet").get())
                .addSortOption("parameterValue", () -> i18n("parameterValue").get())
                .fillAvailableHeight()
                .build());
    }

    private void configureGridWidths(Grid<RegulatoryParameterValue> grid) {
        // Only parameterSet and description grow, so width beyond the 62rem of base widths is
        // split between them: in a 72rem grid each gains 5rem, giving 23rem and 25rem, while key
        // and value stay fixed.
        grid.getColumnByKey("parameterSet").setAutoWidth(false).setWidth("18rem").setFlexGrow(1);
        grid.getColumnByKey("parameterKey").setAutoWidth(false).setWidth("14rem").setFlexGrow(0);
        grid.getColumnByKey("parameterValue").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("description").setAutoWidth(false).setWidth("20rem").setFlexGrow(1);
    }

    private DataProvider<RegulatoryParameterSet, String> createParameterSetDataProvider() {
        // Jurisdiction code and name compare ignoring case and year in natural order, so sets
        // coded "be" and "BE" tie and the year decides. The String-filtered provider goes to the
        // form built in configureView.
        return createDataProvider(parameterSetService,
                RegulatoryParameterSetSearch::new,
                Sort.by(
                        Sort.Order.asc("jurisdictionCode").ignoreCase(),
                        Sort.Order.asc("year"),
                        Sort.Order.asc("name").ignoreCase()));
    }
}
