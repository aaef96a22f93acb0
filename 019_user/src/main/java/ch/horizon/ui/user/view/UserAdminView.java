/*
 * Admin-only, prototype-scoped Spring component at route "users" under AdminLayout that lists
 * users in a grid, edits them with UserAdminForm and offers a card layout on mobile. The
 * constructor passes the entity and search types, the service and the "useradmin" key to
 * FlowWorkbenchEntityView and then calls initialize. configureView builds the grid and the form,
 * hands them to initializeView and then sets the column widths by key. Both search factories
 * request that tenants be fetched, because the grid and the mobile card display each user's
 * tenant.
 */
package ch.horizon.ui.user.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.tenant.domain.TenantSearch;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.user.form.UserAdminForm;
import ch.horizon.user.domain.UserSearch;
import ch.horizon.user.model.User;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "users", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(icon = VaadinIcon.USER, titleKey = "admin.layout.menu.users", order = 90, featureKey = "USER")
public class UserAdminView extends FlowWorkbenchEntityView<User, User, UserSearch, UserService> {

    /**
     * Used only to build the tenant data provider for the form.
     */
    private final TenantService tenantService;

    public UserAdminView(UserService userService, TenantService tenantService, NavigationService navigationService) {
        super(User.class, UserSearch.class, userService, navigationService, "useradmin");
        // Assigned before initialize() runs, so createForm can use it if the base class calls it
        // from there.
        this.tenantService = tenantService;
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<User> grid = createGrid();
        grid.addClassName("useradmin-workbench-main-grid");
        UserAdminForm form = createForm();
        initializeView(grid, form);
        // Runs after the grid has its columns, because configureGridWidths looks each one up by
        // key.
        configureGridWidths(grid);
    }

    @Override
    protected UserSearch getSearchGrid() {
        UserSearch userSearch = super.getSearchGrid();
        // Adds tenant fetching to the base search, since the tenant column and the mobile card
        // read the user's tenant.
        userSearch.setFetchTenant(true);
        return userSearch;
    }

    @Override
    protected UserSearch getSearchById(Long id) {
        // Single-user loads also request the tenant, which keeps them in line with the list query.
        UserSearch userSearch = super.getSearchById(id);
        userSearch.setFetchTenant(true);
        return userSearch;
    }

    @Override
    public String getI18nPrefix() {
        return "user.admin.view.";
    }

    private Grid<User> createGrid() {
        Grid<User> grid = new Grid<>(User.class);
        // Removes the columns generated from User's properties, so only the keyed columns below
        // remain.
        grid.removeAllColumns();
        grid.addColumn(User::getEmail).setKey("email").setSortable(true);
        grid.addColumn(User::getName).setKey("name").setSortable(true);
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<User, NativeLabel> & Serializable) user -> {
            // The stored language tag is shown in the current UI's language; for example, "de"
            // shows as "German" in an English UI. Null gives an empty label.
            if (user.getLanguage() == null) {
                return new NativeLabel("");
            }
            Locale locale = Locale.forLanguageTag(user.getLanguage());
            String text = locale.getDisplayLanguage(UI.getCurrent().getLocale());
            return new NativeLabel(text);
        })).setKey("language").setSortable(true);
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<User, NativeLabel> & Serializable) user -> {
            if (user.getCountry() != null) {
                // The country code becomes a display name in the UI locale; for example, "CH"
                // shows as "Switzerland" in English.
                Locale locale = Locale.of("", user.getCountry());
                String text = locale.getDisplayCountry(UI.getCurrent().getLocale());
                return new NativeLabel(text);
            }
            return new NativeLabel("");
        })).setKey("country").setSortable(true);
        grid.addColumn(user -> user.getCurrency().name()).setKey("currency").setSortable(true);
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<User, NativeLabel> & Serializable) user -> {
            // The translation key is built from the lowercased enum name, so a constant FOO looks
            // up user.status.foo. A null status shows blank.
            String status = user.getStatus() != null ? getSafeTranslation("user.status." + user.getStatus().name().toLowerCase()) : "";
            return new NativeLabel(status);
        })).setKey("status").setSortable(true);
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<User, NativeLabel> & Serializable) user -> {
            // Roles are joined by commas in the collection's iteration order. Sorting is turned
            // off because this text is derived.
            String roles = user.getRoles().stream().map(Enum::name).collect(Collectors.joining(","));
            return new NativeLabel(roles);
        })).setKey("roles").setSortable(false);
        // Sorting uses the property path tenant.name rather than the column key. Users without a
        // tenant show blank.
        grid.addColumn((User user) -> user.getTenant() != null ? user.getTenant().getName() : "").setKey("tenant").setSortProperty("tenant.name").setSortable(true);
        return grid;
    }

    @Override
    protected java.util.Optional<MobileEntityCardDefinition<User>> getMobileCardDefinition() {
        // Field labels are suppliers, so they are translated when the card renders. The sort
        // options reuse the grid's column keys.
        return java.util.Optional.of(MobileEntityCardDefinition
                .builder((SerializableFunction<User, String> & Serializable) User::getLabel)
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n("email").get(), (SerializableFunction<User, String> & Serializable) User::getEmail)
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n("status").get(), (SerializableFunction<User, String> & Serializable) this::statusLabel)
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n("tenant").get(), (SerializableFunction<User, String> & Serializable) user -> user.getTenant() != null ? user.getTenant().getLabel() : "")
                .addFullWidthTextField((SerializableSupplier<String> & Serializable) () -> i18n("roles").get(), (SerializableFunction<User, String> & Serializable) this::rolesLabel)
                .addSortOption("email", (SerializableSupplier<String> & Serializable) () -> i18n("email").get())
                .addSortOption("name", (SerializableSupplier<String> & Serializable) () -> i18n("name").get())
                .addSortOption("status", (SerializableSupplier<String> & Serializable) () -> i18n("status").get())
                .addSortOption("tenant", (SerializableSupplier<String> & Serializable) () -> i18n("tenant").get())
                .fillAvailableHeight()
                .build());
    }

    /**
     * Same status translation as the grid column, returned as a string for the mobile card.
     */
    private String statusLabel(User user) {
        return user.getStatus() != null ? getSafeTranslation("user.status." + user.getStatus().name().toLowerCase()) : "";
    }

    private String rolesLabel(User user) {
        // Same comma-joined text as the roles column.
        return user.getRoles().stream().map(Enum::name).collect(Collectors.joining(","));
    }

    private void configureGridWidths(Grid<User> grid) {
        // Email, name and tenant have a non-zero flex grow and share any spare width; the other
        // columns keep their fixed widths.
        grid.getColumnByKey("email").setAutoWidth(false).setWidth("18rem").setFlexGrow(1);
        grid.getColumnByKey("name").setAutoWidth(false).setWidth("14rem").setFlexGrow(1);
        grid.getColumnByKey("language").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("country").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("currency").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("status").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("roles").setAutoWidth(false).setWidth("14rem").setFlexGrow(0);
        grid.getColumnByKey("tenant").setAutoWidth(false).setWidth("16rem").setFlexGrow(1);
    }

    private UserAdminForm createForm() {
        // Tenants offered in the form are sorted by name without regard to case, so "alpha" comes
        // before "Beta".
        DataProvider<Tenant, String> tenantDataProvider = createDataProvider(
                tenantService,
                TenantSearch::new,
                Sort.by(Sort.Order.asc("name").ignoreCase())
        );
        // The form receives the view's service as a UserService along with the tenant provider.
        return new UserAdminForm((UserService) getService(), tenantDataProvider);
    }

}
