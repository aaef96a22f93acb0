/*
 * Shows the contacts of one company and is the target of the contacts button in CompanyView, which
 * passes the company id when it navigates here. Unlike the other views here, the constructor
 * builds the grid and form itself right after super(...) and hands them to initializeRelationView,
 * with no initialize() or configureView step. fillSearchByIdRelation narrows a contact search to
 * the given company. Both search overrides switch company fetching on.
 */
package ch.horizon.ui.partner.view;

import ch.horizon.partner.domain.CompanySearch;
import ch.horizon.partner.domain.ContactSearch;
import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Contact;
import ch.horizon.partner.service.CompanyService;
import ch.horizon.partner.service.ContactService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.partner.form.ContactCompanyRelationForm;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "contactcompanyrelation", layout = AdminLayout.class)
@RolesAllowed("USER")
public class ContactCompanyRelationView extends FlowWorkbenchEntityRelationView<Contact, ContactSearch, ContactService, Company, CompanySearch, CompanyService> {

    /**
     * Creates the Vaadin view.
     *
     * @param service               service for entity
     * @param serviceRelation       service for relation
     * @param navigationService     the navigation service
     */
    public ContactCompanyRelationView(
        ContactService service,
        CompanyService serviceRelation,
        NavigationService navigationService) {
        super(Contact.class,
            ContactSearch.class,
            service,
            CompanySearch.class,
            serviceRelation,
            navigationService,
            "contactcompanyrelation");
        // The class name gives styles a hook that targets this grid alone.
        Grid<Contact> grid = createGrid();
        grid.addClassName("contactcompanyrelation-workbench-main-grid");
        ContactCompanyRelationForm form = createForm(serviceRelation);
        initializeRelationView(grid, form);
        configureGridColumnWidths(grid);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected Class getViewRelationClass() {
        // Names CompanyView as the view this relation belongs to. The raw Class return type
        // matches the base signature, which is why the rawtypes warning is suppressed.
        return CompanyView.class;
    }

    @Override
    public String getI18nPrefix() {
        return "contactcompanyrelation.view.";
    }

    @Override
    protected void fillSearchByIdRelation(ContactSearch searchById, long id) {
        // The id is treated as a company id, so the search keeps only contacts of that company; id
        // 7, for example, yields the contacts of company 7.
        searchById.setCompanyId(id);
    }

    @Override
    protected ContactSearch getSearchGrid() {
        // The cast assumes the base builds a ContactSearch. Setting fetchCompany asks the grid
        // search to load each contact's company together with the contact.
        ContactSearch search = (ContactSearch) super.getSearchGrid();
        search.setFetchCompany(true);
        return search;
    }

    @Override
    protected ContactSearch getSearchById(Long id) {
        // Does the same as getSearchGrid, for the search that loads a single contact by id.
        ContactSearch search = (ContactSearch) super.getSearchById(id);
        search.setFetchCompany(true);
        return search;
    }

    private Grid<Contact> createGrid() {
        Grid<Contact> grid = new Grid<>(Contact.class);
        // Only first name, last name and email are shown; no company column is added in this view.
        grid.removeAllColumns();
        grid.addColumn(contact -> contact.getFirstName()).setKey("firstName").setSortable(true);
        grid.addColumn(contact -> contact.getLastName()).setKey("lastName").setSortable(true);
        grid.addColumn(contact -> contact.getEmail()).setKey("email").setSortable(true);
        return grid;
    }

    @Override
    protected java.util.Optional<MobileEntityCardDefinition<Contact>> getMobileCardDefinition() {
        // The card title comes from getLabel, and the three sort options use the same keys as the
        // grid columns.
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
        // Each column starts from a fixed base width, and because all three have flexGrow 1, spare
        // space is split evenly. A 54rem grid over bases of 13+13+18=44rem gives each column about
        // 3.3rem more.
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

    private ContactCompanyRelationForm createForm(CompanyService serviceRelation) {
        return new ContactCompanyRelationForm();
    }
}
