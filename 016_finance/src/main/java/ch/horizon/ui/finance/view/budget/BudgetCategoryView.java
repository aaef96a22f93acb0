/*
 * Runs the budget category administration screen, which shows categories either as a sorted,
 * filterable flat grid or as a tree grouped by usage. The inventory signal holds the category tree
 * loaded from the reference service. It is reloaded after saves, deletes, archiving and suggestion
 * creation, and it also feeds the icon map and the parent labels. One signal effect rebuilds the
 * hierarchy rows from the inventory, the filter text, the status and the usage choice, and reports
 * a row count. A second effect reruns the list query whenever status or usage changes, and
 * getSearchGrid turns those values into search criteria. The actions method builds the row buttons
 * shared by the grid, the hierarchy panel and the mobile cards.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.budget.BudgetCategorySearch;
import ch.horizon.finance.dto.budget.BudgetCategoryNode;
import ch.horizon.finance.model.budget.BudgetCategory;
import ch.horizon.finance.model.budget.BudgetCategoryUsage;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.service.budget.BudgetCategoryService;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.IconTextRenderer;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.WorkbenchChoiceFilter;
import ch.horizon.ui.base.workbench.WorkbenchChoiceFilterBar;
import ch.horizon.ui.base.workbench.WorkbenchGridAction;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.WorkbenchHierarchyPanel;
import ch.horizon.ui.base.workbench.WorkbenchViewSwitcher;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.dialog.budget.BudgetCategorySuggestionsDialog;
import ch.horizon.ui.finance.form.budget.BudgetCategoryForm;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Route(value = "budget-categories", layout = AdminLayout.class)
@Uses(TreeGrid.class)
@RolesAllowed("USER")
@MenuEntry(icon = VaadinIcon.TAGS, titleKey = "finance.layout.menu.budget-categories", order = 16, featureKey = "FINANCE_BUDGET", parentTitleKey = "finance.layout.menu.budget")
public class BudgetCategoryView extends FlowWorkbenchEntityView<BudgetCategory, BudgetCategory, BudgetCategorySearch, BudgetCategoryService> {

  private final BudgetReferenceService references;
  /**
   * Full category tree from references.categoryTree(); it is the single source for hierarchy rows,
   * icons and parent labels, and stays empty until the constructor calls reloadInventory.
   */
  private final ValueSignal<List<BudgetCategoryNode>> inventory = new ValueSignal<>(List.of());
  /**
   * Holds one of "active", "archived" or "all", matching the status filter items; "active" is the
   * default that clearAdditionalWorkbenchFilters restores.
   */
  private final ValueSignal<String> status = new ValueSignal<>("active");
  /**
   * Holds "all", "income" or "expense"; getSearchGrid uppercases the non-"all" values into
   * BudgetDirection names.
   */
  private final ValueSignal<String> usageFilter = new ValueSignal<>("all");
  /**
   * Recomputed only when inventory changes and cached; renderers read it with peek so drawing a
   * row does not subscribe to it.
   */
  private final Signal<Map<Long, VaadinIcon>> categoryIcons = Signal.cached(Signal.computed((SignalComputation<Map<Long, VaadinIcon>>) () -> BudgetIconSupport.categoryIcons(inventory.get())));
  /**
   * Last list-mode count passed to onGridDataCountChanged; -1 until the first report.
   */
  private final ValueSignal<Integer> listCount = new ValueSignal<>(-1);
  private final WorkbenchHierarchyPanel<BudgetCategoryNode> hierarchy;
  /**
   * Assigned in addToolbarComponentsPrefix; createToolbar reads its parent after
   * super.createToolbar returns, so it must be set by then.
   */
  private WorkbenchChoiceFilterBar choiceFilters;

  public BudgetCategoryView(BudgetCategoryService service, BudgetReferenceService references, NavigationService navigationService) {
    super(BudgetCategory.class, BudgetCategorySearch.class, service, navigationService, "budget-category");
    this.references = references;
    // The tree is built from id and parentId, row buttons use the desktop action set, activating a
    // node opens its editor, and icons come from the cached map with TAGS as fallback.
    this.hierarchy = new WorkbenchHierarchyPanel<>("finavita.budget-categories.presentation", BudgetCategoryNode::id, BudgetCategoryNode::parentId,
            this::hierarchyLabel, node -> actions(node, false), this::openNode, getViewState().editorOpenSignal(),
            node -> categoryIcons.peek().getOrDefault(node.id(), VaadinIcon.TAGS));
    // Three matches the largest desktop action set (child, archive, open) and the width given to
    // the grid action column.
    this.hierarchy.setDirectActionCount(3);
    this.hierarchy.expandNewRoots();
    bindClassName("flow-reference-hierarchy-mode", hierarchy.hierarchySignal());
    initialize();
    // Loads the tree before the effects below run for the first time.
    reloadInventory();
    var filter = valueSignal(getFilterText());
    // Reruns when the inventory, filter text, status, usage, hierarchy mode or listCount changes.
    // It calls super.onGridDataCountChanged directly because this class's override only stores
    // into listCount, which this effect reads. Hierarchy mode reports the visible node count, list
    // mode the stored query count.
    Signal.effect(this, () -> {
      var rows = visibleNodes(inventory.get(), filter.get(), status.get());
      hierarchy.setRows(groupedHierarchy(rows), !filter.get().isBlank());
      super.onGridDataCountChanged(hierarchy.hierarchySignal().get() ? rows.size() : listCount.get());
    });
    // Subscribes only to status and usage; updateList runs untracked so signals read during the
    // query do not become dependencies of this effect.
    Signal.effect(this, () -> {
      status.get();
      usageFilter.get();
      Signal.untracked(() -> {
        updateList();
        return null;
      });
    });
  }

  @Override
  public boolean useReferenceWorkbench() { return true; }

  @Override
  public double getMinimumTableWidthRem() { return 50; }

  @Override
  protected void configureView() {
    var grid = new Grid<>(BudgetCategory.class, false);
    grid.addColumn(IconTextRenderer.create(entity -> categoryIcons.peek().getOrDefault(entity.getId(), VaadinIcon.TAGS),
            BudgetCategory::getLabel)).setKey("name").setSortable(true).setWidth("14rem").setFlexGrow(2);
    // Parent name is looked up in the inventory rather than read from the fetched parent entity.
    grid.addColumn((Serializable & ValueProvider<BudgetCategory, String>) entity -> parentLabel(node(entity)))
            .setKey("parent").setWidth("9rem").setFlexGrow(1);
    // Usage labels come from keys such as "usage.INCOME", built from the enum name.
    grid.addColumn((Serializable & ValueProvider<BudgetCategory, String>) entity -> i18n("usage." + entity.getUsage().name()).get())
            .setKey("usage").setWidth("10rem").setFlexGrow(0);
    grid.addComponentColumn((Serializable & ValueProvider<BudgetCategory, Component>) entity -> BadgeUtil.createBadge(
            i18n(entity.isArchived() ? "archived" : "active").get(),
            entity.isArchived() ? BadgeUtil.BadgeStyle.CONTRAST : BadgeUtil.BadgeStyle.SUCCESS)).setKey("status")
            .setWidth("6rem").setFlexGrow(0);
    WorkbenchGridActions.configureDirectActionColumn(grid.addComponentColumn(
            (Serializable & ValueProvider<BudgetCategory, Component>) entity -> actions(node(entity), false)), 3)
            .setKey("actions");
    // The form's archive callback is converted to a node so it goes through the same confirmation
    // path as the row action.
    initializeView(grid, new BudgetCategoryForm(references, node -> archive(node(node))));
    grid.sort(GridSortOrder.asc(grid.getColumnByKey("name")).build());
  }

  @Override
  protected Component createHeader() {
    Div header = (Div) super.createHeader();
    FinanceHeaderIllustration.addTo(header, "budget-categories", i18n("introduction"));
    return header;
  }

  @Override
  protected void configureReferenceHeaderActions(Div actions) {
    Button suggestions = new Button();
    i18n("suggestions.open").bindText(suggestions);
    suggestions.setIcon(VaadinIcon.LIGHTBULB.create());
    suggestions.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    // Disabled for demo users, matching the write checks on row actions.
    suggestions.setEnabled(!DemoAccess.isDemo());
    // The dialog receives the current inventory snapshot. After creation, the view reloads the
    // tree, resets the status to active, clears the text filter and refreshes the list explicitly,
    // in case the status effect does not rerun.
    suggestions.addClickListener(event -> new BudgetCategorySuggestionsDialog(references, inventory.peek(), null, created -> {
      reloadInventory();
      status.set("active");
      getFilterText().clear();
      updateList();
    }).open());
    setPersistentWorkbenchContextAction(suggestions);
  }

  @Override
  protected Component createToolbar() {
    var toolbar = super.createToolbar();
    ((FormLayout) choiceFilters.getParent().orElseThrow()).setColspan(choiceFilters, 3);
    return toolbar;
  }

  @Override
  protected void addToolbarComponentsPrefix(FormLayout toolbar) {
    var statusFilter = new WorkbenchChoiceFilter<String>();
    statusFilter.setItems("active", "archived", "all");
    statusFilter.setItemLabelGenerator((Serializable & ItemLabelGenerator<String>) value -> i18n("status." + value).get());
    // Null selections are ignored so the signal always keeps one of the three items.
    bindValueState(statusFilter, status, value -> { if (value != null) status.set(value); });
    var usageFilter = new WorkbenchChoiceFilter<String>();
    usageFilter.setItems("all", "income", "expense");
    usageFilter.setItemLabelGenerator((Serializable & ItemLabelGenerator<String>) value -> i18n("filter." + value).get());
    // The local usageFilter shadows the field; this.usageFilter is the signal.
    bindValueState(usageFilter, this.usageFilter, value -> { if (value != null) this.usageFilter.set(value); });
    choiceFilters = new WorkbenchChoiceFilterBar();
    choiceFilters.addFilter(statusFilter, i18n("status"));
    choiceFilters.addFilter(usageFilter, i18n("usage"));
    toolbar.add(choiceFilters);
  }

  @Override
  protected void addViewLayoutComponents(Component header, Component toolbar, Component gridContainer) {
    var modes = WorkbenchViewSwitcher.create(hierarchy.modes());
    // The mode switcher is hidden while the editor is open.
    modes.bindVisible(getViewState().editorOpenSignal().map(open -> !open));
    add(header, modes, toolbar, gridContainer);
  }

  @Override
  protected void addWorkbenchGridPanelContent(Div container) {
    hierarchy.configurePanel(container);
    container.add(hierarchy);
  }

  @Override
  protected Optional<MobileEntityCardDefinition<BudgetCategory>> getMobileCardDefinition() {
    // Mobile cards show flat rows sorted by name, and the header uses the mobile action set, which
    // has no open button.
    return Optional.of(MobileEntityCardDefinition.builder((Serializable & SerializableFunction<BudgetCategory, String>) BudgetCategory::getLabel)
            .addTextField((Serializable & SerializableSupplier<String>) () -> i18n("usage").get(),
                    (Serializable & SerializableFunction<BudgetCategory, String>) value -> i18n("usage." + value.getUsage().name()).get())
            .addLabeledTextField((Serializable & SerializableSupplier<String>) () -> i18n("parent.short").get(),
                    (Serializable & SerializableFunction<BudgetCategory, String>) entity -> parentLabel(node(entity)))
            .addTextField((Serializable & SerializableSupplier<String>) () -> i18n("status").get(),
                    (Serializable & SerializableFunction<BudgetCategory, String>) entity -> i18n(entity.isArchived() ? "archived" : "active").get())
            .withHeaderAction((Serializable & SerializableFunction<BudgetCategory, Component>) entity -> actions(node(entity), true))
            .addSortOption("name", (Serializable & SerializableSupplier<String>) () -> i18n("name").get())
            .defaultSort("name", SortDirection.ASCENDING).summaryFieldLimit(3).flatRows().fillAvailableHeight().build());
  }

  @Override
  protected BudgetCategorySearch getSearchGrid() {
    var search = super.getSearchGrid();
    // "all" maps to null (no archive restriction), "archived" to true and "active" to false.
    search.setArchived("all".equals(status.peek()) ? null : "archived".equals(status.peek()));
    search.setFetchParent(true);
    if (!"all".equals(usageFilter.peek())) {
      // For example, "expense" becomes BudgetDirection.EXPENSE; "all" leaves the direction unset.
      search.setDirection(BudgetDirection.valueOf(usageFilter.peek().toUpperCase(Locale.ROOT)));
    }
    return search;
  }

  @Override
  protected BudgetCategorySearch getSearchById(Long id) {
    var search = super.getSearchById(id);
    search.setFetchParent(true);
    return search;
  }

  @Override
  protected boolean showWorkbenchToolbarWhenEmpty() { return true; }

  @Override
  protected boolean hasActiveWorkbenchFilters() {
    // Counts as filtered whenever status or usage differs from the defaults "active" and "all".
    return super.hasActiveWorkbenchFilters() || !"active".equals(status.peek()) || !"all".equals(usageFilter.peek());
  }

  @Override
  protected void clearAdditionalWorkbenchFilters() {
    // Restoring the defaults triggers the status/usage effect and so a new list query.
    status.set("active");
    usageFilter.set("all");
  }

  @Override
  protected void onGridDataCountChanged(int size) { listCount.set(size); }

  @Override
  protected String getCollectionCountLabel(int itemCount) {
    // A count of 1 uses "count.one"; 0, 2 or any other value uses "count.many".
    return i18n(itemCount == 1 ? "count.one" : "count.many").params(itemCount).get();
  }

  @Override
  protected void persistEntity(BudgetCategory entity) {
    super.persistEntity(entity);
    // Reloads so the tree, icons and parent labels reflect the saved row.
    reloadInventory();
  }

  @Override
  protected void removeEntity(BudgetCategory entity) {
    super.removeEntity(entity);
    // Reloads so the removed row disappears from the tree and from parent lookups.
    reloadInventory();
  }

  private void reloadInventory() {
    inventory.set(references.categoryTree());
  }

  private void openNode(BudgetCategoryNode node) {
    // Only ids above zero are looked up, so the synthetic usage group nodes (-1, -2, -3) open
    // nothing.
    if (node.id() > 0) getService().getEntity(node.id()).ifPresent(entity -> navigate(entity));
  }

  private Div actions(BudgetCategoryNode node, boolean mobile) {
    // Group nodes get an empty action container.
    if (node.id() < 0) return new Div();
    var writable = !DemoAccess.isDemo();
    List<WorkbenchGridAction> secondary;
    // Archived categories offer only delete; active ones offer add-child and archive. All of these
    // are disabled in demo mode through writable.
    if (node.archived()) {
      secondary = List.of(new WorkbenchGridAction(VaadinIcon.TRASH, i18n("delete").get(),
              () -> getService().getEntity(node.id()).ifPresent(entity -> confirmDeleteFromCollection(entity)),
              writable, true));
    } else {
      secondary = List.of(new WorkbenchGridAction(VaadinIcon.PLUS, i18n("child").get(), () -> createChild(node), writable, false),
              new WorkbenchGridAction(VaadinIcon.ARCHIVE, i18n("archive").prefix("budget.").get(), () -> archive(node), writable, false));
    }
    // Mobile omits the open action, since the card itself handles navigation.
    if (mobile) return WorkbenchGridActions.createDirect(secondary);
    var direct = new java.util.ArrayList<>(secondary);
    // Open stays enabled even in demo mode because it only reads.
    direct.add(new WorkbenchGridAction(VaadinIcon.ANGLE_RIGHT, i18n("open").get(), () -> openNode(node), true, false));
    return WorkbenchGridActions.createDirect(direct);
  }

  private void createChild(BudgetCategoryNode parent) {
    // The new child inherits the parent's usage, and its parent is an id-only stub entity.
    runAfterUnsavedChangesCheck(() -> {
      var child = new BudgetCategory();
      child.setUsage(parent.usage());
      var parentEntity = new BudgetCategory();
      parentEntity.setId(parent.id());
      child.setParent(parentEntity);
      openEditor(child);
    });
  }

  private void archive(BudgetCategoryNode node) {
    runAfterUnsavedChangesCheck(() -> new ConfirmDialog(i18n("archive").prefix("budget.").get(),
            i18n("archive.help").get(), i18n("confirm").prefix("budget.").get(), i18n("cancel").prefix("budget.").get(), () -> {
      try {
        // Id and version are sent together, so a category changed elsewhere in the meantime
        // surfaces as ConcurrencyFailureException.
        references.archiveCategory(node.id(), node.version());
        reloadInventory();
        // Refreshes both the tree and the list before closing the editor that may show the
        // archived row.
        updateList();
        closeEditor();
      } catch (DemoWriteDeniedException exception) {
        NotificationUtil.showError(i18n("demo").prefix("budget.").get());
      } catch (ConcurrencyFailureException exception) {
        NotificationUtil.showError(i18n("conflict").get());
      } catch (IllegalArgumentException exception) {
        NotificationUtil.showError(i18n("validation.children").get());
      }
    }).open());
  }

  private BudgetCategoryNode node(BudgetCategory entity) {
    // Copies id, version, label, usage, parent id (null for a root), archived flag and icon, so
    // entity rows can use the node-based helpers.
    return new BudgetCategoryNode(entity.getId(), entity.getVersion(), entity.getLabel(), entity.getUsage(),
            entity.getParent() == null ? null : entity.getParent().getId(), entity.isArchived(), entity.getIcon());
  }

  private String parentLabel(BudgetCategoryNode entity) {
    // Linear scan of the inventory; a null parentId or a parent not found in the inventory falls
    // back to the "root" label.
    return inventory.peek().stream().filter(candidate -> candidate.id().equals(entity.parentId()))
            .map(BudgetCategoryNode::label).findFirst().orElseGet(() -> i18n("root").get());
  }

  private String hierarchyLabel(BudgetCategoryNode node) {
    // Group nodes already carry a translated label and are never marked archived.
    if (node.id() < 0) {
      return node.label();
    }
    // For example, an archived "Food" shows as "Food · " followed by the translated "archived"
    // text.
    return node.label() + (node.archived() ? " · " + i18n("archived").get() : "");
  }

  private List<BudgetCategoryNode> groupedHierarchy(List<BudgetCategoryNode> rows) {
    // Ids of the filtered rows decide whether a row's parent is shown or whether the row must be
    // lifted under a group.
    var visibleIds = rows.stream().map(BudgetCategoryNode::id).collect(java.util.stream.Collectors.toSet());
    List<BudgetCategoryNode> hierarchy = new java.util.ArrayList<>();
    for (var usage : List.of(BudgetCategoryUsage.INCOME, BudgetCategoryUsage.EXPENSE, BudgetCategoryUsage.BOTH)) {
      // Usage group nodes get negative ids so they never collide with stored categories
      var groupId = -1L - usage.ordinal();
      // A root is a row of this usage that has no parent or whose parent was filtered out; such
      // rows are re-parented to the group node.
      var roots = rows.stream().filter(row -> row.usage() == usage
              && (row.parentId() == null || !visibleIds.contains(row.parentId()))).toList();
      // Usages without roots get no group node.
      if (roots.isEmpty()) {
        continue;
      }
      hierarchy.add(new BudgetCategoryNode(groupId, 0, i18n("group." + usage.name()).get(), usage, null, false));
      for (var root : roots) {
        hierarchy.add(new BudgetCategoryNode(root.id(), root.version(), root.label(), root.usage(), groupId, root.archived(), root.icon()));
      }
    }
    // Rows whose parent is visible keep their real parent and follow all group entries in the
    // sorted input order.
    rows.stream().filter(row -> row.parentId() != null && visibleIds.contains(row.parentId())).forEach(hierarchy::add);
    return hierarchy;
  }

  private List<BudgetCategoryNode> visibleNodes(List<BudgetCategoryNode> source, String filter, String status) {
    // Read with get so the first constructor effect also reruns when usage changes.
    var usage = usageFilter.get();
    Map<Long, BudgetCategoryNode> byId = new java.util.HashMap<>();
    source.forEach(node -> byId.put(node.id(), node));
    Set<Long> visible = new java.util.HashSet<>();
    for (var node : source) {
      // A node is skipped if its archive state differs from the status, if its usage differs from
      // the usage filter (BOTH always passes), or if its lowercased label does not contain the
      // stripped, lowercased filter text. An empty filter matches every label.
      if ((!"all".equals(status) && node.archived() != "archived".equals(status))
              || !"all".equals(usage) && node.usage() != BudgetCategoryUsage.BOTH && !node.usage().name().equalsIgnoreCase(usage)
              || !node.label().toLowerCase(getLocale()).contains(filter.strip().toLowerCase(getLocale()))) {
        continue;
      }
      // Keep every ancestor of a match visible
      var current = node;
      while (current != null && visible.add(current.id())) current = byId.get(current.parentId());
    }
    // Sorted by locale-aware label and then by id, so equal labels keep a stable order;
    // groupedHierarchy keeps this order inside each group.
    return source.stream().filter(node -> visible.contains(node.id()))
            .sorted(Comparator.comparing(BudgetCategoryNode::label, Collator.getInstance(getLocale()))
                    .thenComparing(BudgetCategoryNode::id)).toList();
  }

  @Override
  protected void translateView() {
    super.translateView();
    // Guards against being called before the hierarchy panel or the grid exists.
    if (hierarchy != null) hierarchy.translate(key -> i18n(key).get());
    if (getGrid() != null) {
      for (var key : List.of("name", "parent", "usage", "status")) getGrid().getColumnByKey(key).setHeader(i18n(key).get());
      // Reapplies the three-action column setup after the headers are retranslated.
      WorkbenchGridActions.configureDirectActionColumn(getGrid().getColumnByKey("actions"), 3);
    }
    getAddButton().setText(i18n("create").get());
  }

  @Override
  public String getI18nPrefix() {
    // Prefixes every i18n key used in this view, so "usage" resolves as "budget.category.usage".
    return "budget.category.";
  }
}
