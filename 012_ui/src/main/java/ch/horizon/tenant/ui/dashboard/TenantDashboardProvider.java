package ch.horizon.tenant.ui.dashboard;

import ch.horizon.tenant.service.TenantService;
import ch.horizon.tenant.ui.view.TenantAdminView;
import ch.horizon.ui.base.dashboard.AbstractEntityStatProvider;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.auth.AccessAnnotationChecker;

import org.springframework.stereotype.Service;

/**
 * Dashboard provider for the tenant management statistics.
 * Displays the number of tenants.
 *
 * @see ch.horizon.ui.base.dashboard.AbstractEntityStatProvider for the base implementation
 */
@Service
public class TenantDashboardProvider extends AbstractEntityStatProvider {
	private final TenantService tenantService;
	private final AccessAnnotationChecker accessChecker;

	/**
	 * Constructs a new TenantDashboardProvider with the required dependencies.
	 *
	 * <p>Initializes the provider with the TENANT feature key for access control.</p>
	 *
	 * @param tenantService the service for tenant data access
	 * @param accessChecker the Vaadin access checker for validating user permissions based on @RolesAllowed
	 */
	public TenantDashboardProvider(final TenantService tenantService, final AccessAnnotationChecker accessChecker) {
		this.tenantService = tenantService;
		this.accessChecker = accessChecker;
		// Same feature key as the featureKey in TenantAdminView's @MenuEntry, so this statistic
		// and the admin menu entry belong to one feature. Change both together.
		this.setFeatureKey("TENANT");
	}

	/**
	 * Creates and returns the UI component displaying the tenant statistic.
	 *
	 * <p>The statistic shows:</p>
	 * <ul>
	 *   <li>Title: translation of "dashboard.view.stats.tenants"</li>
	 *   <li>Value: taken from the tenant service</li>
	 *   <li>Icon: VaadinIcon.BUILDING representing an organization</li>
	 * </ul>
	 *
	 * @return a configured component ready for display on the dashboard
	 */
	@Override
	public Component getStatComponent() {
		// Needs a thread bound to a Vaadin UI. UI.getCurrent() is null elsewhere, and this call
		// would then throw.
		return this.createStatComponent(this.tenantService,
				UI.getCurrent().getTranslation("dashboard.view.stats.tenants"), VaadinIcon.BUILDING);
	}

	@Override
	public boolean hasAccess() {
		// Reuses the @RolesAllowed rule on TenantAdminView instead of a separate role check.
		// Whoever may open that view sees this statistic.
		return this.accessChecker.hasAccess(TenantAdminView.class);
	}

	@Override
	public Class<? extends Component> getRequiredMenuViewClass() {
		return TenantAdminView.class;
	}

	/**
	 * Returns the display order of this statistic on the dashboard.
	 *
	 * @return the order value for sorting statistics on the dashboard
	 */
	@Override
	public int getOrder() {
		return 60;
	}
}
