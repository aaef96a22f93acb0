/*
 * Spring prototype-scoped Vaadin route that lists the real-estate entries attached to one
 * projection, for users with the USER role. The constructor builds the grid and two data providers
 * for the form: real estate sorted by name, and portfolios of the current projection sorted by
 * executionPriority. It then hands the grid and form to the base relation view and adds a delete
 * column. The overrides tie every search to the projection id and ask for the linked real estate
 * to be fetched, so the columns can show its name and market value.
 */
package ch.horizon.ui.finance.view.projection;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.finance.domain.projection.ProjectionPortfolioSearch;
import ch.horizon.finance.domain.projection.ProjectionRealEstateSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.domain.property.RealEstateSearch;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.finance.service.projection.ProjectionRealEstateService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.property.RealEstateService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.projection.ProjectionRealEstateForm;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "projection-real-estates", layout = AdminLayout.class)
@RolesAllowed({"USER"})
public class ProjectionRealEstateRelationView extends
    FlowWorkbenchEntityRelationView<ProjectionRealEstate, ProjectionRealEstateSearch, ProjectionRealEstateService, Projection, ProjectionSearch, ProjectionService> {

    public ProjectionRealEstateRelationView(ProjectionRealEstateService service,
        ProjectionService projectionService, RealEstateService realEstateService,
        ProjectionPortfolioService portfolioService, NavigationService navigationService) {

        super(ProjectionRealEstate.class, ProjectionRealEstateSearch.class, service,
            ProjectionSearch.class, projectionService, navigationService, "projectionrealestate");

        var grid = createGrid();

        var reProvider = createDataProvider(realEstateService, RealEstateSearch::new,
            Sort.by("name"));

        // The supplier reads the relation entity only when it is invoked, not at construction
        // time; when no projection is present, projectionId stays unset on the search.
        var portfolioProvider = createDataProvider(portfolioService, () -> {

            var s = new ProjectionPortfolioSearch();
            getRelationEntity().map(BaseEntity::getId).ifPresent(s::setProjectionId);
            return s;

        }, Sort.by("executionPriority"));

        var form = new ProjectionRealEstateForm(reProvider, portfolioProvider);
        initializeRelationView(grid, form);
        addDeleteColumn(grid);

    }

    @Override
    protected void fillSearchByIdRelation(ProjectionRealEstateSearch search, long id) {

        search.setProjectionId(id);

    }

    @Override
    protected Class<?> getViewRelationClass() {

        return ProjectionView.class;

    }

    @Override
    public String getHeaderText() {

        var projection = getRelationEntity();
        String header = i18n("headertext").prefix("projectionrealestate.view.").get();
        // With a projection, the header becomes the translated text plus its label, for example
        // header "H" and label "P" give "H: P"; without one, only the translated text is shown.
        return projection.map(value -> header + ": " + value.getLabel()).orElse(header);

    }

    @Override
    protected ProjectionRealEstateSearch getSearchById(Long id) {

        // Fetching the real estate here means a single loaded entry comes with its linked property
        // for the form.
        ProjectionRealEstateSearch search = super.getSearchById(id);
        search.setFetchRealEstate(true);
        return search;

    }

    @Override
    protected ProjectionRealEstateSearch getSearchGrid() {

        // The grid columns dereference getRealEstate, so each grid search fetches it so that names
        // and market values can be shown.
        ProjectionRealEstateSearch search = super.getSearchGrid();
        search.setFetchRealEstate(true);
        return search;

    }

    private Grid<ProjectionRealEstate> createGrid() {

        var grid = new Grid<>(ProjectionRealEstate.class);
        // Grid(Class) creates columns from the bean's properties; they are removed so that only
        // the columns below appear.
        grid.removeAllColumns();

        // A row without linked real estate shows an empty name. Sorting uses realEstate.name and
        // then id, so rows with equal names keep a fixed order.
        grid.addColumn((ValueProvider<ProjectionRealEstate, String>) pre -> pre.getRealEstate() != null ? pre.getRealEstate().getName() : "")
            .setKey("realEstate.name")
            .setSortProperty("realEstate.name", "id")
            .setHeader(i18n("grid.name").prefix("projectionrealestate.view.").get())
            .setSortable(true);

        // Market value is formatted as currency and right-aligned; this column has no sort
        // property and stays unsortable.
        grid.addColumn((ValueProvider<ProjectionRealEstate, String>) pre -> pre.getRealEstate() != null
                ? FormatUtil.formatCurrency(pre.getRealEstate().getMarketValue())
                : "")
            .setHeader(i18n("grid.marketValue").prefix("projectionrealestate.view.").get())
            .setTextAlign(ColumnTextAlign.END);

        // Shows the planned sale age as a raw Integer, without formatting.
        grid.addColumn((ValueProvider<ProjectionRealEstate, Integer>) ProjectionRealEstate::getPlannedSaleAge)
            .setHeader(i18n("grid.plannedSaleAge").prefix("projectionrealestate.view.").get());

        return grid;

    }

    @Override
    protected Optional<MobileEntityCardDefinition<ProjectionRealEstate>> getMobileCardDefinition() {

        // The mobile card uses the entry's label as its title and sorts by real-estate name,
        // ascending by default.
        return Optional.of(MobileEntityCardDefinition.<ProjectionRealEstate>builder(ProjectionRealEstate::getLabel)
            .addSortOption("realEstate.name", () -> i18n("grid.name").get())
            .defaultSort("realEstate.name", SortDirection.ASCENDING).fillAvailableHeight().build());

    }

}
