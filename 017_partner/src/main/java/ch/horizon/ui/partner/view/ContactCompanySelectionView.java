/*
 * Lists contacts in a workbench selection view whose searches can be narrowed to one company id
 * through fillSearchByIdSelection. The constructor keeps the company service and then calls
 * initialize(). configureView builds the grid and form, passes them to initializeView and then
 * sets the column widths. Both the by-id search and the selection search turn on company fetching.
 * Two overrides opt into a compact introduction and toolbar rows that span the full width.
 */
package ch.horizon.ui.partner.view;

import ch.horizon.partner.domain.CompanySearch;
import ch.horizon.partner.domain.ContactSearch;
import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Contact;
import ch.horizon.partner.service.CompanyService;
import ch.horizon.partner.service.ContactService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntitySelectionView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.partner.form.ContactCompanySelectionForm;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "contactcompanyselection", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
    icon = VaadinIcon.CLIPBOARD_USER,
    titleKey = "admin.layout.menu.contactcompanyselection",
    order = 50,
    featureKey = "PARTNER",
    parentTitleKey = "admin.layout.menu.partner"
)
public class ContactCompanySelectionView extends FlowWorkbenchEntitySelectionView<Contact, ContactSearch, ContactService, Company, CompanySearch, CompanyService> {

    /**
     * Holds the same object as serviceSelection from the constructor, kept so configureView can
     * pass it to createForm.
     */
    private final CompanyService companyService;

    /**
     * Creates the Vaadin view.
     *
     * @param service               service for entity
     * @param serviceSelection      service for selection
     * @param navigationService     the navigation service
     */
    public ContactCompanySelectionView(ContactService service, CompanyService serviceSelection, NavigationService navigationService) {
        super(Contact.class, ContactSearch.class, service, CompanySearch.class, serviceSelection, navigationService, "contactcompanyselection");
        this.companyService = serviceSelection;
        // Called after companyService is assigned, so any overridden hook run from here sees the
        // field set.
        initialize();
    }

    @Override
    public boolean useCompactIntroduction() {
        // Returning true opts this view into the base class's compact introduction.
        return true;
    }

    @Override
    public boolean useFullWidthToolbarRows() {
        // Likewise opts into toolbar rows that span the full width.
        return true;
    }

    @Override
    protected void configureView() {
        Grid<Contact> grid = createGrid();
        grid.addClassName("contactcompanyselection-workbench-main-grid");
        ContactCompanySelectionForm form = createForm(companyService);
        initializeView(grid, form);
        configureGridColumnWidths(grid);
    }

    @Override
    public String getI18nPrefix() {
        // Key prefix for this view's translations, distinct from the relation view's prefix.
        return "contactcompanyselection.view.";
    }

    @Override
    protected String getFilterSelectionText() {
        // Text for the selection filter, looked up under the key filter.selection.
        return i18n("filter.selection").get();
    }

    @Override
    protected void fillSearchByIdSelection(ContactSearch searchById, long id) {
        // The id is a company id: the search keeps only contacts of that company and also loads
        // each contact's company.
        searchById.setCompanyId(id);
        searchById.setFetchCompany(true);
    }

    @Override
    protected ContactSearch getSearchById(Long id) {
        // No cast is needed because, with this view's type parameters, the base already returns a
        // ContactSearch. Company fetching is added for single-contact loads.
        ContactSearch searchById = super.getSearchById(id);
        searchById.setFetchCompany(true);
        return searchById;
    }

    private Grid<Contact> createGrid() {
        Grid<Contact> grid = new Grid<>(Contact.class);
        // Removing the derived columns leaves just these three, whose keys
        // configureGridColumnWidths and the card sort options refer to.
        grid.removeAllColumns();
        grid.addColumn(contact -> contact.getFirstName()).setKey("firstName").setSortable(true);
        grid.addColumn(contact -> contact.getLastName()).setKey("lastName").setSortable(true);
        grid.addColumn(contact -> contact.getEmail()).setKey("email").setSortable(true);
        return grid;
    }

    @Override
    protected java.util.Optional<MobileEntityCardDefinition<Contact>> getMobileCardDefinition() {
        // Email gets a full-width field, unlike the two name fields, and the sort options reuse
        // the grid's column keys.
        return java.util.Optional.of(MobileEntityCardDefinition.<Contact>builder(contact -> contact.getLabel())
            .addTextField(() -> i18n("firstName").get(), contact -> contact.getFirstName())
            .addTextField(() -> i18n("lastName").get(), contact -> contact.getLastName())
            .addFullWidthTextField(() -> i18n("email").get(), contact -> contact.getEmail())
            .addSortOption("lastName", () -> i18n("lastName").get())
            .addSortOption("firstName", () -> i18n("firstName").get())
            .addSortOption("email", () -> i18n("email").get())
            .fillAvailableHeight()
            .build());
    }

    private void configureGridColumnWidths(Grid<Contact> grid) {
        // Base widths are 13, 13 and 18rem, each with flexGrow 1, so extra space goes to all three
        // in equal shares. getColumnByKey depends on the keys set in createGrid.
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
    }

    private ContactCompanySelectionForm createForm(CompanyService serviceSelection) {
        return new ContactCompanySelectionForm();
    }
}
