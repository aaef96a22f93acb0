/*
 * Supplies the budget overview as a wide dashboard tile. Each call to getStatComponent builds a
 * new panel, activates it so it loads once attached, and wraps it in a titled workbench section.
 * The tile is offered only when the user may open the budget view, and its feature key and order
 * place it among the other providers.
 */
package ch.horizon.ui.finance.dashboard;

import ch.horizon.finance.service.budget.BudgetService;
import ch.horizon.ui.base.dashboard.DashboardContent;
import ch.horizon.ui.base.dashboard.DashboardStatProvider;
import ch.horizon.ui.base.dashboard.DashboardTileSize;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.finance.view.budget.BudgetView;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.server.auth.AccessAnnotationChecker;

import org.springframework.stereotype.Service;

/** Contributes budget overview context to the finance dashboard. */
@Service
public class BudgetDashboardProvider implements DashboardStatProvider {

  private final BudgetService budgets;
  private final BudgetOverviewPreferences preferences;
  private final AccessAnnotationChecker access;

  public BudgetDashboardProvider(
      BudgetService budgets,
      BudgetOverviewPreferences preferences,
      AccessAnnotationChecker access) {
    this.budgets = budgets;
    this.preferences = preferences;
    this.access = access;
  }

  public BudgetOverviewPanel createPanel() {
    return new BudgetOverviewPanel(budgets, preferences);
  }

  @Override
  public Component getStatComponent() {
    // A new panel is built on every call, so getDashboardContent also gets its own instance.
    // activate must follow construction, because the panel fetches nothing until it has been
    // activated.
    BudgetOverviewPanel overview = createPanel();
    overview.activate();
    WorkbenchSupportingSection section = new WorkbenchSupportingSection(overview);
    section
        .bindTitle(new I18nBuilder(section, "budget.overview.").key("title"));
    section.addClassNames("finance-dashboard-section", "budget-dashboard-section");
    return section;
  }

  @Override
  public DashboardContent getDashboardContent() {
    return DashboardContent.body(getStatComponent());
  }

  @Override
  public String getFeatureKey() {
    return "FINANCE_BUDGET";
  }

  @Override
  public Class<? extends Component> getRequiredMenuViewClass() {
    return BudgetView.class;
  }

  @Override
  public boolean hasAccess() {
    // Access is checked against the budget view's annotations, so the tile follows the same rules
    // as the page it links to.
    return access.hasAccess(BudgetView.class);
  }

  @Override
  public DashboardTileSize getTileSize() {
    return DashboardTileSize.WIDE;
  }

  @Override
  public int getOrder() {
    return 3;
  }
}
