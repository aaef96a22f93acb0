/*
 * Lists companies in a workbench grid and as mobile cards, and gives each company a button that
 * shows how many contacts it has and opens those contacts. The constructor stores the contact
 * service and then calls initialize(). configureView builds the grid and form, hands both to
 * initializeView and only then adjusts the column widths, so the width settings act on columns
 * that already exist. Clicking a contacts button passes the company id to
 * ContactCompanyRelationView through navigateToRelation.
 */
package ch.horizon.ui.partner.view;

import ch.horizon.partner.domain.CompanySearch;
import ch.horizon.partner.domain.ContactSearch;
import ch.horizon.partner.model.Company;
import ch.horizon.partner.service.CompanyService;
import ch.horizon.partner.service.ContactService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.partner.form.CompanyForm;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "companies", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
    icon = VaadinIcon.ACADEMY_CAP,
    titleKey = "admin.layout.menu.companies",
    order = 30,
    featureKey = "PARTNER",
    parentTitleKey = "admin.layout.menu.partner"
)
public class CompanyView extends FlowWorkbenchEntityView<Company, Company, CompanySearch, CompanyService> {

    /**
     * Used only to count a company's contacts each time a contacts button is built.
     */
    private final ContactService contactService;

    /**
     * Instantiates a new company view.
     *
     * @param service           the company service
     * @param navigationService the navigation service
     * @param contactService    the contact service
     */
    public CompanyView(
        CompanyService service,
        NavigationService navigationService,
        ContactService contactService) {
        super(Company.class, CompanySearch.class, service, navigationService, "company");
        // Assigned before initialize() is called, so any overridden hook reached from there finds
        // the service set rather than null.
        this.contactService = contactService;
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<Company> grid = createGrid();
        grid.addClassName("company-workbench-main-grid");
        CompanyForm form = createForm();
        initializeView(grid, form);
        configureGridColumnWidths(grid);
    }

    private Grid<Company> createGrid() {
        Grid<Company> grid = new Grid<>(Company.class);
        // Grid(Company.class) creates columns from the bean's properties; removing them leaves
        // only the two columns added below.
        grid.removeAllColumns();
        grid.addColumn(company -> company.getName())
            .setKey("name")
            .setSortable(true)
            .setAutoWidth(false)
            .setFlexGrow(1);
        // The renderer builds a new button for each company the grid renders, and each build runs
        // one contact count query. The column is frozen to the end so it stays visible when the
        // grid scrolls sideways.
        grid.addComponentColumn(company -> createContactsIconButton(company))
            .setKey("contacts")
            .setHeader(VaadinIcon.PHONE.create())
            .setTextAlign(ColumnTextAlign.CENTER)
            .setFlexGrow(0)
            .setWidth("100px")
            .setFrozenToEnd(true);
        return grid;
    }

    @Override
    protected java.util.Optional<MobileEntityCardDefinition<Company>> getMobileCardDefinition() {
        // The card's sort option uses the key name, which matches the grid column key, and its
        // footer reuses the contacts button with a visible label.
        return java.util.Optional.of(MobileEntityCardDefinition.<Company>builder(company -> company.getLabel())
            .withFooterAction(company -> createContactsCardButton(company))
            .addSortOption("name", () -> i18n("name").get())
            .fillAvailableHeight()
            .build());
    }

    private Button createContactsIconButton(Company company) {
        return createContactsButton(company, false);
    }

    private Button createContactsCardButton(Company company) {
        return createContactsButton(company, true);
    }

    /**
     * Builds the shared contacts button, icon only in grid cells and icon plus text on cards. The
     * aria label gives the icon-only variant an accessible name. The tooltip appends the count, so
     * the label Contacts with 3 matching contacts gives Contacts (3).
     */
    private Button createContactsButton(Company company, boolean showLabel) {
        var search = new ContactSearch();
        search.setCompanyId(company.getId());
        // The count is read once, when the button is built, and the tooltip keeps that value for
        // as long as the button exists.
        var count = contactService.countEntity(search);
        var label = i18n("button.contact").prefix("company.form.").get();
        var button = new Button(VaadinIcon.PHONE.create());
        if (showLabel) {
            button.setText(label);
        }
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        button.setAriaLabel(label);
        button.setTooltipText(label + " (" + count + ")");
        button.addClickListener(event -> navigateToContacts(company));
        return button;
    }

    private void configureGridColumnWidths(Grid<Company> grid) {
        // These settings replace the ones from createGrid, so the 6.5rem here overrides the 100px
        // set there. Name grows from a 16rem base to take spare space, while contacts stays fixed.
        grid.getColumnByKey("name")
            .setAutoWidth(false)
            .setWidth("16rem")
            .setFlexGrow(1);
        grid.getColumnByKey("contacts")
            .setAutoWidth(false)
            .setWidth("6.5rem")
            .setFlexGrow(0);
    }

    private void navigateToContacts(Company company) {
        navigateToRelation(ContactCompanyRelationView.class, company.getId());
    }

    private CompanyForm createForm() {
        return new CompanyForm();
    }

}
