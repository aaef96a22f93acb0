/*
 * Shell dashboard view; the constructor passes the navigation, stat-provider, identity,
 * feature-flag and menu-visibility collaborators unchanged to AbstractDashboardView, which holds
 * all the behaviour.
 */
package ch.horizon.shell.view;

import ch.horizon.ui.base.dashboard.AbstractDashboardView;
import ch.horizon.ui.base.dashboard.DashboardStatProvider;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.ui.navigation.MenuVisibilityService;
import ch.horizon.ui.navigation.NavigationService;

import jakarta.annotation.security.PermitAll;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Scope;

@Scope("prototype")
@PermitAll
public class DashboardView extends AbstractDashboardView {

    /**
     * The ObjectProvider lets the base class fetch any number of stat providers, including none,
     * when it needs them.
     */
    public DashboardView(NavigationService navigationService,
                         ObjectProvider<DashboardStatProvider> statProviders,
                         AppIdentity appIdentity,
                         FeatureFlagService featureFlagService,
                         MenuVisibilityService menuVisibilityService) {
        super(navigationService, statProviders, appIdentity, featureFlagService, menuVisibilityService);
    }

}
