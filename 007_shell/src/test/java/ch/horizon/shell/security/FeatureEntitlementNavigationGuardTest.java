/*
 * Checks that a route marked @FeatureAccess opens only once the signed-in user's tenant holds an
 * entitlement. Feature and TenantEntitlement rows are saved directly through the repositories
 * between two navigations.
 */
package ch.horizon.shell.security;

import static ch.horizon.shell.test.ShellTestSupport.Accounts.signIn;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.shell.ShellTestApplication;
import ch.horizon.shell.error.AccessDeniedView;
import ch.horizon.shell.test.ShellTestSupport;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.FeatureType;
import ch.horizon.subscription.model.TenantEntitlement;
import ch.horizon.subscription.repository.FeatureRepository;
import ch.horizon.subscription.repository.TenantEntitlementRepository;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;

@SpringBootTest(classes = ShellTestApplication.class)
@AutoConfigureMockMvc
@ViewPackages(packages = "ch.horizon.shell")
class FeatureEntitlementNavigationGuardTest extends SpringBrowserlessTest {

    @Autowired
    private ShellTestSupport.Accounts accounts;
    @Autowired
    private FeatureRepository features;
    @Autowired
    private TenantEntitlementRepository entitlements;

    @Test
    void aFeatureRouteOpensOnlyWhenTheTenantIsEntitled() {
        Feature feature = new Feature();
        feature.setAppId(AppIdentifier.FINFLOW);
        feature.setFeatureKey("REPORTS");
        feature.setName("Reports");
        feature.setType(FeatureType.BOOLEAN);
        // The feature belongs to FINFLOW, the app that ShellTestSupport's AppIdentity reports, so
        // the feature flag lookup searches this app.
        features.save(feature);
        // The user has no second factor, so no two-factor view comes between the user and the
        // route.
        User user = accounts.create("reader@example.com", "reader", false, Role.USER);
        signIn(user);

        UI.getCurrent().navigate(ReportsArea.class);
        // The feature exists but the tenant has no grant yet, so the guard shows AccessDeniedView.
        assertInstanceOf(AccessDeniedView.class, getCurrentView());

        TenantEntitlement entitlement = new TenantEntitlement();
        entitlement.setTenant(user.getTenant());
        entitlement.setFeature(feature);
        // A BOOLEAN feature is granted with the value true, and the same navigation must now reach
        // the route.
        entitlement.setValue("true");
        entitlements.save(entitlement);
        UI.getCurrent().navigate(ReportsArea.class);
        assertInstanceOf(ReportsArea.class, getCurrentView());
    }

    /**
     * Test route allowed to any signed-in user, so only the feature check can deny it.
     */
    @Route("reports")
    @PermitAll
    @FeatureAccess("reports")
    static class ReportsArea extends Div {
    }
}
