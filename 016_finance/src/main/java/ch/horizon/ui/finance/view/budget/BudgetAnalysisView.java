/*
 * Vaadin route that analyses one budget with income, expense and surplus cards, a monthly or
 * yearly switch, insight, flow and surplus panels, a payment calendar and grouped balances. State
 * is held in signals: the loaded snapshot, the combo box summary, the annual flag and the grouping
 * dimension. An effect on the content div re-renders the whole page whenever the snapshot or the
 * annual flag changes. A second effect, inside the grouped section, rebuilds only that panel when
 * the grouping changes. beforeEnter picks the budget from the query or falls back to the first
 * listed one, and the entry editor and surplus panel push saved snapshots back through select.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetPaymentMonth;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.dto.budget.BudgetSummary;
import ch.horizon.finance.service.budget.BudgetCommandService;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.finance.service.budget.BudgetService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.components.KpiComparisonLayout;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.WorkbenchListEmptyState;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchViewSwitcher;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouterLink;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;
import jakarta.persistence.EntityNotFoundException;

import java.math.BigDecimal;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/** Auswertung eines Budgets mit Kennzahlen, Zahlungskalender und gruppierter Übersicht. */
@Service
@Scope("prototype")
@Route(value = "budget-analysis", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
    icon = VaadinIcon.PIE_CHART,
    titleKey = "budget.analysis.menu",
    order = 5,
    featureKey = "FINANCE_BUDGET",
    parentTitleKey = "finance.layout.menu.analysis")
public class BudgetAnalysisView extends BaseView {

  private final BudgetService budgets;
  private final BudgetCommandService commands;
  private final BudgetReferenceService references;
  /**
   * Snapshot being rendered; null makes render show only the header and the first-use empty state.
   */
  private final ValueSignal<BudgetSnapshot> current = new ValueSignal<>(null);
  private final ValueSignal<BudgetSummary> selected = new ValueSignal<>(null);
  /**
   * False means monthly figures; the period tabs set it, and the render effect reruns on each
   * change.
   */
  private final ValueSignal<Boolean> annual = new ValueSignal<>(false);
  /**
   * Holds one of "areas", "categories" or "accounts". render does not reset it, so the chosen
   * grouping tab survives a full re-render.
   */
  private final ValueSignal<String> grouping = new ValueSignal<>("areas");
  private final Div content = new Div();
  private final ComboBox<BudgetSummary> selector = new ComboBox<>();
  /**
   * Key of the last entry saved through editEntry, handed to every BudgetAreaOverview that is
   * built afterwards.
   */
  private String editedEntryKey;

  public BudgetAnalysisView(
      BudgetService budgets,
      BudgetCommandService commands,
      BudgetReferenceService references,
      NavigationService navigation) {
    super(navigation);
    this.budgets = budgets;
    this.commands = commands;
    this.references = references;
    addClassNames(
        "flow-workbench",
        "finance-workbench",
        "flow-reference-workbench",
        "budget-workbench");
    setHeight(null);
    selector.setWidth("18rem");
    selector.setMaxWidth("100%");
    i18n("select").bindProperty(selector, "ariaLabel");
    selector.setItemLabelGenerator(
        (ItemLabelGenerator<BudgetSummary>)
            value -> BudgetLabelSupport.summary(value, i18n("people.none").get()));
    // Lazy fetch: the typed filter text, or "" when none, and the grid-style page and page size
    // map straight onto a PageRequest.
    selector.setItems(
        (CallbackDataProvider.FetchCallback<BudgetSummary, String>)
            query ->
                budgets
                    .list(
                        query.getFilter().orElse(""),
                        false,
                        PageRequest.of(query.getPage(), query.getPageSize()))
                    .stream());
    // The snapshot is loaded only when the chosen id differs from the current one. For example,
    // select on budget 7 sets current first, so the summary it pushes finds id 7 already loaded
    // and triggers no second load or re-render.
    bindValueState(
        selector,
        selected,
        value -> {
          selected.set(value);
          if (value != null && (current.peek() == null || !value.id().equals(current.peek().id()))) {
            current.set(budgets.load(value.id()));
          }
        });
    content.setWidthFull();
    add(content);
    // Reading both signals with get() registers them, so changing either one reruns render; the
    // effect is tied to the content component.
    Signal.effect(content, () -> render(current.get(), annual.get()));
  }

