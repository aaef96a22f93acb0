/*
 * Lists all contacts with their company in a workbench grid and as mobile cards, and edits them in
 * a ContactForm that offers companies through a data provider. The constructor stores the company
 * service and calls initialize(). configureView builds the grid and form, passes them to
 * initializeView and then sets the column widths. Both search overrides turn on company fetching,
 * so each contact is loaded with its company for the company column and the card field.
 */
package ch.horizon.ui.partner.view;

import ch.horizon.partner.domain.CompanySearch;
import ch.horizon.partner.domain.ContactSearch;
import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Contact;
import ch.horizon.partner.service.CompanyService;
import ch.horizon.partner.service.ContactService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.partner.form.ContactForm;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "contacts", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
    icon = VaadinIcon.USER,
    titleKey = "admin.layout.menu.contacts",
    order = 40,
    featureKey = "PARTNER",
    parentTitleKey = "admin.layout.menu.partner"
)
public class ContactView extends FlowWorkbenchEntityView<Contact, Contact, ContactSearch, ContactService> {

    /**
     * Passed in as serviceSelection; its only use here is building the company data provider for
     * the form.
     */
    private final CompanyService companyService;

    /**
     * Creates the Vaadin view.
     *
     * @param service                service for entity
     * @param serviceSelection       service for selection
     * @param navigationService      the navigation service
     */
    public ContactView(ContactService service, CompanyService serviceSelection, NavigationService navigationService) {
        super(Contact.class, ContactSearch.class, service, navigationService, "contact");
        this.companyService = serviceSelection;
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<Contact> grid = createGrid();
        grid.addClassName("contact-workbench-main-grid");
        ContactForm form = createForm(companyService);
        initializeView(grid, form);
        configureGridColumnWidths(grid);
    }

    @Override
    protected ContactSearch getSearchGrid() {
        ContactSearch search = (ContactSearch) super.getSearchGrid();
        // Requests each contact's company with the grid query, which the company column and the
        // card field then read.
        search.setFetchCompany(true);
        return search;
    }

    @Override
    protected ContactSearch getSearchById(Long id) {
        ContactSearch search = (ContactSearch) super.getSearchById(id);
        // Single-contact loads request the company as well, matching the grid search.
        search.setFetchCompany(true);
        return search;
    }

    private Grid<Contact> createGrid() {
        Grid<Contact> grid = new Grid<>(Contact.class);
        grid.removeAllColumns();
        grid.addColumn(contact -> contact.getFirstName()).setKey("firstName").setSortable(true);
        grid.addColumn(contact -> contact.getLastName()).setKey("lastName").setSortable(true);
        grid.addColumn(contact -> contact.getEmail()).setKey("email").setSortable(true);
        // A contact without a company shows an empty cell. Sorting uses the nested property
        // company.name rather than the column key.
        grid.addColumn(contact -> contact.getCompany() != null ? contact.getCompany().getName() : "")
            .setKey("company")
            .setSortProperty("company.name")
            .setSortable(true);
        return grid;
    }

    @Override
    protected java.util.Optional<MobileEntityCardDefinition<Contact>> getMobileCardDefinition() {
        // The card shows only email and company but offers four sort options with the grid's
        // column keys. A missing company shows as empty text.
        return java.util.Optional.of(MobileEntityCardDefinition.<Contact>builder(contact -> contact.getLabel())
            .addTextField(() -> i18n("email").get(), contact -> contact.getEmail())
            .addFullWidthTextField(() -> i18n("company").get(), contact -> contact.getCompany() != null ? contact.getCompany().getLabel() : "")
            .addSortOption("lastName", () -> i18n("lastName").get())
            .addSortOption("firstName", () -> i18n("firstName").get())
            .addSortOption("email", () -> i18n("email").get())
            .addSortOption("company", () -> i18n("company").get())
            .fillAvailableHeight()
            .build());
    }

    private void configureGridColumnWidths(Grid<Contact> grid) {
        // Base widths sum to 13+13+18+16=60rem, and all four columns have flexGrow 1, so a 72rem
        // grid gives each column 3rem extra.
        grid.getColumnByKey("firstName")
            .setAutoWidth(false)
            .setWidth("13rem")
            .setFlexGrow(1);
        grid.getColumnByKey("lastName")
            .setAutoWidth(false)
            .setWidth("13rem")
            .setFlexGrow(1);
        grid.getColumnByKey("email")
            .setAutoWidth(false)
            .setWidth("18rem")
            .setFlexGrow(1);
        grid.getColumnByKey("company")
            .setAutoWidth(false)
            .setWidth("16rem")
            .setFlexGrow(1);
    }

    private ContactForm createForm(CompanyService serviceSelection) {
        // The form gets its companies through this provider, sorted ascending by name, with
        // CompanySearch::new passed as the supplier of its search objects.
        DataProvider<Company, String> dataProviderCompany = createDataProvider(
            serviceSelection,
            CompanySearch::new,
            Sort.by(Sort.Direction.ASC, "name")
        );
        return new ContactForm(dataProviderCompany);
    }

}
