/*
 * Spring prototype-scoped Vaadin route that lists and edits the target allocations of one
 * projection, for users with the USER role. The constructor builds a two-column grid and a plain
 * allocation form, registers both with the base relation view, and adds a delete column. Searches
 * are limited to the selected projection's id. The header appends the projection label when one is
 * present. The grid and the mobile card format percentages in the same way.
 */
package ch.horizon.ui.finance.view.projection;

import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.domain.projection.ProjectionTargetAllocationSearch;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.projection.ProjectionTargetAllocationService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.projection.ProjectionTargetAllocationForm;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "targetallocations", layout = AdminLayout.class)
@RolesAllowed({"USER"})
public class ProjectionTargetAllocationRelationView extends
    FlowWorkbenchEntityRelationView<ProjectionTargetAllocation, ProjectionTargetAllocationSearch, ProjectionTargetAllocationService, Projection, ProjectionSearch, ProjectionService> {

    public ProjectionTargetAllocationRelationView(ProjectionTargetAllocationService service,
        ProjectionService projectionService, NavigationService navigationService) {

        super(ProjectionTargetAllocation.class, ProjectionTargetAllocationSearch.class, service,
            ProjectionSearch.class, projectionService, navigationService, "targetallocation");

        var grid = createGrid();
        var form = new ProjectionTargetAllocationForm();
        initializeRelationView(grid, form);
        addDeleteColumn(grid);

    }

    @Override
    protected void fillSearchByIdRelation(ProjectionTargetAllocationSearch search, long id) {

        search.setProjectionId(id);

    }

    @Override
    protected Class<?> getViewRelationClass() {

        return ProjectionView.class;

    }

    @Override
    public String getHeaderText() {

        // With a projection the header reads "text: label"; without one, only the translated text
        // is returned.
        var projection = getRelationEntity();

        if(projection.isPresent()) {

            return i18n("headertext").prefix("targetallocation.view.").get() + ": " + projection.get().getLabel();

        }

        return i18n("headertext").prefix("targetallocation.view.").get();

    }

    private Grid<ProjectionTargetAllocation> createGrid() {

        var grid = new Grid<>(ProjectionTargetAllocation.class);
        // Drops the columns Grid(Class) generated from bean properties, so only the two columns
        // below remain.
        grid.removeAllColumns();

        // Shows the enum constant name as-is. Sorting uses assetClass and then id, so equal asset
        // classes keep a stable order.
        grid.addColumn((ValueProvider<ProjectionTargetAllocation, String>) allocation -> allocation.getAssetClass().name())
            .setKey("assetClass")
            .setSortProperty("assetClass", "id")
            .setSortable(true);

        // Strips trailing zeros and prints without an exponent, so 25.500 becomes "25.5%" and 100
        // becomes "100%" rather than "1E+2%"; a null percentage shows as empty.
        grid.addColumn((ValueProvider<ProjectionTargetAllocation, String>) allocation ->
            allocation.getTargetPercentage() == null ? ""
            : allocation.getTargetPercentage().stripTrailingZeros().toPlainString() + "%")
            .setKey("targetPercentage")
            .setSortable(true);

        return grid;

    }

    @Override
    protected Optional<MobileEntityCardDefinition<ProjectionTargetAllocation>> getMobileCardDefinition() {

        // The mobile card titles each allocation by its label, repeats the grid's percentage
        // formatting, and sorts by asset class, ascending by default.
        return Optional.of(MobileEntityCardDefinition.<ProjectionTargetAllocation>builder(ProjectionTargetAllocation::getLabel)
            .addTextField(() -> i18n("targetPercentage").get(), allocation ->
                allocation.getTargetPercentage() == null ? ""
                : allocation.getTargetPercentage().stripTrailingZeros().toPlainString() + "%")
            .addSortOption("assetClass", () -> i18n("assetClass").get())
            .defaultSort("assetClass", SortDirection.ASCENDING).fillAvailableHeight().build());

    }

    @Override
    public String getI18nPrefix() {

        // Returns the same key prefix that the header text above uses explicitly.
        return "targetallocation.view.";

    }

}
