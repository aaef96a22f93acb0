/*
 * Builds an admin screen, open only to the ADMIN role, that lists tax brackets in a grid or as
 * mobile cards and edits them in a form whose tariff choices come from a data provider over the
 * tariff service. The grid search and the by-id search both request each bracket's tariff, which
 * the first column and the card print by label. The card formats the threshold as currency and the
 * effective rate as a percentage in the view's locale, while the grid shows both values without
 * that formatting. Prototype scope gives each request for the bean a fresh view.
 */
package ch.horizon.ui.finance.view.tax;

import ch.horizon.finance.domain.tax.TaxBracketSearch;
import ch.horizon.finance.domain.tax.TaxTariffSearch;
import ch.horizon.finance.model.tax.TaxBracket;
import ch.horizon.finance.model.tax.TaxTariff;
import ch.horizon.finance.service.tax.TaxBracketService;
import ch.horizon.finance.service.tax.TaxTariffService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.tax.TaxBracketForm;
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
@Route(value = "tax-brackets", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
        icon = VaadinIcon.TABLE,
        titleKey = "taxbracket.view.headertext",
        order = 123,
        featureKey = "FINANCE_REGULATORY",
        parentTitleKey = "admin.layout.menu.finance")
public class TaxBracketAdminView
        extends FlowWorkbenchEntityView<TaxBracket, TaxBracket, TaxBracketSearch, TaxBracketService> {

    private final TaxTariffService tariffService;

    public TaxBracketAdminView(
            TaxBracketService service,
            NavigationService navigationService,
            TaxTariffService tariffService) {
        super(TaxBracket.class,
                TaxBracketSearch.class,
                service,
                navigationService,
                "taxbracket");
        // Set before initialize() so setup run from there can use it; configureView needs it for
        // createTariffDataProvider.
        this.tariffService = tariffService;
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<TaxBracket> grid = createGrid();
        grid.addClassName("taxbracket-workbench-main-grid");

        initializeView(grid, new TaxBracketForm(createTariffDataProvider()));
        configureGridWidths(grid);
    }

    @Override
    protected TaxBracketSearch getSearchGrid() {
        TaxBracketSearch search = super.getSearchGrid();
        // Fetching the tariff with each row lets the tariff column and card print its label; a
        // bracket with no tariff prints an empty string.
        search.setFetchTariff(true);
        return search;
    }

    @Override
    protected TaxBracketSearch getSearchById(Long id) {
        TaxBracketSearch search = super.getSearchById(id);
        // The by-id lookup sets the same flag, so a single loaded bracket carries its tariff like
        // the grid rows.
        search.setFetchTariff(true);
        return search;
    }

    private Grid<TaxBracket> createGrid() {
        Grid<TaxBracket> grid = new Grid<>(TaxBracket.class);
        grid.removeAllColumns();

        // Displays the tariff label but sorts by tariff type, then jurisdiction code; two tariffs
        // of the same type order by their codes, and the name plays no part.
        grid.addColumn((ValueProvider<TaxBracket, String>) value ->
                        value.getTariff() != null ? value.getTariff().getLabel() : "")
                .setKey("tariff")
                .setSortProperty("tariff.tariffType", "tariff.jurisdictionCode")
                .setSortable(true);

        grid.addColumn((ValueProvider<TaxBracket, Integer>) TaxBracket::getSortOrder)
                .setKey("sortOrder")
                .setSortable(true);

        grid.addColumn(TaxBracket::getThresholdAmount)
                .setKey("thresholdAmount")
                .setSortable(true);

        grid.addColumn(TaxBracket::getEffectiveRatePercent)
                .setKey("effectiveRatePercent")
                .setSortable(true);

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<TaxBracket>> getMobileCardDefinition() {
        // Objects.toString shows a missing sort order as an empty field. Card sort options cover
        // tariff, sort order and threshold; the effective rate is a grid column but has no card
        // sort option.
        return Optional.of(MobileEntityCardDefinition.builder(TaxBracket::getLabel)
                .addTextField(() -> i18n("tariff").get(), value ->
                        value.getTariff() != null ? value.getTariff().getLabel() : "")
                .addTextField(() -> i18n("sortOrder").get(), value ->
                        Objects.toString(value.getSortOrder(), ""))
                .addTextField(() -> i18n("thresholdAmount").get(), value ->
                        FormatUtil.formatCurrency(value.getThresholdAmount()))
                .addTextField(() -> i18n("effectiveRatePercent").get(), value ->
                        FormatUtil.formatPercentage(value.getEffectiveRatePercent(), getLocale()))
                .addSortOption("tariff", () -> i18n("tariff").get())
                .addSortOption("sortOrder", () -> i18n("sortOrder").get())
                .addSortOption("thresholdAmount", () -> i18n("thresholdAmount").get())
                .fillAvailableHeight()
                .build());
    }

    private void configureGridWidths(Grid<TaxBracket> grid) {
        // Only the tariff column grows; the other three keep fixed widths. Base widths total
        // 51rem, so in a 60rem grid the tariff column takes the extra 9rem and becomes 27rem.
        grid.getColumnByKey("tariff").setAutoWidth(false).setWidth("18rem").setFlexGrow(1);
        grid.getColumnByKey("sortOrder").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("thresholdAmount").setAutoWidth(false).setWidth("12rem").setFlexGrow(0);
        grid.getColumnByKey("effectiveRatePercent").setAutoWidth(false).setWidth("12rem").setFlexGrow(0);
    }

    private DataProvider<TaxTariff, String> createTariffDataProvider() {
        // Tariffs offered to the form order by jurisdiction code ignoring case, then tariff type,
        // then name ignoring case, while the grid's tariff column starts with tariff type.
        return createDataProvider(tariffService,
                TaxTariffSearch::new,
                Sort.by(
                        Sort.Order.asc("jurisdictionCode").ignoreCase(),
                        Sort.Order.asc("tariffType"),
                        Sort.Order.asc("name").ignoreCase()));
    }
}
