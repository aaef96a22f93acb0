/*
 * Vaadin route that lists and edits the recurring streams of one projection, built on the shared
 * entity-relation base view. The constructor builds a grid with name and formatted amount columns,
 * passes it to the base together with a form whose pickers are fed by persona and portfolio data
 * providers, and then adds a delete column. The base view then calls the overrides below: one
 * limits the search to a projection id, one prepares the form before editing, and one widens the
 * single-stream lookup.
 */
package ch.horizon.ui.finance.view.cashflow;

import ch.horizon.finance.domain.cashflow.RecurringStreamSearch;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.view.BaseEntityRelationView;
import ch.horizon.ui.finance.form.cashflow.RecurringStreamForm;
import ch.horizon.ui.finance.view.projection.ProjectionView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean a fresh view instance, so grid and form state
 * are never shared between views.
 */
@Component
@Scope("prototype")
@Route(value = "recurring-streams", layout = AdminLayout.class)
@RolesAllowed("USER")
public class RecurringStreamRelationView
        extends BaseEntityRelationView<RecurringStream, RecurringStreamSearch, RecurringStreamService, Projection, ProjectionSearch, ProjectionService> {

    public RecurringStreamRelationView(
            RecurringStreamService baseEntityService,
            ProjectionService baseEntityParentService,
            PersonaService personaService,
            PortfolioService portfolioService,
            NavigationService navigationService) {
        super(RecurringStream.class, RecurringStreamSearch.class, baseEntityService,
                ProjectionSearch.class, baseEntityParentService, navigationService);
        // A grid created from a bean class generates columns for its properties, so these are
        // cleared and only name and amount are added back.
        var grid = new Grid<>(RecurringStream.class);
        grid.removeAllColumns();
        grid.addColumn(RecurringStream::getName).setHeader(i18n("name").prefix("recurringstream.form.").get());
        // Amounts go through the shared currency formatter instead of being shown as raw numbers.
        grid.addColumn(stream -> FormatUtil.formatCurrency(stream.getAmount())).setHeader(i18n("amount").prefix("recurringstream.form.").get());
        // Each data provider pairs a service with a factory for its empty search object.
        initializeRelationView(grid, new RecurringStreamForm(createDataProvider(personaService, PersonaSearch::new),
                createDataProvider(portfolioService, PortfolioSearch::new)));
        addDeleteColumn(grid);
    }

    /**
     * The back button leads to the projections, where the parent projection is selected.
     */
    protected Class<?> getViewRelationClass() {
        return ProjectionView.class;
    }

    @Override
    protected void fillSearchByIdRelation(RecurringStreamSearch search, long id) {
        // The id the base view passes in is treated as the parent projection's id, so the grid
        // shows only that projection's streams.
        search.setProjectionId(id);
    }

    @Override
    protected void openEditor(RecurringStream stream) {
        // The form takes its account choices from the projection, so it gets the projection
        // before it reads the stream. Handing it over again afterwards would empty the chosen
        // account, so setEditorStateVisible does not.
        ((RecurringStreamForm) getForm()).setEntityRelation(entityRelation);
        super.openEditor(stream);
    }

    @Override
    protected void setEditorStateVisible() {
    }

    @Override
    protected RecurringStreamSearch getSearchById(Long id) {
        // The base builds the id search; only the fetch flag is added here.
        RecurringStreamSearch search = super.getSearchById(id);
        // The form shows the person and the target account, so they are fetched with the stream.
        search.setFetchRelations(true);
        return search;
    }

}
