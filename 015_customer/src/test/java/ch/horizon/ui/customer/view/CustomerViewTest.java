/*
 * Checks the customer screen in a browserless UI with the full application context. An account's
 * tenant is entitled to CUSTOMER and one customer is stored for it. The screen must list that
 * customer, and a second customer is then saved through the form. Counts taken afterwards on both
 * the repository and the grid show that the save reached storage and the list.
 */
package ch.horizon.ui.customer.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.horizon.customer.model.Customer;
import ch.horizon.customer.repository.CustomerRepository;
import ch.horizon.shell.test.ShellTestSupport.Accounts;
import ch.horizon.ui.customer.CustomerUiTestApplication;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;

/**
 * A user of a tenant entitled to customers opens the screen, sees the tenant's customer and saves
 * a new one. Field labels show their translation keys here, so a field is found by its key.
 */
@SpringBootTest(classes = CustomerUiTestApplication.class)
@AutoConfigureMockMvc
@ViewPackages(packages = {"ch.horizon.ui.customer", "ch.horizon.shell"})
class CustomerViewTest extends SpringBrowserlessTest {

    @Autowired Accounts accounts;
    @Autowired CustomerRepository customers;

    @Test
    void customersAreListedAndSaved() {
        User user = accounts.create("member@example.com", "acme", false, Role.USER);
        // The tenant gets the CUSTOMER entitlement before the user signs in and opens the screen.
        accounts.entitle(user.getTenant(), "CUSTOMER");
        Accounts.signIn(user);
        Customer existing = new Customer();
        // The tenant id ties the customer to the signed-in user's tenant; the grid count of 1
        // relies on this.
        existing.setTenantId(user.getTenant().getId());
        existing.setCustomerNumber("K-1");
        existing.setFirstName("Anna");
        existing.setLastName("Meier");
        customers.save(existing);

        CustomerView view = navigate(CustomerView.class);
        assertEquals(1, test(view.getGrid()).size());
        test(view.getAddButton()).click();
        // Only the number and the last name are filled in, and that is enough for the save to go
        // through.
        test($(TextField.class).withLabelContaining(".customerNumber}").single()).setValue("K-2");
        test($(TextField.class).withLabelContaining(".lastName}").single()).setValue("Weber");
        test($(Button.class).withClassName("entity-form-action-save").single()).click();

        assertEquals(2, customers.count());
        assertEquals(2, test(view.getGrid()).size());
    }
}
