/*
 * Customer administration page at route "customers" inside the admin layout, limited to role USER
 * and listed in the menu under the CUSTOMER feature. configureView builds a grid with three
 * customer columns and a CustomerForm, then hands both to the base view. fetchGridData loads rows
 * one page at a time through the service, using the grid's current search criteria. The mobile
 * card definition shows the same three fields and offers them as sort options. Prototype scope
 * gives each injection point its own view instance.
 */
package ch.horizon.ui.customer.view;

import ch.horizon.customer.domain.CustomerSearch;
import ch.horizon.customer.dto.CustomerListDto;
import ch.horizon.customer.model.Customer;
import ch.horizon.customer.service.CustomerService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityDtoView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.customer.form.CustomerForm;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Main view for customer administration.
 * 
 * The view delegates most standard workbench concerns to the generic core layer.
 * It only wires domain-specific services, DTO mapping, form creation, grid content,
 * mobile card content, and final structural/visual configuration.
 */
@Component
@Scope("prototype")
@Route(value = "customers", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
        icon = VaadinIcon.GROUP,
        titleKey = "admin.layout.menu.customers",
        order = 60,
        featureKey = "CUSTOMER")
public class CustomerView
        extends
        FlowWorkbenchEntityDtoView<CustomerListDto, Customer, CustomerSearch, CustomerService> {

    /**
     * Constructs the customer view.
     * 
     * @param customerService
     *            the customer service
     * @param navigationService
     *            the navigation service
     */
    public CustomerView(CustomerService customerService, NavigationService navigationService) {
        // "customer" matches the workbench name used by CustomerForm.
        super(Customer.class, CustomerSearch.class, customerService, navigationService,
                "customer");
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<CustomerListDto> grid = createGrid();
        // The CSS class name lets styles target only this grid.
        grid.addClassName("customer-workbench-main-grid");

        CustomerForm form = createForm();

        initializeView(grid, form);
        // The customer number column gets a fixed width, the two name
        // columns share the remaining space equally.
        configureGridWidths(grid);
    }

    @Override
    protected Stream<CustomerListDto> fetchGridData(PageRequest pageRequest) {
        // getSearchGrid() supplies the active filter, and the PageRequest from the base class
        // limits which page is fetched. The service result is turned into a stream for the grid.
        return getService()
                .findAllCustomerListDto(getSearchGrid(), pageRequest)
                .stream();
    }

    private Grid<CustomerListDto> createGrid() {
        // Grid(Class) creates columns from the bean's properties. removeAllColumns discards them
        // so that only the three columns below remain.
        Grid<CustomerListDto> grid = new Grid<>(CustomerListDto.class);
        grid.removeAllColumns();

        // The keys given here are the ones configureGridWidths looks up and the mobile card's sort
        // options reuse. A renamed key makes getColumnByKey return null.
        grid.addColumn((CustomerListDto entity) -> entity.customerNumber())
                .setKey("customerNumber")
                .setSortable(true);
        grid.addColumn((CustomerListDto entity) -> entity.firstName())
                .setKey("firstName")
                .setSortable(true);
        grid.addColumn((CustomerListDto entity) -> entity.lastName())
                .setKey("lastName")
                .setSortable(true);

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<CustomerListDto>> getMobileCardDefinition() {
        // Each card is titled with the DTO's getLabel() and lists the same three values as the
        // grid. Labels are passed as suppliers rather than fixed strings.
        return Optional.of(
                MobileEntityCardDefinition
                        .<CustomerListDto> builder(entity -> entity.getLabel())
                        .addTextField(() -> i18n("customerNumber").get(), entity -> entity.customerNumber())
                        .addTextField(() -> i18n("firstName").get(), entity -> entity.firstName())
                        .addTextField(() -> i18n("lastName").get(), entity -> entity.lastName())
                        .addSortOption("customerNumber", () -> i18n("customerNumber").get())
                        .addSortOption("firstName", () -> i18n("firstName").get())
                        .addSortOption("lastName", () -> i18n("lastName").get())
                        .fillAvailableHeight()
                        .build());
    }

    /**
     * Worked example for a 100rem wide grid: the base widths add up to 13 + 16 + 16 = 45rem. That
     * leaves 55rem of extra space. The customer number column does not grow, so each name column
     * gets half of 55rem, which is 27.5rem, and ends up 43.5rem wide.
     */
    private void configureGridWidths(Grid<CustomerListDto> grid) {
        // Fixed width, does not grow.
        grid.getColumnByKey("customerNumber")
                .setAutoWidth(false)
                .setWidth("13rem")
                .setFlexGrow(0);
        // Both name columns grow equally into the remaining space.
        grid.getColumnByKey("firstName")
                .setAutoWidth(false)
                .setWidth("16rem")
                .setFlexGrow(1);
        // Identical width and flex values keep the two name columns the same size. Changing only
        // one makes them unequal.
        grid.getColumnByKey("lastName")
                .setAutoWidth(false)
                .setWidth("16rem")
                .setFlexGrow(1);
    }

    /**
     * Creates the customer form.
     * 
     * @return the customer form
     */
    private CustomerForm createForm() {
        // Called once from configureView, so each view instance has its own form.
        return new CustomerForm();
    }
}
