/*
 * Drives the tenant admin screen and profile screen in a browserless UI against the full
 * application context. Accounts are created and signed in through the shared Accounts support.
 * Each test changes the name field and clicks the form's save button. It then reads the tenant
 * back from the repository to prove the change was stored.
 */
package ch.horizon.tenant.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.horizon.shell.test.ShellTestSupport.Accounts;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.tenant.ui.TenantUiTestApplication;
import ch.horizon.user.model.Role;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;

/**
 * The tenant screens open for their roles, show what exists and save through their forms. New
 * tenants come from registration (the identifier is never typed in), so the admin screen saves an
 * edited one. Field labels show their translation keys here, so a field is found by its key.
 */
@SpringBootTest(classes = TenantUiTestApplication.class)
@AutoConfigureMockMvc
@ViewPackages(packages = {"ch.horizon.tenant.ui", "ch.horizon.shell"})
class TenantScreensTest extends SpringBrowserlessTest {

    @Autowired Accounts accounts;
    @Autowired TenantRepository tenants;

    @Test
    void administratorListsTenantsAndSavesOne() {
        // The first account's tenant is kept so that its id can open the admin form. The second
        // account, which has ADMIN, is the one signed in last.
        Tenant acme = accounts.signInVerified(accounts.create("acme@example.com", "acme", true, Role.USER)).getTenant();
        accounts.signInVerified(accounts.create("system@example.com", "system", true, Role.ADMIN, Role.USER));

        TenantAdminView view = navigate(TenantAdminView.class);
        // The grid shows every stored tenant, so its row count must equal the repository count.
        assertEquals(tenants.count(), test(view.getGrid()).size());
        // Navigating with the tenant id opens that tenant in the admin form.
        navigate(TenantAdminView.class, acme.getId());
        test(name()).setValue("Acme AG");
        test($(Button.class).withClassName("entity-form-action-save").single()).click();

        assertEquals("Acme AG", tenants.findByIdentifier("acme").orElseThrow().getName());
    }

    @Test
    void userSavesTheProfileOfTheOwnTenant() {
        accounts.signInVerified(accounts.create("beta@example.com", "beta", true, Role.USER));

        navigate(TenantProfileView.class);
        // The profile form opens on the signed-in user's own tenant, whose name and identifier are
        // both beta at this point.
        assertEquals("beta", name().getValue());
        test(name()).setValue("Beta GmbH");
        test($(Button.class).withClassName("entity-form-action-save").single()).click();

        assertEquals("Beta GmbH", tenants.findByIdentifier("beta").orElseThrow().getName());
    }

    private TextField name() {
        // Only the name field has a label containing .name}, so single() finds exactly that field.
        return $(TextField.class).withLabelContaining(".name}").single();
    }
}
