/*
 * Serves the admin tenant list at route tenants. It shows a grid with identifier, name, type
 * badge, legal name, tax ID, status and seed-managed columns, a mobile card layout for the same
 * records, and a TenantAdminForm for editing. Column keys assigned in createGrid are reused by
 * configureGridWidths and as mobile sort-option keys, so they must stay in step. Enum values are
 * labelled through the view's i18n using the tenant.type. and tenant.status. prefixes.
 */
package ch.horizon.tenant.ui.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.tenant.domain.TenantSearch;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.TenantStatus;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.tenant.ui.form.TenantAdminForm;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Admin-side tenant workbench; scoped to {@code TenantAdminForm}, uses WORKBENCH_NAME "tenant"
 * for i18n namespacing, and renders records in a Flow grid plus mobile card layout.
 *
 * @see TenantProfileView
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Route(value = "tenants", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(icon = VaadinIcon.BUILDING_O, titleKey = "admin.layout.menu.tenants", order = 100, featureKey = "TENANT")
public class TenantAdminView extends FlowWorkbenchEntityView<Tenant, Tenant, TenantSearch, TenantService> {

    /**
     * Initializes services, form, and grid; calls the base initializer.
     *
     * @param service           the tenant domain service for data access
     * @param navigationService the navigation service providing menu metadata
     */
    public TenantAdminView(TenantService service, NavigationService navigationService) {
        super(Tenant.class, TenantSearch.class, service, navigationService, "tenant");
        this.initialize();
    }

    /** {@inheritDoc} */
    @Override
    protected void configureView() {
        Grid<Tenant> grid = this.createGrid();
        grid.addClassName("tenant-workbench-main-grid");
        TenantAdminForm form = this.createForm();
        this.initializeView(grid, form);

        // Runs after createGrid has assigned every column key. getColumnByKey returns null for an
        // unknown key, so renaming a key in createGrid without updating configureGridWidths would
        // fail there with a NullPointerException.
        this.configureGridWidths(grid);
    }

    private Grid<Tenant> createGrid() {
        Grid<Tenant> grid = new Grid<>(Tenant.class);
        // Grid(Class) auto-creates a column per bean property, and clearing them leaves only the
        // columns added explicitly below, in this order.
        grid.removeAllColumns();
        grid.addColumn((ValueProvider<Tenant, String> & Serializable) (Tenant::getIdentifier)).setKey("identifier")
                .setSortable(true);
        grid.addColumn((ValueProvider<Tenant, String> & Serializable) (Tenant::getName)).setKey("name")
                .setSortable(true);
        // Renders the type as a badge whose label key is tenant.type. plus the lowercased constant
        // name; for example, BUSINESS gives tenant.type.business.
        grid.addColumn(
                        BadgeUtil.createEnumBadge(Tenant::getType, t -> this.i18n(t.name().toLowerCase()).prefix("tenant.type.").get(),
                                type -> {
                                    // Picks the badge style: BUSINESS maps to SUCCESS, SYSTEM to
                                    // CONTRAST, and any other type falls through to DEFAULT.
                                    if (type == TenantType.BUSINESS) {
                                        return BadgeUtil.BadgeStyle.SUCCESS;
                                    }
                                    if (type == TenantType.SYSTEM) {
                                        return BadgeUtil.BadgeStyle.CONTRAST;
                                    }
                                    return BadgeUtil.BadgeStyle.DEFAULT;
                                }))
                .setKey("type").setHeader(this.i18n("type").get()).setSortable(true);
        grid.addColumn((ValueProvider<Tenant, String> & Serializable) (Tenant::getLegalName)).setKey("legal_name")
                .setHeader(this.i18n("legal_name").get()).setSortable(true);
        grid.addColumn((ValueProvider<Tenant, String> & Serializable) (Tenant::getTaxId)).setKey("tax_id")
                .setHeader(this.i18n("tax_id").get()).setSortable(true);
        // Status goes through formatStatus, so a tenant without a status shows an empty cell.
        grid.addColumn((ValueProvider<Tenant, String> & Serializable) this::formatStatus).setKey("status")
                .setSortable(true);
        grid.addComponentColumn((ValueProvider<Tenant, com.vaadin.flow.component.Component> & Serializable) ((Tenant tenant) -> {
            // Tenants that are not seed-managed get an empty Span, so the cell still receives a
            // component; only seed-managed rows show the contrast badge.
            if (!tenant.isSeedManaged()) {
                return new Span();
            }
            return BadgeUtil.createBadge(this.i18n("seedManaged.badge").get(), BadgeUtil.BadgeStyle.CONTRAST);
        })).setKey("seedManaged").setHeader(this.i18n("seedManaged").get()).setSortable(true);
        return grid;
    }

    /** {@inheritDoc} Overrides the base to supply a tenant-specific mobile card layout. */
    @Override
    protected Optional<MobileEntityCardDefinition<Tenant>> getMobileCardDefinition() {
        // Card titles come from Tenant::getLabel. Field labels are suppliers, so their i18n
        // lookups run only when invoked. The sort option keys name, identifier, type and status
        // match the grid column keys; legal name, tax ID and seed-managed get no mobile sort
        // option.
        return Optional.of(MobileEntityCardDefinition.builder((SerializableFunction<Tenant, String> & Serializable) Tenant::getLabel)
                .addTextField((SerializableSupplier<String> & Serializable) () -> this.i18n("identifier").get(),
                        (SerializableFunction<Tenant, String> & Serializable) Tenant::getIdentifier)
                .addTextField((SerializableSupplier<String> & Serializable) () -> this.i18n("type").get(), t -> {
                    // A null type yields an empty string; otherwise the label uses the same
                    // tenant.type. key as the grid badge.
                    TenantType type = t.getType();
                    return type != null ? this.i18n(type.name()
                            .toLowerCase()).prefix("tenant.type.").get() : "";
                })
                .addTextField((SerializableSupplier<String> & Serializable) () -> this.i18n("status").get(),
                        (SerializableFunction<Tenant, String> & Serializable) this::formatStatus)
                .addFullWidthTextField((SerializableSupplier<String> & Serializable) () -> this.i18n("legal_name").get(),
                        (SerializableFunction<Tenant, String> & Serializable) Tenant::getLegalName)
                .addSortOption("name", (SerializableSupplier<String> & Serializable) () -> this.i18n("name").get())
                .addSortOption("identifier", (SerializableSupplier<String> & Serializable) () -> this.i18n("identifier").get())
                .addSortOption("type", (SerializableSupplier<String> & Serializable) () -> this.i18n("type").get())
                .addSortOption("status", (SerializableSupplier<String> & Serializable) () -> this.i18n("status").get()).fillAvailableHeight().build());
    }

    /** Formats the lifecycle status of a tenant into its localised label. */
    String formatStatus(Tenant tenant) {
        TenantStatus status = tenant.getStatus();
        // A null status yields an empty string. Otherwise the key is tenant.status. plus the
        // constant name lowercased with Locale.ROOT, so the key does not vary with the default
        // locale.
        return status == null ? "" : this.i18n(status.name().toLowerCase(Locale.ROOT)).prefix("tenant.status.").get();
    }

    private void configureGridWidths(Grid<Tenant> grid) {
        // Every column has autosizing off and a fixed base width, and the base widths total 87rem
        // (14+16+10+18+12+10+7). Only name and legal_name have flex grow 1, so any extra grid
        // width is split between those two while the rest keep their rem widths.
        grid.getColumnByKey("identifier").setAutoWidth(false).setWidth("14rem").setFlexGrow(0);
        grid.getColumnByKey("name").setAutoWidth(false).setWidth("16rem").setFlexGrow(1);
        grid.getColumnByKey("type").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("legal_name").setAutoWidth(false).setWidth("18rem").setFlexGrow(1);
        grid.getColumnByKey("tax_id").setAutoWidth(false).setWidth("12rem").setFlexGrow(0);
        grid.getColumnByKey("status").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("seedManaged").setAutoWidth(false).setWidth("7rem").setFlexGrow(0);
    }

    private TenantAdminForm createForm() {
        // Returns a new form on each call, and since the view is prototype-scoped, each view
        // instance gets its own form.
        return new TenantAdminForm();
    }
}