  @Override
  public void beforeEnter(BeforeEnterEvent event) {
    super.beforeEnter(event);
    // A missing "budget" parameter skips straight to the first-budget fallback.
    String id = event.getLocation().getQueryParameters().getSingleParameter("budget").orElse(null);
    if (id != null) {
      // Long.valueOf throws NumberFormatException, an IllegalArgumentException, for text such as
      // "abc". A missing id raises EntityNotFoundException. Both clear current and fall through to
      // the fallback.
      try {
        select(budgets.load(Long.valueOf(id)));
        return;
      } catch (IllegalArgumentException | EntityNotFoundException ignored) {
        current.set(null);
      }
    }
    // A page of size 1 yields the first budget in list order. With no budgets, current stays as it
    // was, null on first entry.
    var page = budgets.list("", false, PageRequest.of(0, 1));
    if (!page.isEmpty()) {
      select(budgets.load(page.getContent().getFirst().id()));
    }
  }

  /**
   * Sets current before selected so the selector callback sees a matching id and skips a reload;
   * the summary is rebuilt from the snapshot so the combo box can display it.
   */
  private void select(BudgetSnapshot snapshot) {
    current.set(snapshot);
    selected.set(
        new BudgetSummary(
            snapshot.id(),
            snapshot.draft().name(),
            snapshot.draft().referenceYear(),
            snapshot.archived(),
            snapshot.personas()));
  }

  @Override
  protected void onBeforeLeave(BeforeLeaveEvent event) {
    // Leaving is delegated to the editor navigation helper together with the translated
    // discard-dialog texts.
    BudgetEditorNavigation.beforeLeave(
        this,
        event,
        i18n("discard.title").get(),
        i18n("discard.body").get(),
        i18n("discard.confirm").get(),
        i18n("cancel").get());
  }

