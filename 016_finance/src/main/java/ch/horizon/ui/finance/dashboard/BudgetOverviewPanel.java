/*
 * Dashboard panel that lets the user pick one budget and shows its monthly surplus along with
 * follow-up tasks. All state lives in one BudgetOverviewState signal. A signal effect re-renders
 * the body whenever that snapshot or the locale changes, and the selector's value and visibility
 * are bound to the same snapshot. Loading starts once the panel has been both activated and
 * attached, in either order. It counts the budgets, reads a remembered id from browser storage,
 * then loads one snapshot. choiceVersion discards storage answers that arrive after a newer load
 * or an explicit selection.
 */
package ch.horizon.ui.finance.dashboard;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.dto.budget.BudgetSummary;
import ch.horizon.finance.model.budget.BudgetFrequency;
import ch.horizon.finance.service.budget.BudgetService;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchMetricStrip;
import ch.horizon.ui.base.workbench.WorkbenchTaskHint;
import ch.horizon.ui.finance.view.budget.BudgetAnalysisView;
import ch.horizon.ui.finance.view.budget.BudgetLabelSupport;
import ch.horizon.ui.finance.view.budget.BudgetView;
import ch.horizon.ui.finance.view.support.FinanceWorkbenchComponentFactory;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.signals.Signal;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/** Remembers one budget and shows a filtered decision-oriented overview. */
public final class BudgetOverviewPanel extends Div implements I18nSupport, ReactiveSupport {

  private static final Logger LOG = LoggerFactory.getLogger(BudgetOverviewPanel.class);

  private final BudgetService budgets;
  private final BudgetOverviewPreferences preferences;
  private final BudgetOverviewState state = new BudgetOverviewState();
  private final ComboBox<BudgetSummary> selector = new ComboBox<>();
  private final Div body = new Div();
  /**
   * Gates every service call: until activate() sets it, the selector's fetch returns no items and
   * attaching does not load.
   */
  private boolean activated;
  /**
   * Set by loadInitial so that attach and activate together start only one initial load; the retry
   * button calls loadInitial directly.
   */
  private boolean requested;
  /**
   * Incremented by each initial load and each explicit selection. The asynchronous storage
   * callback compares it with the value captured when it was requested, so a late read cannot
   * override a choice the user has just made.
   */
  private long choiceVersion;
  /**
   * Total from the first page in loadInitial, reused by every later state change so that selector
   * visibility and the empty or choose text stay consistent.
   */
  private long budgetCount;

  public BudgetOverviewPanel(BudgetService budgets, BudgetOverviewPreferences preferences) {
    this.budgets = budgets;
    this.preferences = preferences;
    addClassName("budget-overview-panel");
    body.addClassName("budget-overview-body");
    setWidthFull();
    selector.setWidthFull();
    i18n("selection").bindProperty(selector, "label");
    i18n("selection.placeholder").bindProperty(selector, "placeholder");
    selector.setItemLabelGenerator(
        (ItemLabelGenerator<BudgetSummary>)
            value -> BudgetLabelSupport.summary(value, i18n("people.none").prefix("budget.").get()));
    // Pages lazily through budgets using the typed filter, or an empty string when there is none.
    // Before activation it yields an empty stream, so a panel that was never requested does not
    // query the service.
    selector.setItems(
        (CallbackDataProvider.FetchCallback<BudgetSummary, String>)
            query ->
                activated
                    ? budgets
                        .list(
                            query.getFilter().orElse(""),
                            false,
                            PageRequest.of(query.getPage(), query.getPageSize()))
                        .stream()
                    : java.util.stream.Stream.empty());
    // The shown value mirrors the selected snapshot converted to a summary. A user change reloads
    // only when it names a different budget, bumps choiceVersion to void any pending storage
    // answer, and passes explicit=true so the choice is stored.
    bindValueState(selector, state.snapshot().map(value -> summary(value.budget())), value -> {
      if (value == null || !activated) {
        return;
      }
      BudgetSnapshot current = state.current().budget();
      if (current == null || !Objects.equals(current.id(), value.id())) {
        choiceVersion++;
        loadSelection(value.id(), true);
      }
    });
    // Shown only after a successful load, when there is more than one budget or the remembered
    // choice could not be used. With exactly one budget it stays hidden, since that budget is then
    // selected automatically.
    selector.bindVisible(
        state
            .snapshot()
            .map(
                value ->
                    !value.loading()
                        && !value.failed()
                        && (value.count() > 1 || value.unavailableSelection())));
    add(selector, body);

    // Reading the locale signal inside the effect makes a language change re-run render, so
    // translated texts are rebuilt as well.
    Signal.effect(
        body,
        () -> {
          UIContext.localeSignal().get();
          render(state.snapshot().get());
        });
    // Handles activate() running before attach: the load waits until attach, because reading
    // storage needs getUI().
    addAttachListener(
        event -> {
          if (activated && !requested) {
            loadInitial();
          }
        });
  }

