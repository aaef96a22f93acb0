package ch.horizon.ui.finance.view.cashflow;

import ch.horizon.finance.domain.cashflow.RecurringStreamSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.view.BaseEntityRelationView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so this view's state is not
 * shared between navigations.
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
            NavigationService navigationService) {
        super(RecurringStream.class, RecurringStreamSearch.class, baseEntityService,
                ProjectionSearch.class, baseEntityParentService, navigationService);
    }

    /**
     * Projection is the parent type whose id is passed to fillSearchByIdRelation.
     */
    protected Class<Projection> getViewRelationClass() {
        return Projection.class;
    }

    @Override
    protected void fillSearchByIdRelation(RecurringStreamSearch search, long id) {
        // The id is a Projection id, so the search returns only the recurring streams of that
        // projection.
        search.setProjectionId(id);
    }

}
