package ch.horizon.tenant.ui.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.view.FlowWorkbenchProfileView;
import ch.horizon.tenant.domain.TenantSearch;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.tenant.ui.form.TenantProfileForm;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.MenuType;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.user.model.User;

import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Non-admin self-service view for editing the current user's tenant profile (organization name, legal data).
 * Restricted to {@code ADMIN} and {@code USER} roles via {@link RolesAllowed}.
 * <p>i18n prefix: {@value I18N_PREFIX_VIEW}.
 *
 * @see TenantAdminView
 * @see TenantProfileForm
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Route(value = "tenant-profile", layout = AdminLayout.class)
@RolesAllowed({"ADMIN", "USER"})
@MenuEntry(icon = VaadinIcon.WORKPLACE, titleKey = "admin.layout.menu.tenant-profile", order = 30, type = MenuType.USER)
public class TenantProfileView extends FlowWorkbenchProfileView<Tenant, TenantProfileForm> {

    // This view prefix is separate from the form's "tenant.profile.form." prefix. View and form
    // texts live under different keys.
    private static final String I18N_PREFIX_VIEW = "tenant.profile.view.";

    private final TenantService tenantService;

    /**
     * Initializes dependencies and triggers view initialization.
     *
     * @param securityService   provides the authenticated user and their tenant reference
     * @param tenantService     domain service for loading and saving the current tenant
     * @param navigationService navigation service for menu and routing support
     */
    public TenantProfileView(SecurityService securityService, TenantService tenantService, NavigationService navigationService) {
        super(securityService, navigationService);
        this.tenantService = tenantService;
        this.initialize();
    }

    @Override
    protected String getHeaderIllustrationPath() {
        return "horizon-theme/tenant/images/header-area.webp";
    }

    @Override
    protected TenantProfileForm createForm() {
        return new TenantProfileForm();
    }

    @Override
    protected String getWorkbenchName() {
        // Must equal TenantProfileForm's workbench name "tenantprofile" so the view and the form
        // resolve the same keys.
        return "tenantprofile";
    }

    @Override
    protected Tenant loadEntity(SecurityService securityService) {
        User user = securityService.getUser();
        // Returns null when there is no user, the user has no tenant, or the tenant has no id yet.
        // The base view decides what to show then.
        if (user == null || user.getTenant() == null || user.getTenant().getId() == null) {
            return null;
        }
        TenantSearch search = new TenantSearch();
        // Searches by the user's own tenant id only, so this view never loads another tenant.
        search.setId(user.getTenant().getId());
        // A tenant id with no matching record also yields null.
        return this.tenantService.findOneBy(search).orElse(null);
    }

    @Override
    protected void saveEntity(Tenant entity) {
        this.tenantService.saveEntity(entity);
        // Skipped if saveEntity throws, so the user's edits stay in the form.
        this.resetEditor();
    }

    @Override
    public String getI18nPrefix() {
        return TenantProfileView.I18N_PREFIX_VIEW;
    }
}
