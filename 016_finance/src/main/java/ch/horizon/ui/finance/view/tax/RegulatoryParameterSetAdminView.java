/*
 * Admin screen for regulatory parameter sets, restricted to the ADMIN role and listed in the
 * finance admin menu. The base entity view takes the service, the search type and the
 * "regulatoryparameterset" translation prefix. configureView builds the desktop grid, hands it to
 * the base view with the edit form, and then fixes the column widths by key. A card definition
 * gives the same data for mobile, with its own sort options.
 */
package ch.horizon.ui.finance.view.tax;

import ch.horizon.finance.domain.tax.RegulatoryParameterSetSearch;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.service.tax.RegulatoryParameterSetService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.tax.RegulatoryParameterSetForm;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Objects;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "regulatory-parameter-sets", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
    icon = VaadinIcon.CLIPBOARD_CHECK,
    titleKey = "regulatoryparameterset.view.headertext",
    order = 120,
    featureKey = "FINANCE_REGULATORY",
    parentTitleKey = "admin.layout.menu.finance"
)
public class RegulatoryParameterSetAdminView
    extends FlowWorkbenchEntityView<
        RegulatoryParameterSet,
        RegulatoryParameterSet,
        RegulatoryParameterSetSearch,
        RegulatoryParameterSetService
    > {

    public RegulatoryParameterSetAdminView(RegulatoryParameterSetService service, NavigationService navigationService) {
        super(
            RegulatoryParameterSet.class,
            RegulatoryParameterSetSearch.class,
            service,
            navigationService,
            "regulatoryparameterset"
        );
        // Runs the base view's initialization once the superclass fields have been set by the
        // constructor.
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<RegulatoryParameterSet> grid = createGrid();
        grid.addClassName("regulatoryparameterset-workbench-main-grid");
        initializeView(grid, new RegulatoryParameterSetForm());
        // Runs after initializeView. It looks up columns by key, so the keys set in createGrid
        // must match the ones used here.
        configureGridWidths(grid);
    }

    private Grid<RegulatoryParameterSet> createGrid() {
        Grid<RegulatoryParameterSet> grid = new Grid<>(RegulatoryParameterSet.class);
        // A grid built from a bean class adds columns for the bean properties automatically.
        // Clearing them leaves only the six columns defined below.
        grid.removeAllColumns();
        grid.addColumn(RegulatoryParameterSet::getJurisdictionCode)
            .setKey("jurisdictionCode")
            .setSortable(true);
        grid.addColumn(RegulatoryParameterSet::getYear)
            .setKey("year")
            .setSortable(true);
        grid.addColumn(RegulatoryParameterSet::getName)
            .setKey("name")
            .setSortable(true);
        // The status label comes from "regulatoryparameterset.status." plus the lowercase constant
        // name, so ACTIVE uses "active". The switch has no default, so every status constant needs
        // a case here.
        grid.addColumn(BadgeUtil.createEnumBadge(
            RegulatoryParameterSet::getStatus,
            status -> i18n(status.name().toLowerCase()).prefix("regulatoryparameterset.status.").get(),
            status -> switch (status) {
                case DRAFT -> BadgeUtil.BadgeStyle.DEFAULT;
                case ACTIVE -> BadgeUtil.BadgeStyle.SUCCESS;
                case ARCHIVED -> BadgeUtil.BadgeStyle.CONTRAST;
            }
        )).setKey("status").setSortable(true);
        grid.addColumn(RegulatoryParameterSet::getValidFrom)
            .setKey("validFrom").setSortable(true);
        grid.addColumn(RegulatoryParameterSet::getValidTo)
            .setKey("validTo").setSortable(true);
        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<RegulatoryParameterSet>> getMobileCardDefinition() {
        // The card is headed by the entity label. A null year or status shows as an empty string,
        // and dates are formatted for the view's locale. Sorting is offered by name, jurisdiction,
        // year and status, but not by validity dates.
        return Optional.of(
            MobileEntityCardDefinition.<RegulatoryParameterSet>builder(RegulatoryParameterSet::getLabel)
                .addTextField(() -> i18n("jurisdictionCode").get(), RegulatoryParameterSet::getJurisdictionCode)
                .addTextField(() -> i18n("year").get(), entity -> Objects.toString(entity.getYear(), ""))
                .addTextField(() -> i18n("status").get(), entity -> entity.getStatus() != null
                    ? i18n(entity.getStatus().name().toLowerCase()).prefix("regulatoryparameterset.status.").get()
                    : "")
                .addTextField(() -> i18n("validFrom").get(), entity -> FormatUtil.formatDate(entity.getValidFrom(), getLocale()))
                .addTextField(() -> i18n("validTo").get(), entity -> FormatUtil.formatDate(entity.getValidTo(), getLocale()))
                .addSortOption("name", () -> i18n("name").get())
                .addSortOption("jurisdictionCode", () -> i18n("jurisdictionCode").get())
                .addSortOption("year", () -> i18n("year").get())
                .addSortOption("status", () -> i18n("status").get())
                .fillAvailableHeight()
                .build()
        );
    }

    /**
     * Only the name column has flex grow 1, so it takes up any spare width beyond its 18rem. The
     * other columns stay fixed, for a base width of 65rem in total.
     */
    private void configureGridWidths(Grid<RegulatoryParameterSet> grid) {
        grid.getColumnByKey("jurisdictionCode").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("year").setAutoWidth(false).setWidth("7rem").setFlexGrow(0);
        grid.getColumnByKey("name").setAutoWidth(false).setWidth("18rem").setFlexGrow(1);
        grid.getColumnByKey("status").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("validFrom").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("validTo").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
    }
}
