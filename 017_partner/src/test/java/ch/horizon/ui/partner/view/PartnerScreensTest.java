/*
 * Drives the partner screens in a browserless Vaadin session inside a full Spring context. Each
 * test opens a screen and checks its grid row count against the data, then clicks add, fills the
 * form by label and saves, and checks that the grid grew by one. The view field is shared state:
 * open sets it, and fill and saveAndExpect read it, so open must come first in every test. The
 * setup signs in a user and stores one company with one contact, which is why the company-scoped
 * screens start with exactly one row.
 */
package ch.horizon.ui.partner.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Contact;
import ch.horizon.partner.repository.CompanyRepository;
import ch.horizon.partner.repository.ContactRepository;
import ch.horizon.partner.service.ContactService;
import ch.horizon.shell.test.ShellTestSupport.Accounts;
import ch.horizon.ui.base.view.BaseEntityView;
import ch.horizon.ui.partner.PartnerUiTestApplication;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.router.QueryParameters;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;

/**
 * A user of a tenant entitled to partners opens each partner screen, sees the tenant's rows and
 * saves a new one through the screen's form. Field labels show their translation keys here, so a
 * field is found by the end of its key.
 */
@SpringBootTest(classes = PartnerUiTestApplication.class)
@AutoConfigureMockMvc
@ViewPackages(packages = {"ch.horizon.ui.partner", "ch.horizon.shell"})
class PartnerScreensTest extends SpringBrowserlessTest {

    // Test support from the shell that creates users, entitles tenants and signs users in.
    @Autowired Accounts accounts;
    @Autowired CompanyRepository companies;
    @Autowired ContactRepository contacts;
    @Autowired ContactService contactService;

    private User user;
    private Company company;
    private BaseEntityView<?, ?, ?, ?> view;

    @BeforeEach
    void signInWithACompanyAndItsContact() {
        // A new user per test; the company and contact below are stored under this user's tenant
        // id.
        user = accounts.create("member@example.com", "acme", false, Role.USER);
        accounts.entitle(user.getTenant(), "PARTNER");
        Accounts.signIn(user);
        company = new Company();
        company.setTenantId(user.getTenant().getId());
        company.setName("Acme AG");
        companies.save(company);
        Contact contact = new Contact();
        contact.setTenantId(user.getTenant().getId());
        contact.setFirstName("Anna");
        contact.setLastName("Meier");
        contact.setCompany(company);
        contacts.save(contact);
    }

    @Test
    void companiesAreListedAndSaved() {
        // navigate returns the typed screen, and the expected row count is read from the
        // repository, so it covers whatever rows the database already holds.
        open(navigate(CompanyView.class), companies.count());
        fill("name", "Beta GmbH");
        // The argument is evaluated before saveAndExpect clicks save, so it is the count before
        // saving plus one; 1 row before gives an expected 2.
        saveAndExpect(companies.count() + 1);
    }

    @Test
    void contactsAreListedAndSaved() {
        open(navigate(ContactView.class), contacts.count());
        fill("firstName", "Beat");
        fill("lastName", "Weber");
        // This screen is not scoped to a company, so the company entity itself is chosen in the
        // form.
        fill("company", company);
        saveAndExpect(contacts.count() + 1);
    }

    @Test
    void contactsOfACompanyAreListedAndSaved() {
        // Only the setup's contact belongs to the company, hence one row before adding.
        open(forCompany(ContactCompanyRelationView.class, "relation"), 1);
        fill("firstName", "Carla");
        fill("lastName", "Keller");
        saveAndExpect(2);
        // The form was given no company, so this count of contacts linked to the company shows
        // that the screen tied the new contact to the company from the query parameter.
        assertEquals(2, contacts.findAll().stream().filter(c -> company.getId().equals(c.getCompany().getId())).count());
    }

    @Test
    void contactsByCompanyAreListedAndSaved() {
        open(forCompany(ContactCompanySelectionView.class, "selection"), 1);
        fill("firstName", "Dora");
        fill("lastName", "Frei");
        saveAndExpect(2);
        // Every contact of the company is found by its own id, whatever the company's id.
        for (int row = 0; row < 2; row++) {
            Contact contact = (Contact) test(view.getGrid()).getRow(row);
            // The screen builds the search for a contact id and the service resolves it; both
            // rows, the setup's and the new one, must come back as themselves.
            assertEquals(contact.getId(), contactService.findOneBy(((ContactCompanySelectionView) view).getSearchById(contact.getId())).orElseThrow().getId());
        }
    }

    private BaseEntityView<?, ?, ?, ?> forCompany(Class<? extends Component> screen, String parameter) {
        // The company id is passed as a query parameter whose name depends on the screen,
        // "relation" or "selection".
        UI.getCurrent().navigate(screen, QueryParameters.of(parameter, company.getId().toString()));
        // Processes the pending navigation so that getCurrentView returns the new screen and not
        // the previous one.
        roundTrip();
        return (BaseEntityView<?, ?, ?, ?>) getCurrentView();
    }

    private void open(BaseEntityView<?, ?, ?, ?> screen, long rows) {
        view = screen;
        // The row count is checked before add is clicked, because add opens an empty form.
        assertEquals(rows, test(view.getGrid()).size());
        test(view.getAddButton()).click();
    }

    // Finds the one form component whose label contains "." + field + "}", the end of its
    // translation key; the dot and brace stop "name" from matching a key that ends in "nameKey}".
    // single() fails on zero or several matches, and the unchecked cast lets a value of any type
    // be set.
    @SuppressWarnings("unchecked")
    private void fill(String field, Object value) {
        ((HasValue<?, Object>) $(Component.class).from(view.getForm()).withLabelContaining("." + field + "}").single())
                .setValue(value);
    }

    private void saveAndExpect(long rows) {
        // The save button is found by its CSS class across the whole UI, not only inside the form.
        test($(Button.class).withClassName("entity-form-action-save").single()).click();
        assertEquals(rows, test(view.getGrid()).size());
    }
}
