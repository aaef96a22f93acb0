package ch.horizon.ui.finance.view.plan;

import ch.horizon.finance.domain.plan.FinancialGoalSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.view.BaseEntityRelationView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Lists financial goals that belong to one projection, the parent entity of this relation view.
 */
@Component
@Scope("prototype")
@Route(value = "financial-goals", layout = AdminLayout.class)
@RolesAllowed("USER")
public class FinancialGoalRelationView extends BaseEntityRelationView<FinancialGoal, FinancialGoalSearch, FinancialGoalService, Projection, ProjectionSearch, ProjectionService> {

    public FinancialGoalRelationView(FinancialGoalService service, ProjectionService parentService, NavigationService navigationService) {
        super(FinancialGoal.class, FinancialGoalSearch.class, service, ProjectionSearch.class, parentService, navigationService);
    }

    @Override
    protected Class<Projection> getViewRelationClass() {
        return Projection.class;
    }

    @Override
    protected void fillSearchByIdRelation(FinancialGoalSearch search, long relationId) {
        search.setProjectionId(relationId);
    }
}