  /**
   * Clears and rebuilds everything each time. A budget whose entries are all groups counts as
   * empty: entries [group A, group B] give noneMatch(!group) == true, so the empty-state class and
   * branch apply.
   */
  private void render(BudgetSnapshot snapshot, boolean yearly) {
    content.removeAll();
    setClassName("flow-reference-empty", snapshot == null || snapshot.draft().entries().stream().noneMatch(e -> !e.group()));
    setClassName("flow-reference-first-use", snapshot == null);
    var back = new Button(
        i18n("analysis.back").get(),
        VaadinIcon.PENCIL.create(),
        event ->
            getUI()
                .ifPresent(
                    ui ->
                        ui.navigate(
                            BudgetView.class,
                            snapshot == null
                                ? QueryParameters.empty()
                                : QueryParameters.simple(
                                    Map.of("budget", snapshot.id().toString())))));
    // Without a snapshot there is no budget to open, so the edit button is hidden.
    back.setVisible(snapshot != null);
    var header = new WorkbenchPageHeader(back, false);
    header.setText(i18n("analysis.title").get(), i18n("analysis.description").get());
    FinanceHeaderIllustration.addTo(header, "budget-analysis", i18n("analysis.intro"));
    content.add(header);
    // No budget at all: the "budget." empty state always allows creation (unless demo) and opens
    // BudgetView without parameters; the selector is never added.
    if (snapshot == null) {
      addEmptyState("budget.", true, () -> getUI().ifPresent(ui -> ui.navigate(BudgetView.class)));
      return;
    }
    selector.setWidthFull();
    var filters = new WorkbenchSupportingSection(selector);
    filters.bindTitle(i18n("selection"));
    filters.useAccessibleHeading();
    filters.addClassName("budget-selection");
    content.add(filters);
    // Only group entries: the "budget.analysis." empty state offers editing only for non-archived
    // budgets and opens this budget in BudgetView.
    if (snapshot.draft().entries().stream().noneMatch(e -> !e.group())) {
      addEmptyState(
          "budget.analysis.",
          !snapshot.archived(),
          () ->
              getUI()
                  .ifPresent(
                      ui ->
                          ui.navigate(
                              BudgetView.class,
                              QueryParameters.simple(
                                  Map.of("budget", snapshot.id().toString())))));
      return;
    }
    var month = new Tab(i18n("period.month").get());
    var year = new Tab(i18n("period.year").get());
    var periods = new Tabs(month, year);
    periods.setSelectedTab(yearly ? year : month);
    // Setting annual triggers the render effect, which rebuilds the whole page with the other
    // period.
    periods.addSelectedChangeListener(event -> annual.set(event.getSelectedTab() == year));
    content.add(WorkbenchViewSwitcher.create(periods));
    var balance = snapshot.summary();
    var surplus = balance.monthlySurplus();
    var metrics = new KpiComparisonLayout(3, 48, 28);
    metrics.addClassName("budget-metrics");
    metrics.add(
        metric(
            snapshot,
            "income",
            VaadinIcon.COINS,
            balance.monthlyIncome(),
            balance.annualIncome()),
        metric(
            snapshot,
            "expenses",
            VaadinIcon.WALLET,
            balance.monthlyExpenses(),
            balance.annualExpenses()),
        metric(
            snapshot,
            balance.unknownCount() > 0 ? "provisional" : surplus.signum() < 0 ? "deficit" : "surplus",
            VaadinIcon.PIGGY_BANK,
            surplus,
            balance.annualSurplus()));
    content.add(metrics);
    if (balance.unknownCount() > 0) {
      content.add(new Paragraph(i18n("unknown").params(balance.unknownCount()).get()));
    }
    content.add(
        new WorkbenchSupportingSection(
            new BudgetInsightPanel(snapshot, entry -> editEntry(snapshot, entry))));
    content.add(new WorkbenchSupportingSection(new BudgetFlowPanel(snapshot, yearly)));
    // The surplus panel receives select so it can replace the shown snapshot, which re-renders
    // through the current signal.
    content.add(
        new WorkbenchSupportingSection(new BudgetSurplusPanel(snapshot, budgets, this::select)));
    var comparison = new RouterLink(i18n("comparison.open").get(), BudgetComparisonView.class);
    comparison.setQueryParameters(
        QueryParameters.simple(Map.of("budget", snapshot.id().toString())));
    content.add(comparison);
    content.add(paymentCalendar(snapshot));
    // Adds the grouping tabs and their own effect-driven panel after the calendar.
    buildGroupedBalances(snapshot, yearly);
    content.add(new Paragraph(i18n("average").get()));
  }

  /**
   * The prefix selects the empty-state texts. Creation is offered only when editable and not in
   * demo access, and the state is shown as zero items that are not loading.
   */
  private void addEmptyState(String prefix, boolean editable, java.lang.Runnable open) {
    var empty =
        new WorkbenchListEmptyState(
            prefix,
            this::getSafeTranslation,
            Signal.computed(() -> false),
            Signal.computed(() -> editable && !DemoAccess.isDemo()),
            () -> true,
            open,
            () -> {});
    empty.update(0, false);
    Div surface = new Div(empty);
    surface.addClassNames(
        "flow-workbench-section",
        "flow-entity-workbench-section",
        "flow-workbench-section-standalone",
        "budget-empty");
    content.add(surface);
  }

