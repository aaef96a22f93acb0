/*
 * Builds an admin screen, open only to the ADMIN role, that lists tax tariffs in a grid or as
 * mobile cards and edits them in a form whose parameter-set choices come from a data provider over
 * the parameter-set service. The grid search and the by-id search both request each tariff's
 * parameter set, which the first column and the card print by label. In both the grid and the card
 * the tariff type is shown through a translation key built from the enum constant rather than its
 * raw name. Prototype scope gives each request for the bean a fresh view.
 */
package ch.horizon.ui.finance.view.tax;

import ch.horizon.finance.domain.tax.RegulatoryParameterSetSearch;
import ch.horizon.finance.domain.tax.TaxTariffSearch;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.TaxTariff;
import ch.horizon.finance.service.tax.RegulatoryParameterSetService;
import ch.horizon.finance.service.tax.TaxTariffService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.tax.TaxTariffForm;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
@Route(value = "tax-tariffs", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
        icon = VaadinIcon.TRENDING_UP,
        titleKey = "taxtariff.view.headertext",
        order = 122,
        featureKey = "FINANCE_REGULATORY",
        parentTitleKey = "admin.layout.menu.finance")
public class TaxTariffAdminView
        extends FlowWorkbenchEntityView<TaxTariff, TaxTariff, TaxTariffSearch, TaxTariffService> {

    private final RegulatoryParameterSetService parameterSetService;

    public TaxTariffAdminView(
            TaxTariffService service,
            NavigationService navigationService,
            RegulatoryParameterSetService parameterSetService) {
        super(TaxTariff.class,
                TaxTariffSearch.class,
                service,
                navigationService,
                "taxtariff");
        // Set before initialize() so setup run from there can use it; configureView reads it
        // through createParameterSetDataProvider.
        this.parameterSetService = parameterSetService;
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<TaxTariff> grid = createGrid();
        grid.addClassName("taxtariff-workbench-main-grid");

        initializeView(grid, new TaxTariffForm(createParameterSetDataProvider()));
        configureGridWidths(grid);
    }

    @Override
    protected TaxTariffSearch getSearchGrid() {
        TaxTariffSearch search = super.getSearchGrid();
        // Fetching the set with each row feeds the parameter-set column and card; a tariff with no
        // set prints an empty string.
        search.setFetchParameterSet(true);
        return search;
    }

    @Override
    protected TaxTariffSearch getSearchById(Long id) {
        TaxTariffSearch search = super.getSearchById(id);
        search.setFetchParameterSet(true);
        return search;
    }

    private Grid<TaxTariff> createGrid() {
        Grid<TaxTariff> grid = new Grid<>(TaxTariff.class);
        grid.removeAllColumns();

        // Shows the set's label but sorts by jurisdiction code, then year, then name, the same
        // order the form's provider uses apart from its case handling.
        grid.addColumn((ValueProvider<TaxTariff, String>) value ->
                        value.getParameterSet() != null ? value.getParameterSet().getLabel() : "")
                .setKey("parameterSet")
                .setSortProperty("parameterSet.jurisdictionCode", "parameterSet.year", "parameterSet.name")
                .setSortable(true);

        // The enum constant's name is lowercased and prefixed, so a constant FOO_BAR is looked up
        // under taxtariff.type.foo_bar; a null type shows an empty cell. The card repeats the same
        // lookup, so one translation key per constant serves both.
        grid.addColumn((ValueProvider<TaxTariff, String>) value ->
                        value.getTariffType() != null
                                ? i18n(value.getTariffType().name().toLowerCase())
                                        .prefix("taxtariff.type.")
                                        .get()
                                : "")
                .setKey("tariffType")
                .setSortable(true);

        grid.addColumn((ValueProvider<TaxTariff, String>) TaxTariff::getJurisdictionCode)
                .setKey("jurisdictionCode")
                .setSortable(true);

        grid.addColumn(TaxTariff::getName)
                .setKey("name")
                .setSortable(true);

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<TaxTariff>> getMobileCardDefinition() {
        // The card title is the tariff's label; the sort options include name, for which the card
        // shows no field, and the jurisdiction code is printed as stored.
        return Optional.of(MobileEntityCardDefinition.builder(TaxTariff::getLabel)
                .addTextField(() -> i18n("parameterSet").get(), value ->
                        value.getParameterSet() != null ? value.getParameterSet().getLabel() : "")
                .addTextField(() -> i18n("tariffType").get(), value ->
                        value.getTariffType() != null
                                ? i18n(value.getTariffType().name().toLowerCase())
                                        .prefix("taxtariff.type.")
                                        .get()
                                : "")
                .addTextField(() -> i18n("jurisdictionCode").get(), TaxTariff::getJurisdictionCode)
                .addSortOption("name", () -> i18n("name").get())
                .addSortOption("parameterSet", () -> i18n("parameterSet").get())
                .addSortOption("tariffType", () -> i18n("tariffType").get())
                .addSortOption("jurisdictionCode", () -> i18n("jurisdictionCode").get())
                .fillAvailableHeight()
                .build());
    }

    private void configureGridWidths(Grid<TaxTariff> grid) {
        // parameterSet and name grow equally while type and jurisdiction stay fixed; base widths
        // total 56rem, so in a 66rem grid each growing column gains 5rem, reaching 23rem and
        // 21rem.
        grid.getColumnByKey("parameterSet").setAutoWidth(false).setWidth("18rem").setFlexGrow(1);
        grid.getColumnByKey("tariffType").setAutoWidth(false).setWidth("12rem").setFlexGrow(0);
        grid.getColumnByKey("jurisdictionCode").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("name").setAutoWidth(false).setWidth("16rem").setFlexGrow(1);
    }

    private DataProvider<RegulatoryParameterSet, String> createParameterSetDataProvider() {
        // Jurisdiction code and name compare ignoring case and year in natural order, so sets
        // coded "zh" and "ZH" tie and the year decides.
        return createDataProvider(parameterSetService,
                RegulatoryParameterSetSearch::new,
                Sort.by(
                        Sort.Order.asc("jurisdictionCode").ignoreCase(),
                        Sort.Order.asc("year"),
                        Sort.Order.asc("name").ignoreCase()));
    }
}