  /** Starts loading only when the dashboard owner actually requests the panel. */
  public void activate() {
    activated = true;
    if (isAttached() && !requested) {
      loadInitial();
    }
  }

  /**
   * With no budget selected it falls back to the plain budget view; otherwise the analysis view
   * gets the id as the budget query parameter.
   */
  public void openAnalysis() {
    BudgetSnapshot snapshot = state.current().budget();
    if (snapshot == null) {
      open(null, null);
    } else {
      getUI().ifPresent(
          ui ->
              ui.navigate(
                  BudgetAnalysisView.class,
                  QueryParameters.simple(Map.of("budget", snapshot.id().toString()))));
    }
  }

  /**
   * A page of two is enough to tell zero, one and several budgets apart, and the total comes from
   * the page metadata. For example, three budgets return two items with a total of 3, so the
   * selector shows and nothing is auto-selected. The choices state is set before the storage read
   * because that read answers asynchronously.
   */
  private void loadInitial() {
    requested = true;
    long version = ++choiceVersion;
    state.loading();
    try {
      Page<BudgetSummary> firstTwo = budgets.list("", false, PageRequest.of(0, 2));
      budgetCount = firstTwo.getTotalElements();
      List<BudgetSummary> first = firstTwo.getContent();
      state.choices(budgetCount, false);
      preferences.read(
          getUI().orElseThrow(),
          value -> {
            // The answer may come after detach or after another load has started; the captured
            // version turns such stale answers into no-ops.
            if (!isAttached() || version != choiceVersion) {
              return;
            }
            // A stored non-numeric value marks the selection unavailable. With nothing stored, a
            // sole budget is selected automatically, and otherwise the choice is left open.
            if (value != null && !value.isBlank()) {
              try {
                loadSelection(Long.valueOf(value), false);
              } catch (NumberFormatException exception) {
                state.choices(budgetCount, true);
              }
            } else if (budgetCount == 1 && !first.isEmpty()) {
              loadSelection(first.getFirst().id(), false);
            } else {
              state.choices(budgetCount, false);
            }
          });
    } catch (RuntimeException exception) {
      fail(exception);
    }
  }

  /**
   * Archived budgets and ids that are not found or are rejected all leave no budget selected and
   * flag the selection as unavailable. Only explicit choices are written to storage, so restoring
   * a stored or sole budget does not rewrite it.
   */
  private void loadSelection(Long id, boolean explicit) {
    try {
      BudgetSnapshot snapshot = budgets.load(id);
      if (snapshot.archived()) {
        state.choices(budgetCount, true);
        return;
      }
      state.selected(snapshot, budgetCount);
      if (explicit) {
        getUI().ifPresent(ui -> preferences.store(ui, id));
      }
    } catch (EntityNotFoundException | IllegalArgumentException exception) {
      state.choices(budgetCount, true);
    } catch (RuntimeException exception) {
      fail(exception);
    }
  }

