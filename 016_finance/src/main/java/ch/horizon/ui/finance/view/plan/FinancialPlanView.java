/*
 * Workbench view at route "financial-plans", open to the USER role, that lists financial plans by
 * name and description next to a FinancialPlanForm editor. The desktop grid and the mobile cards
 * both offer sorting by name. On mobile each card is titled by the plan's label and shows the
 * description across the full width.
 */
package ch.horizon.ui.finance.view.plan;

import ch.horizon.finance.domain.plan.FinancialPlanSearch;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.service.plan.FinancialPlanService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.plan.FinancialPlanForm;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "financial-plans", layout = AdminLayout.class)
@RolesAllowed("USER")
public class FinancialPlanView
        extends FlowWorkbenchEntityView<FinancialPlan, FinancialPlan, FinancialPlanSearch, FinancialPlanService> {
    public FinancialPlanView(FinancialPlanService service, NavigationService navigationService) {
        // "financialplan" is the base key handed to the workbench, while the column headers below
        // name the "financialplan.view." prefix themselves.
        super(FinancialPlan.class, FinancialPlanSearch.class, service, navigationService, "financialplan");
        initialize();
    }

    @Override
    protected void configureView() {
        // The grid is built from the bean type, so its automatic property columns are removed
        // before the chosen ones are added.
        final Grid<FinancialPlan> grid = new Grid<>(FinancialPlan.class);
        grid.removeAllColumns();
        // Sorting this column asks the backend to order by name and then by id, so plans with the
        // same name still come back in a fixed order.
        grid.addColumn((ValueProvider<FinancialPlan, String> & Serializable) FinancialPlan::getName)
                .setKey("name")
                .setSortProperty("name", "id")
                .setHeader(i18n("grid.name").prefix("financialplan.view.").get())
                .setSortable(true);
        // The description column has no sort property and is not marked sortable, so name is the
        // only sort the grid offers.
        grid.addColumn((ValueProvider<FinancialPlan, String> & Serializable) FinancialPlan::getDescription)
                .setHeader(i18n("grid.description").prefix("financialplan.view.").get());

        final var form = new FinancialPlanForm();

        initializeView(grid, form);
    }

    @Override
    protected Optional<MobileEntityCardDefinition<FinancialPlan>> getMobileCardDefinition() {
        // The card title comes from getLabel rather than getName. The single sort option "name"
        // uses the same key as the grid column, so both start sorted by name in ascending order.
        return Optional.of(MobileEntityCardDefinition
                .builder((SerializableFunction<FinancialPlan, String> & Serializable) FinancialPlan::getLabel)
                .addFullWidthTextField((SerializableSupplier<String> & Serializable) () -> i18n("grid.description").get(),
                        (SerializableFunction<FinancialPlan, String> & Serializable) FinancialPlan::getDescription)
                .addSortOption("name", (SerializableSupplier<String> & Serializable) () -> i18n("grid.name").get())
                .defaultSort("name", SortDirection.ASCENDING)
                .fillAvailableHeight()
                .build());
    }
}