  /** Öffnet den Editor für einen Eintrag und übernimmt danach den gespeicherten Stand. */
  private void editEntry(BudgetSnapshot snapshot, BudgetEntry entry) {
    // On save the entry key is remembered before select, so the re-render that select triggers
    // already hands the key to the grouped overview.
    BudgetEntryEditor.open(
        i18n("edit").get(),
        references,
        commands,
        snapshot,
        entry,
        saved -> {
          editedEntryKey = entry.key();
          select(saved);
        });
  }

  /**
   * The headline value follows annual.peek(), and the secondary text shows the other period. With
   * monthly 200, annual 2400 and yearly mode, the card shows 2400 and the monthly line shows 200.
   */
  private KpiCard metric(
      BudgetSnapshot snapshot,
      String label,
      VaadinIcon icon,
      BigDecimal amount,
      BigDecimal extrapolatedAmount) {
    return new KpiCard(
            icon,
            i18n(label).get() + "\n" + i18n(annual.peek() ? "perYear" : "perMonth").get(),
            "")
        .withLeadingIcon()
        .withFlatSurface()
        .withSensitiveValue(annual.peek() ? extrapolatedAmount : amount, snapshot.draft().currency(), null)
        .withSingleLineValue()
        .withValueColorError(amount.signum() < 0)
        .withValueColorSuccess(label.equals("surplus") && amount.signum() > 0)
        .withSecondaryText(
            i18n(annual.peek() ? "analysis.monthly" : "analysis.yearly")
                .params(
                    FormatUtil.formatCurrency(
                        annual.peek() ? amount : extrapolatedAmount,
                        snapshot.draft().currency()))
                .get())
        .withSensitiveSecondary(true);
  }

  private Component paymentCalendar(BudgetSnapshot snapshot) {
    // The missing month keys are entry keys, so the names listed below are those entries not
    // placed in any month.
    var plan = BudgetAnalysisPresenter.calendar(snapshot);
    var body = new Div(new Paragraph(i18n("calendar.description").get()));
    body.setId("budget-payments");
    if (!plan.missingMonthKeys().isEmpty()) {
      body.add(new Paragraph(i18n("calendar.missing").params(plan.missingMonthKeys().size()).get()));
      var names =
          snapshot.draft().entries().stream()
              .filter(entry -> plan.missingMonthKeys().contains(entry.key()))
              .map(BudgetEntry::name)
              .collect(Collectors.joining(", "));
      body.add(new Paragraph(names));
    }
    var grid = new Grid<BudgetPaymentMonth>();
    grid.setSelectionMode(Grid.SelectionMode.NONE);
    grid.setAllRowsVisible(true);
    grid.setWidthFull();
    grid.addClassName("budget-payment-grid");
    grid.addComponentColumn(
            (ValueProvider<BudgetPaymentMonth, Component>)
                item -> {
                  Span name = new Span(item.month().getDisplayName(TextStyle.FULL, getLocale()));
                  // A month is badged provisional if it has unknown amounts or if any entry lacks
                  // months at all. In the latter case every row carries the badge.
                  if (item.unknownAmounts() <= 0 && plan.missingMonthKeys().isEmpty()) {
                    return name;
                  }
                  return new Div(
                      name,
                      BadgeUtil.createBadge(
                          i18n("calendar.provisional").get(),
                          BadgeUtil.BadgeStyle.CONTRAST));
                })
        .setHeader(i18n("calendar.month").get())
        .setFlexGrow(1)
        .setWidth("10rem");
    // amounts and amountKeys are matched by index (income, expenses, remaining), so both must keep
    // the same order.
    List<Function<BudgetPaymentMonth, BigDecimal>> amounts =
        List.of(BudgetPaymentMonth::income, BudgetPaymentMonth::expenses, BudgetPaymentMonth::remaining);
    var amountKeys = new String[] {"income", "expenses", "remaining"};
    for (var i = 0; i < amountKeys.length; i++) {
      // A per-iteration copy is needed because the lambda cannot capture the changing loop index.
      var amount = amounts.get(i);
      grid.addComponentColumn(
              (ValueProvider<BudgetPaymentMonth, Component>)
                  item -> {
                    var value = amount.apply(item);
                    var span =
                        new Span(
                            FormatUtil.formatCurrency(value, snapshot.draft().currency()));
                    span.addClassNames("sensitive-data", "budget-amount");
                    // Negative values get an extra class, e.g. a remaining amount of -120 in a
                    // month whose expenses exceed its income.
                    span.setClassName("budget-payment-negative", value.signum() < 0);
                    return span;
                  })
          .setHeader(i18n("calendar." + amountKeys[i]).get())
          .setTextAlign(ColumnTextAlign.END)
          .setFlexGrow(0)
          .setWidth("10rem")
          .setAutoWidth(true);
    }
    grid.setItems(plan.months());
    body.add(grid);
    var section = new WorkbenchSupportingSection(body);
    // The title carries the reference year and the currency code.
    section.bindTitle(
        i18n("calendar.title")
            .params(
                Integer.toString(snapshot.draft().referenceYear()),
                snapshot.draft().currency().name()));
    return section;
  }