  /**
   * Rebuilds the body from scratch on every snapshot, checking in order: loading, failure with
   * retry, no budget, then the selected budget.
   */
  private void render(BudgetOverviewSnapshot value) {
    body.removeAll();
    if (value.loading()) {
      body.add(new Paragraph(i18n("loading").get()));
      return;
    }
    if (value.failed()) {
      body.add(new Paragraph(i18n("failed").get()), action("retry", this::loadInitial, false));
      return;
    }
    BudgetSnapshot snapshot = value.budget();
    // Without a budget the text is unavailable, empty (count 0) or choose. The button offers
    // create only for an empty count outside demo access, otherwise planning, and both open the
    // budget view without parameters.
    if (snapshot == null) {
      body.add(
          new Paragraph(
              i18n(
                      value.unavailableSelection()
                          ? "unavailable"
                          : value.count() == 0 ? "empty" : "choose")
                  .get()));
      body.add(
          action(
              (value.count() == 0 && !DemoAccess.isDemo()) ? "create" : "planning",
              () -> open(null, null),
              true));
      return;
    }
    Span context =
        new Span(
            BudgetLabelSupport.summary(
                summary(snapshot), i18n("people.none").prefix("budget.").get()));
    context.addClassName("budget-overview-context");
    body.add(context);

    // The label combines sign and completeness: a negative surplus with unknown amounts gives
    // provisionalDeficit, and a zero or positive surplus with unknown amounts gives provisional.
    // Without unknown amounts it is deficit or surplus, and a surplus of zero counts as surplus.
    boolean negative = snapshot.summary().monthlySurplus().signum() < 0;
    boolean incomplete = snapshot.summary().unknownCount() > 0;
    String result =
        incomplete ? (negative ? "provisionalDeficit" : "provisional") : (negative ? "deficit" : "surplus");
    WorkbenchMetricStrip metrics = new WorkbenchMetricStrip(1);
    Span surplus =
        new Span(
            FormatUtil.formatCurrency(
                snapshot.summary().monthlySurplus(), snapshot.draft().currency()));
    surplus.addClassNames("sensitive-data", "budget-amount");
    surplus
        .getStyle()
        .set("color", negative ? "var(--lumo-error-text-color)" : "var(--lumo-body-text-color)");
    // Group entries are left out here and in both task lists below. Any estimated entry switches
    // the basis text to its estimated variant, which receives the count.
    long estimated =
        snapshot.draft().entries().stream()
            .filter(entry -> !entry.group() && entry.estimated())
            .count();
    metrics.addMetric(
        i18n(result).prefix("budget.").get() + " · " + i18n("average").get(),
        surplus,
        i18n(estimated == 0 ? "basis" : "basis.estimated")
            .params(estimated)
            .get());
    body.add(metrics);

    List<BudgetEntry> unknown =
        snapshot.draft().entries().stream()
            .filter(entry -> !entry.group() && entry.amount() == null)
            .toList();
    // Entries that are not monthly need a payment month; those without one produce the month task.
    List<BudgetEntry> missing =
        snapshot.draft().entries().stream()
            .filter(
                entry ->
                    !entry.group()
                        && entry.frequency() != BudgetFrequency.MONTHLY
                        && entry.paymentMonth() == null)
            .toList();
    if (!unknown.isEmpty()) {
      body.add(task("amount", snapshot, unknown));
    }
    if (!missing.isEmpty()) {
      body.add(task("month", snapshot, missing));
    }
    body.add(action(DemoAccess.isDemo() ? "planning" : "continue", () -> open(snapshot, null), true));
  }

  /**
   * Callers add a task only for a non-empty list, which getFirst relies on. The hint opens the
   * budget view at the first listed entry, and its title receives the entry count.
   */
  private WorkbenchTaskHint task(
      String key, BudgetSnapshot snapshot, List<BudgetEntry> entries) {
    WorkbenchTaskHint task = new WorkbenchTaskHint(() -> open(snapshot, entries.getFirst().key()));
    task.setReferenceIcon(VaadinIcon.INFO_CIRCLE);
    task.setTask(
        i18n(key + ".title").params(entries.size()).get(),
        i18n(key + ".body").get(),
        i18n(DemoAccess.isDemo() ? "planning" : key + ".action").get());
    return task;
  }

  private Button action(String key, Runnable command, boolean primary) {
    return new FinanceWorkbenchComponentFactory()
        .createNavigationButton(i18n(key).get(), VaadinIcon.ARROW_RIGHT, command, primary);
  }

  /**
   * The query carries nothing, only the budget id, or the budget id plus an entry key. Navigation
   * is skipped when the panel has no UI.
   */
  private void open(BudgetSnapshot snapshot, String entryKey) {
    Map<String, String> query =
        snapshot == null
            ? Map.of()
            : entryKey == null
                ? Map.of("budget", snapshot.id().toString())
                : Map.of("budget", snapshot.id().toString(), "entry", entryKey);
    getUI().ifPresent(ui -> ui.navigate(BudgetView.class, QueryParameters.simple(query)));
  }

  /**
   * Rebuilds a list summary from a snapshot so the selector value and context label match the
   * combo box items. A null snapshot maps to null, which clears the selector.
   */
  private BudgetSummary summary(BudgetSnapshot snapshot) {
    return snapshot == null
        ? null
        : new BudgetSummary(
            snapshot.id(),
            snapshot.draft().name(),
            snapshot.draft().referenceYear(),
            snapshot.archived(),
            snapshot.personas());
  }

  /**
   * DemoAccess.rethrowIfDenied sees the exception before the failed state is set, so anything it
   * throws leaves the state unchanged. Otherwise the failed state hides the selector and offers a
   * retry.
   */
  private void fail(RuntimeException exception) {
    DemoAccess.rethrowIfDenied(exception);
    state.failed();
    StructuredLogEvent.issueCandidate(IssueCandidateEventCode.DASHBOARD_PROVIDER_FAILED)
        .with(StructuredLogField.PROVIDER_OPERATION, "load_budget_overview")
        .with(StructuredLogField.PROVIDER_TYPE, "BudgetOverviewPanel")
        .logError(LOG, "Budget overview could not be loaded", exception);
  }

  @Override
  public String getI18nPrefix() {
    return "budget.overview.";
  }
}
