/*
 * Relation view at route "financial-goals" that lists the financial goals of one projection, with
 * a name column, an amount column in currency format and a FinancialGoalForm editor. Searches are
 * tied to the parent projection through its id, and ProjectionView is named as the parent view.
 * The form gets a persona data provider for choosing a person. When the editor opens, the form
 * receives the projection first and the goal second. Single-goal loads also fetch the goal's
 * relations, since the form shows them.
 */
package ch.horizon.ui.finance.view.plan;

import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.domain.plan.FinancialGoalSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.view.BaseEntityRelationView;
import ch.horizon.ui.finance.form.plan.FinancialGoalForm;
import ch.horizon.ui.finance.view.projection.ProjectionView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "financial-goals", layout = AdminLayout.class)
@RolesAllowed("USER")
public class FinancialGoalRelationView extends BaseEntityRelationView<FinancialGoal, FinancialGoalSearch, FinancialGoalService, Projection, ProjectionSearch, ProjectionService> {

    public FinancialGoalRelationView(FinancialGoalService service, ProjectionService parentService, PersonaService personaService, NavigationService navigationService) {
        super(FinancialGoal.class, FinancialGoalSearch.class, service, ProjectionSearch.class, parentService, navigationService);
        // The grid is created from the bean type and its automatic columns are removed at once, so
        // only the two columns below are shown.
        var grid = new Grid<>(FinancialGoal.class);
        grid.removeAllColumns();
        grid.addColumn(CashflowSource::getName).setHeader(i18n("name").prefix("financialgoal.form.").get());
        // Headers are resolved once here at construction and are not translated again later in
        // this class.
        grid.addColumn(goal -> FormatUtil.formatCurrency(goal.getAmount())).setHeader(i18n("amount").prefix("financialgoal.form.").get());
        // The form receives a provider backed by the persona service, with a new PersonaSearch as
        // its search, so it can offer persons to choose from.
        initializeRelationView(grid, new FinancialGoalForm(createDataProvider(personaService, PersonaSearch::new)));
        // Added after initializeRelationView, so the delete column comes after the two data
        // columns.
        addDeleteColumn(grid);
    }

    @Override
    protected Class<?> getViewRelationClass() {
        return ProjectionView.class;
    }

    @Override
    protected void fillSearchByIdRelation(FinancialGoalSearch search, long relationId) {
        // The relation id is the projection's id, so the list holds only that projection's goals.
        search.setProjectionId(relationId);
    }

    @Override
    protected void openEditor(FinancialGoal goal) {
        // The form takes its account choices from the projection, so it gets the projection
        // before it reads the goal. Handing it over again afterwards would empty the chosen
        // account, so setEditorStateVisible does not.
        ((FinancialGoalForm) getForm()).setEntityRelation(entityRelation);
        super.openEditor(goal);
    }

    @Override
    protected void setEditorStateVisible() {
    }

    @Override
    protected FinancialGoalSearch getSearchById(Long id) {
        FinancialGoalSearch search = super.getSearchById(id);
        // The form shows the person and the account, so they are fetched with the goal.
        search.setFetchRelations(true);
        return search;
    }
}