  /** Fügt die Tabs zur Gruppierung und das davon abhängige Übersichtspanel hinzu. */
  private void buildGroupedBalances(BudgetSnapshot snapshot, boolean yearly) {
    // The array order must match the tab order, because the listener maps the selected index back
    // into this array.
    var dimensions = new String[] {"areas", "categories", "accounts"};
    var switcher = new Tabs();
    switcher.addClassName("budget-analysis-grouping-tabs");
    switcher.getElement().setAttribute("aria-label", i18n("analysis.grouping").get());
    for (var dimension : dimensions) {
      var tab = new Tab(i18n("analysis.grouping." + dimension).get());
      tab.setId("budget-analysis-" + dimension);
      tab.getElement().setAttribute("aria-controls", "budget-analysis-grouping-panel");
      switcher.add(tab);
      // Restores the previously chosen grouping after a full re-render.
      if (dimension.equals(grouping.peek())) {
        switcher.setSelectedTab(tab);
      }
    }
    // Setting grouping reruns only the panel effect below, not render.
    switcher.addSelectedChangeListener(event -> grouping.set(dimensions[switcher.getSelectedIndex()]));
    var switcherSection = WorkbenchViewSwitcher.create(switcher, i18n("analysis.grouping"));
    content.add(switcherSection);
    // Das Panel zeigt nur die Übersicht der gerade gewählten Gruppierung.
    var panel = new Div();
    panel.setId("budget-analysis-grouping-panel");
    panel.getElement().setAttribute("role", "tabpanel");
    content.add(panel);
    // snapshot and yearly are fixed from the enclosing render call; only grouping is tracked. A
    // period change rebuilds this whole method anyway.
    Signal.effect(panel, () -> {
      var dimension = grouping.get();
      panel.removeAll();
      // Points the panel at the id of the active tab, which was set to "budget-analysis-" plus the
      // dimension.
      panel.getElement().setAttribute("aria-labelledby", "budget-analysis-" + dimension);
      var overview =
          new BudgetAreaOverview(
              snapshot,
              yearly,
              entry -> editEntry(snapshot, entry),
              editedEntryKey,
              dimension);
      // An overview without children is left out, so no empty section frame appears.
      if (overview.getComponentCount() > 0) {
        panel.add(new WorkbenchSupportingSection(overview));
      }
    });
  }

  @Override
  protected void translateView() {
    // If this runs from the superclass constructor, field initializers have not yet run and
    // content is still null, so rendering is skipped.
    if (content != null) {
      render(current.peek(), annual.peek());
    }
  }

  @Override
  public String getHeaderText() {
    return i18n("analysis.title").get();
  }

  public String getI18nPrefix() {
    return "budget.";
  }
}
