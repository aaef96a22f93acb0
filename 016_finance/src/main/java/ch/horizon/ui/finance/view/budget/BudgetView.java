/*
 * Renders the budget planning workbench: the user picks one budget in a paged selector, narrowed
 * by a person filter and an active/archived/all status, and sees its income and expense entries
 * with monthly or yearly totals. Value signals hold the loaded snapshot and the filter state. One
 * effect set up in the constructor reads all of them and calls render, which rebuilds the whole
 * content tree on every change. beforeEnter loads either the budget named in the query string or,
 * through loadFirst, the first budget of the current filter. Writes go to the budget services
 * inside run, which turns conflict, demo and invalid-input exceptions into error notifications,
 * and each returned snapshot goes back through showBudget.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetDraft;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetOption;
import ch.horizon.finance.dto.budget.BudgetPlanningSummary;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.dto.budget.BudgetSummary;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetFrequency;
import ch.horizon.finance.service.budget.BudgetCommandService;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.finance.service.budget.BudgetService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.components.KpiComparisonLayout;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.tour.HasGuidedTour;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.base.workbench.WorkbenchListEmptyState;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchViewSwitcher;
import ch.horizon.ui.finance.dialog.budget.BudgetDialog;
import ch.horizon.ui.finance.dialog.budget.BudgetReferenceDialog;
import ch.horizon.ui.finance.view.support.FinanceGuidedTourSupport;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.details.DetailsVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;
import jakarta.persistence.EntityNotFoundException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Registered as a prototype-scoped Spring bean so each navigation gets its own view instance, with
 * its own signals and components, rather than a shared singleton.
 */
@Service
@Scope("prototype")
@Route(value = "budgets", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
        icon = VaadinIcon.CALC,
        titleKey = "budget.menu",
        order = 15,
        featureKey = "FINANCE_BUDGET",
        parentTitleKey = "finance.layout.menu.budget"
)
public class BudgetView extends BaseView implements HasGuidedTour {
    private final BudgetService budgets;
    private final BudgetCommandService commands;
    private final BudgetReferenceService references;
    private final Clock clock;
    /**
     * Snapshot of the budget on screen, or null when the current filter matches no budget; render
     * shows the empty state in that case.
     */
    private final ValueSignal<BudgetSnapshot> current = new ValueSignal<>(null);
    /**
     * Mirrors the selector's value. Loading is driven by comparing the selection with current's
     * id, not by this signal.
     */
    private final ValueSignal<BudgetSummary> selected = new ValueSignal<>(null);
    /**
     * True when amounts are shown per year instead of per month; the period tabs set it, and the
     * effect re-renders on change.
     */
    private final ValueSignal<Boolean> annual = new ValueSignal<>(false);
    /**
     * Set only when the current archive filter is empty, to whether the opposite archive state
     * holds any budget; it decides whether the empty state offers the show-archived button and
     * whether the create dialog is titled as the first budget.
     */
    private final ValueSignal<Boolean> otherBudgetsAvailable = new ValueSignal<>(false);
    /**
     * Archive filter passed to the listing; ignored while allBudgets is true.
     */
    private final ValueSignal<Boolean> archived = new ValueSignal<>(false);
    /**
     * When true, listBudgets ignores the archive flag and lists budgets of every status.
     */
    private final ValueSignal<Boolean> allBudgets = new ValueSignal<>(false);
    /**
     * Single container that render clears and refills; the effect is bound to it, so re-rendering
     * stops when it is detached.
     */
    private final Div content = new Div();
    private final ComboBox<BudgetSummary> selector = new ComboBox<>();
    private final ComboBox<BudgetOption> personFilter = new ComboBox<>();
    /**
     * Person chosen in personFilter; listBudgets uses it to restrict listings and render uses it
     * to decide whether filters count as active.
     */
    private final ValueSignal<BudgetOption> personScope = new ValueSignal<>(null);
    /**
     * Whether at least one person option exists; probed on every beforeEnter and used to show or
     * hide personFilter.
     */
    private final ValueSignal<Boolean> peopleAvailable = new ValueSignal<>(false);
    private final FinanceGuidedTourSupport tour;

    public BudgetView(BudgetService budgets, BudgetCommandService commands,
                      BudgetReferenceService references, NavigationService navigation,
                      Clock clock) {
        super(navigation);
        this.budgets = budgets;
        this.commands = commands;
        this.references = references;
        this.clock = clock;
        addClassNames("flow-workbench", "finance-workbench",
                "flow-reference-workbench", "budget-workbench");
        setHeight(null);
        tour = new FinanceGuidedTourSupport(this, key -> i18n(key).get(), "tour.");
        tour.addStep("intro", "budget-start");
        tour.addStep("first", "budget-step-1");
        tour.addStep("overview", "budget-step-2");
        tour.addStep("refine", "budget-step-3");
        tour.addStep("income", "budget-income");
        tour.addStep("expenses", "budget-expenses");
        tour.addStep("result", "budget-result");
        tour.addStep("forgotten", "budget-forgotten");
        // The selector fetches lazily, page by page. Each fetch reads the archive and person
        // signals with peek at call time, so a filter change only shows up after refreshAll, which
        // loadFirst and showBudget perform.
        i18n("select").bindProperty(selector, "ariaLabel");
        selector.setWidth("18rem");
        selector.setMaxWidth("100%");
        selector.setItemLabelGenerator((ItemLabelGenerator<BudgetSummary> & Serializable) b -> BudgetLabelSupport.summary(b,
                i18n("people.none").get()));
        selector.setItems((CallbackDataProvider.FetchCallback<BudgetSummary, String> & Serializable) q ->
                listBudgets(q.getFilter().orElse(""), archived.peek(),
                        PageRequest.of(q.getPage(), q.getPageSize())).stream());
        personFilter.setWidth("15rem");
        personFilter.setMaxWidth("100%");
        personFilter.setClearButtonVisible(true);
        personFilter.setItemLabelGenerator((ItemLabelGenerator<BudgetOption> & Serializable) BudgetOption::label);
        i18n("people.filter").bindProperty(personFilter, "placeholder");
        i18n("people.filter").bindProperty(personFilter, "ariaLabel");
        personFilter.setItems((CallbackDataProvider.FetchCallback<BudgetOption, String> & Serializable) q ->
                budgets.personOptions(q.getFilter().orElse(""),
                        PageRequest.of(q.getPage(), q.getPageSize())).stream());
        // Reacts only when the chosen person really differs from the stored scope. Then it stores
        // the new scope and reloads the first budget matching it, so a value echoed back from the
        // signal does not start a second load.
        bindValueState(personFilter, personScope, v -> {
            if (!Objects.equals(v, personScope.peek())) {
                personScope.set(v);
                run(this::loadFirst);
            }
        });
        // Loads a budget only when the chosen id differs from the snapshot already held. loadFirst
        // and showBudget set current before calling setValue, so their own selector updates pass
        // this check without a second service call. Clearing the selector (null) never loads
        // anything.
        bindValueState(selector, selected, v -> {
            selected.set(v);
            if (v != null && (current.peek() == null || !v.id().equals(current.peek().id()))) {
                run(() -> current.set(budgets.load(v.id())));
            }
        });
        content.setWidthFull();
        add(content);
        tour.install(this);
        // Each signal is read with get here because render and listBudgets only peek at them, and
        // a peek does not register a dependency; without these reads, changing a filter would not
        // re-render.
        Signal.effect(content, (EffectAction & Serializable) () -> {
            // Read the filter signals so the view re-renders when any of them changes
            archived.get();
            allBudgets.get();
            otherBudgetsAvailable.get();
            personScope.get();
            peopleAvailable.get();
            render(current.get(), annual.get());
        });
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        super.beforeEnter(event);
        // Fetches a single option (page size 1) just to learn whether any person exists, without
        // loading the full list.
        peopleAvailable.set(budgets.personOptions("", PageRequest.of(0, 1)).hasContent());
        String id = event.getLocation().getQueryParameters().getSingleParameter("budget").orElse(null);
        if (id != null) {
            run(() -> {
                BudgetSnapshot snapshot = budgets.load(Long.valueOf(id));
                showBudget(snapshot);
                String entry = event.getLocation().getQueryParameters().getSingleParameter("entry").orElse(null);
                // The "entry" parameter opens the editor for the entry with that key, but only for
                // a non-archived budget and outside demo mode; an unknown key matches no entry and
                // opens nothing.
                if (entry != null && !snapshot.archived() && !DemoAccess.isDemo()) {
                    snapshot.draft().entries().stream().filter(e -> e.key().equals(entry)).findFirst()
                            .ifPresent(e -> edit(snapshot, e));
                }
            });
        } else if (current.peek() == null) run(this::loadFirst);
    }

    @Override
    protected void onBeforeLeave(BeforeLeaveEvent event) {
        // Delegates to BudgetEditorNavigation with translated texts for the confirm dialog it can
        // show before the user leaves the route.
        BudgetEditorNavigation.beforeLeave(this, event, i18n("discard.title").get(),
                i18n("discard.body").get(), i18n("discard.confirm").get(),
                i18n("cancel").get());
    }

    /**
     * Picks the first budget of the current filter, or switches to the empty state. The selector's
     * data provider is refreshed first so its lazy pages follow the new filter. If the filtered
     * list is empty, the opposite archive state is probed with one row so the empty state can
     * offer to switch. Otherwise the first summary is loaded in full and selected after current is
     * set, which keeps the selector listener from loading it again.
     */
    private void loadFirst() {
        selector.getDataProvider().refreshAll();
        Page<BudgetSummary> page = listBudgets(
                "", archived.peek(), PageRequest.of(0, 1));
        if (page.isEmpty()) {
            // Uses budgets.list with the negated archive flag and no person scope; for example,
            // with archived false and no active budgets, one archived budget is enough to set
            // otherBudgetsAvailable to true.
            otherBudgetsAvailable.set(!budgets.list("", !archived.peek(), PageRequest.of(0, 1)).isEmpty());
            current.set(null);
            selector.clear();
        } else {
            BudgetSummary first = page.getContent().getFirst();
            current.set(budgets.load(first.id()));
            selector.setValue(first);
        }
    }

    /**
     * Central query for the selector and loadFirst. In "all" mode it calls listByStatus with a
     * null status and the person id, or null when no person is chosen. Otherwise it uses list with
     * the archive flag, choosing the overload with a person id only when a person is scoped.
     */
    private Page<BudgetSummary> listBudgets(String query, boolean archivedOnly,
                                            Pageable page) {
        BudgetOption person = personScope.peek();
        if (allBudgets.peek()) {
            return budgets.listByStatus(query, null,
                    person == null ? null : person.id(), page);
        }
        return person == null ? budgets.list(query, archivedOnly, page)
                : budgets.list(query, archivedOnly, person.id(), page);
    }

    /**
     * Makes a snapshot returned by a save or command the one on screen. The archive flag is
     * aligned with the snapshot first so the refreshed selector lists it. The selector value is
     * rebuilt as a summary from the snapshot's fields, and since current already holds the
     * snapshot, the selector listener does not reload it.
     */
    void showBudget(BudgetSnapshot saved) {
        archived.set(saved.archived());
        current.set(saved);
        selector.getDataProvider().refreshAll();
        selector.setValue(new BudgetSummary(saved.id(), saved.draft().name(),
                saved.draft().referenceYear(), saved.archived(), saved.personas()));
    }

    /**
     * Rebuilds everything below content from scratch on each call, so components made here (status
     * box, tabs, menus) never outlive one render. Only selector and personFilter are fields and
     * get re-added each time. A null snapshot produces the empty state and returns early;
     * otherwise the selection bar, period tabs, KPI row, entry lists and guide are added in that
     * order.
     */
    private void render(BudgetSnapshot snapshot, boolean yearly) {
        content.removeAll();
        setClassName("flow-reference-empty", snapshot == null);
        // The first-use class applies only when there is no budget and the archive filter is off,
        // so an empty archive is not styled as a brand-new start.
        setClassName("flow-reference-first-use", snapshot == null && !archived.peek());
        Button create = action("createAnother", VaadinIcon.PLUS,
                () -> metadata(null, false), true);
        // With no snapshot the header's create button is hidden, because the empty state carries
        // its own create action.
        create.setVisible(snapshot != null);
        create.addClassName("flow-reference-create-action");
        WorkbenchPageHeader header = new WorkbenchPageHeader(create, false);
        header.setText(i18n("title").get(), i18n("description").get());
        FinanceHeaderIllustration.addFromPath(header,
                "horizon-theme/finance/images/header-budget.webp", i18n("introduction"));
        FinanceGuidedTourSupport.anchor(header, "budget-start");
        content.add(header);
        personFilter.setVisible(peopleAvailable.peek());
        if (snapshot == null) {
            // In the empty state the person filter is shown only when a person is scoped, so the
            // user can see and change the filter that caused the empty result.
            if (personScope.peek() != null) {
                Div filters = new Div(personFilter);
                filters.addClassName("budget-toolbar");
                content.add(filters);
            }
            // The reset callback passed here clears the person scope, the person filter and both
            // status flags before reloading, returning to the unfiltered active list.
            WorkbenchListEmptyState empty = new WorkbenchListEmptyState("budget.",
                    this::getSafeTranslation, Signal.computed(() -> false),
                    Signal.computed(() -> !DemoAccess.isDemo()), () -> true,
                    () -> metadata(null, false), () -> {
                        personScope.set(null);
                        personFilter.clear();
                        archived.set(false);
                        allBudgets.set(false);
                        run(this::loadFirst);
                    });
            // Passes a zero count plus whether a filter is active (archive on or a person scoped),
            // so the empty state can tell "nothing yet" from "nothing matches".
            empty.update(0, archived.peek() || personScope.peek() != null);
            // The show-archived button appears only while viewing active budgets and when
            // loadFirst found budgets in the archive.
            if (!archived.peek() && otherBudgetsAvailable.peek()) {
                Button showArchived = new Button(i18n("showArchived").get(),
                        VaadinIcon.ARCHIVE.create(), e -> {
                            archived.set(true);
                            run(this::loadFirst);
                        });
                showArchived.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                empty.add(showArchived);
            }
            Div surface = new Div(empty);
            surface.addClassNames("flow-workbench-section", "flow-entity-workbench-section",
                    "flow-workbench-section-standalone", "budget-empty");
            content.add(surface, firstSteps());
            return;
        }

        HorizontalLayout toolbar = new HorizontalLayout(selector, personFilter);
        toolbar.setWidthFull();
        toolbar.setSpacing(false);
        toolbar.expand(selector, personFilter);
        toolbar.addClassName("budget-selection-fields");
        ComboBox<String> status = new ComboBox<>();
        status.setItems("active", "archived", "all");
        status.setItemLabelGenerator((ItemLabelGenerator<String> & Serializable) value ->
                i18n("status." + value).get());
        i18n("status.label").bindProperty(status, "ariaLabel");
        // The status box derives its value from the two flags, with allBudgets winning. For
        // example, allBudgets true and archived true show "all".
        bindValueState(status, Signal.computed(() -> allBudgets.get()
                ? "all" : archived.get() ? "archived" : "active"), value -> {
            // The listener recomputes the current status from peeked flags and acts only on a real
            // change, so the value pushed in by the signal binding does not trigger a reload.
            // Choosing "archived" sets archived true and allBudgets false, then reloads the first
            // budget.
            String currentStatus = allBudgets.peek()
                    ? "all" : archived.peek() ? "archived" : "active";
            if (value != null && !value.equals(currentStatus)) {
                allBudgets.set("all".equals(value));
                archived.set("archived".equals(value));
                run(this::loadFirst);
            }
        });
        // Resetting clears the person filter and its scope, turns both status flags off and
        // empties the selector before loadFirst picks the first active budget.
        Button resetFilters = new Button(VaadinIcon.ERASER.create(), event -> {
            personFilter.clear();
            personScope.set(null);
            allBudgets.set(false);
            archived.set(false);
            selector.clear();
            run(this::loadFirst);
        });
        // Reset is enabled only while a filter differs from the default: a person is scoped, "all"
        // is chosen or archived is on.
        resetFilters.bindEnabled(Signal.computed(() ->
                personScope.get() != null || allBudgets.get() || archived.get()));
        resetFilters.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        resetFilters.setAriaLabel(i18n("filters.reset").get());
        resetFilters.setTooltipText(i18n("filters.reset").get());
        toolbar.add(status, resetFilters);
        toolbar.expand(selector, personFilter, status);
        Div budgetContext = new Div();
        budgetContext.addClassName("budget-context-bar");
        WorkbenchSupportingSection selection = new WorkbenchSupportingSection(
                toolbar, budgetContext);
        selection.bindTitle(i18n("selection"));
        selection.useAccessibleHeading();
        selection.addClassName("budget-selection");
        content.add(selection);
        Tab month = new Tab(i18n("period.month").get());
        Tab year = new Tab(i18n("period.year").get());
        Tabs periods = new Tabs(month, year);
        // The selected tab is set before the listener is attached, so rebuilding the tabs on each
        // render does not write back to the annual signal.
        periods.setSelectedTab(yearly ? year : month);
        periods.addSelectedChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent> & Serializable) e ->
                annual.set(e.getSelectedTab() == year));
        content.add(WorkbenchViewSwitcher.create(periods));

        // All amounts on screen come from the snapshot's precomputed summary, choosing the annual
        // or monthly figure by the yearly flag.
        BudgetPlanningSummary summary = snapshot.summary();
        KpiComparisonLayout metrics = new KpiComparisonLayout(3, 48, 28);
        metrics.addClassName("budget-metrics");
        metrics.add(kpi("income", yearly ? summary.annualIncome() : summary.monthlyIncome(),
                        VaadinIcon.COINS, snapshot),
                kpi("expenses", yearly ? summary.annualExpenses() : summary.monthlyExpenses(),
                        VaadinIcon.WALLET, snapshot),
                kpi(summary.unknownCount() > 0 ? "provisional" :
                                summary.monthlySurplus().signum() < 0 ? "deficit" : "surplus",
                        yearly ? summary.annualSurplus() : summary.monthlySurplus(),
                        VaadinIcon.PIGGY_BANK, snapshot));
        FinanceGuidedTourSupport.anchor(metrics, "budget-result");
        content.add(metrics);
        // The unknown-amount notice receives the count as a translation parameter and appears only
        // when at least one amount is unknown.
        if (summary.unknownCount() > 0) {
            content.add(new Paragraph(i18n("unknown")
                    .params(summary.unknownCount()).get()));
        }

        Div main = new Div();
        main.addClassName("budget-main");
        Div columns = new Div(new Span(i18n("column.item").get()),
                new Span(i18n(yearly ? "perYear" : "perMonth").get()), new Span());
        columns.addClassName("budget-list-columns");
        main.add(columns);
        // Builds one section per BudgetDirection value. The ternaries below treat INCOME as income
        // and every other direction as expenses for titles, keys and totals.
        for (BudgetDirection direction : BudgetDirection.values()) {
            H3 title = new H3(i18n(direction == BudgetDirection.INCOME ? "income" : "expenses").get());
            Button addItem = action(direction == BudgetDirection.INCOME ? "income.add" : "expense.add",
                    VaadinIcon.PLUS, () -> addItem(snapshot, direction), writable(snapshot));
            Div sectionHeader = new Div(title, addItem);
            sectionHeader.addClassName("budget-area-header");
            Div section = new Div(sectionHeader);
            section.addClassName("budget-area");
            FinanceGuidedTourSupport.anchor(section, direction == BudgetDirection.INCOME
                    ? "budget-income" : "budget-expenses");
            // Only top-level entries (null parent key) of this direction are rendered here; child
            // entries appear nested under their group through row.
            List<BudgetEntry> roots = snapshot.draft().entries().stream()
                    .filter(entry -> entry.parentKey() == null && entry.direction() == direction).toList();
            roots.forEach(entry -> section.add(row(snapshot, entry, yearly)));
            if (roots.isEmpty()) {
                section.add(new Paragraph(i18n("section.empty").get()));
            }
            // Quick-add suggestions: income gets a single one, expenses get six categories. Each
            // button opens the entry editor on a fresh, unsaved entry with a random UUID key, the
            // translated suggestion as name, this direction and a monthly frequency. Nothing is
            // stored until the editor saves.
            String[] suggestions = direction == BudgetDirection.INCOME
                    ? new String[]{"income"}
                    : new String[]{"total", "home", "daily", "mobility", "insurance", "tax"};
            List<Button> options = Arrays.stream(suggestions)
                    .map(suggestion -> action("suggest." + suggestion,
                            suggestionIcon(suggestion), () -> edit(snapshot, new BudgetEntry(
                                    UUID.randomUUID().toString(), null, false,
                                    i18n("suggest." + suggestion).get(), direction,
                                    null, BudgetFrequency.MONTHLY, true, null, null, null)),
                            writable(snapshot))).toList();
            WorkbenchContextActions quickAdd = new WorkbenchContextActions(
                    options.toArray(Button[]::new));
            quickAdd.alignStart();
            quickAdd.setAccessibleLabel(i18n("quickAdd").get());
            quickAdd.addClassName("budget-quick-add");
            section.add(quickAdd);
            // The section total uses the summary's income or expense figure for the chosen period
            // instead of adding up the rows shown.
            BigDecimal sectionAmount = direction == BudgetDirection.INCOME
                    ? yearly ? summary.annualIncome() : summary.monthlyIncome()
                    : yearly ? summary.annualExpenses() : summary.monthlyExpenses();
            Span totalValue = new Span(FormatUtil.formatCurrency(
                    sectionAmount, snapshot.draft().currency()));
            totalValue.addClassNames("budget-amount", "sensitive-data");
            Div total = new Div(new Span(i18n(direction == BudgetDirection.INCOME
                    ? "totalIncome" : "totalExpenses").get()), totalValue, new Span());
            total.addClassName("budget-list-total");
            section.add(total);
            main.add(section);
        }
        main.add(new Paragraph(i18n("average").get()));
        // The "more" button has an empty action because the attached context menu opens on click.
        Button more = action("moreActions", VaadinIcon.ELLIPSIS_DOTS_H, () -> {}, true);
        ContextMenu menu = new ContextMenu(more);
        menu.setOpenOnClick(true);
        // Duplicate, archive and delete are disabled in demo mode, while the references dialog
        // stays available.
        menu.addItem(i18n("duplicate").get(), e -> metadata(snapshot, true))
                .setEnabled(!DemoAccess.isDemo());
        menu.addItem(i18n("references").get(),
                e -> new BudgetReferenceDialog(references).open());
        // Toggles the archive state, passing the snapshot version so a stale copy can be rejected
        // with a concurrency failure, which run reports. Afterwards loadFirst reloads within the
        // current status filter, so a budget archived from the active list gives way to the next
        // active one.
        menu.addItem(i18n(snapshot.archived() ? "restore" : "archive").get(), e ->
                run(() -> {
                    budgets.archive(snapshot.id(), snapshot.version(), !snapshot.archived());
                    loadFirst();
                })).setEnabled(!DemoAccess.isDemo());
        // Deleting asks for confirmation first. The delete and the reload run inside the confirm
        // action, which confirm wraps in run.
        menu.addItem(i18n("delete").get(), e -> confirm("delete.body", () -> {
            budgets.delete(snapshot.id(), snapshot.version());
            loadFirst();
        })).setEnabled(!DemoAccess.isDemo());
        WorkbenchContextActions management = new WorkbenchContextActions(
                action("analysis.open", VaadinIcon.PIE_CHART, () -> getUI().ifPresent(ui ->
                        ui.navigate(BudgetAnalysisView.class, QueryParameters.simple(
                                Map.of("budget", snapshot.id().toString())))), true),
                action("settings", VaadinIcon.PENCIL,
                        () -> metadata(snapshot, false), writable(snapshot)),
                more);
        management.expandActions();
        management.useSecondaryButtons();
        budgetContext.add(management);
        WorkbenchSupportingSection editor = new WorkbenchSupportingSection(main);
        editor.bindTitle(i18n("items"));
        Component guidance = planningGuide();
        Div workspace = new Div(editor, guidance);
        workspace.addClassName("budget-workspace");
        content.add(workspace);
    }

    /**
     * Builds one KPI card whose label joins the metric name and the period unit with a newline.
     * The value is marked negative when below zero and positive only for "surplus" above zero, so
     * a zero surplus gets neither colour. The period unit comes from the annual signal, not from
     * the flag render receives.
     */
    private KpiCard kpi(String key, BigDecimal amount, VaadinIcon icon,
                        BudgetSnapshot snapshot) {
        return new KpiCard(icon, i18n(key).get() + "\n"
                + i18n(annual.peek() ? "perYear" : "perMonth").get(), "")
                .withLeadingIcon().withFlatSurface()
                .withSensitiveValue(amount, snapshot.draft().currency(), null)
                .withSingleLineValue()
                .withValueColorError(amount.signum() < 0)
                .withValueColorSuccess(key.equals("surplus") && amount.signum() > 0)
                .withSecondaryText(i18n("basis").get());
    }

    /**
     * Opens a dialog to add an entry of the given direction. On save the fields' entry goes to
     * saveEntry with the snapshot's id and version, and the returned snapshot is shown.
     */
    private void addItem(BudgetSnapshot snapshot, BudgetDirection direction) {
        BudgetItemFields fields = new BudgetItemFields(references, null);
        fields.setDirection(direction);
        new BudgetDialog(i18n(direction == BudgetDirection.INCOME ? "income.add" : "expense.add").get(),
                fields, fields.binder(),
                () -> showBudget(commands.saveEntry(snapshot.id(), snapshot.version(), fields.entry()))).open();
    }

    /**
     * Renders one entry and, for a group, its children recursively. A group becomes a collapsible
     * Details whose summary holds label and amount, with its child rows, an add-child button and a
     * merge action inside. A plain entry shows label and amount, plus a split action when it is
     * top-level and has an amount. Every row gets edit and remove actions, disabled for archived
     * budgets and in demo mode.
     */
    private Component row(BudgetSnapshot snapshot, BudgetEntry entry, boolean yearly) {
        Div row = new Div();
        row.addClassName("budget-row");
        Span name = new Span(entry.name());
        Span amount = new Span(amount(snapshot, entry, yearly));
        amount.addClassNames("budget-amount", "sensitive-data");
        Div text = new Div(name);
        text.addClassName("budget-row-text");
        Icon icon = BudgetIconSupport.entry(snapshot, entry).create();
        icon.getElement().setAttribute("aria-hidden", "true");
        icon.addClassName("budget-entry-icon");
        Div label = new Div(icon, text);
        label.addClassName("budget-row-label");
        // The estimated badge is shown only on leaf entries; a group's state is shown by its
        // part-count badge.
        if (entry.estimated() && !entry.group()) {
            text.add(BadgeUtil.createBadge(i18n("estimated").get(), BadgeUtil.BadgeStyle.CONTRAST));
        }
        if (entry.accountId() != null) {
            // The account label is shown only when the snapshot's account map knows the entry's
            // account id; an unknown id shows nothing.
            BudgetOption option = snapshot.accounts().get(entry.accountId());
            if (option != null) {
                Span account = new Span(new Span(option.label()));
                if (option.icon() != null) {
                    Icon accountIcon = BudgetIconSupport.icon(option.icon()).create();
                    accountIcon.getElement().setAttribute("aria-hidden", "true");
                    account.addComponentAsFirst(accountIcon);
                }
                account.addClassName("budget-row-account");
                text.add(account);
            }
        }
        Div actions = new Div();
        actions.addClassName("budget-row-actions");
        if (entry.group()) {
            List<BudgetEntry> parts = snapshot.draft().entries().stream()
                    .filter(p -> entry.key().equals(p.parentKey())).toList();
            // Picks the part-count badge text by size: none, exactly one, or several parts, with
            // the count always passed as a parameter. For example, three children give
            // "group.parts" with 3.
            String statusKey = parts.isEmpty() ? "group.empty"
                    : parts.size() == 1 ? "group.single" : "group.parts";
            text.add(BadgeUtil.createBadge(i18n(statusKey)
                    .params(parts.size()).get(), BadgeUtil.BadgeStyle.CONTRAST));
            Div children = new Div();
            children.addClassName("budget-children");
            parts.forEach(p -> children.add(row(snapshot, p, yearly)));
            // A new child starts as an unsaved entry with a random key, this group's key as
            // parent, an empty name, the group's direction and a monthly frequency; the editor
            // decides whether it is saved.
            children.add(action("child.add", VaadinIcon.PLUS, () -> edit(snapshot, new BudgetEntry(
                    UUID.randomUUID().toString(), entry.key(), false, "", entry.direction(),
                    null, BudgetFrequency.MONTHLY, true, null, null, null)), writable(snapshot)));
            Div groupSummary = new Div(label, amount);
            groupSummary.addClassName("budget-group-summary");
            Details details = new Details(groupSummary, children);
            details.addThemeVariants(DetailsVariant.REVERSE);
            row.add(details);
            // Merging a group asks for confirmation and then sends the group key and the snapshot
            // version to the command service.
            actions.add(action("merge", VaadinIcon.COMPRESS,
                    () -> confirm("merge.body", () -> showBudget(commands.merge(snapshot.id(),
                            snapshot.version(), entry.key()))), writable(snapshot)));
        } else {
            row.add(label, amount);
            if (entry.parentKey() == null && entry.amount() != null) {
                actions.add(action("split", VaadinIcon.SPLIT,
                        () -> split(snapshot, entry), writable(snapshot)));
            }
        }
        Button edit = rowAction("edit", VaadinIcon.PENCIL,
                () -> edit(snapshot, entry), writable(snapshot), entry.name());
        Button remove = rowAction("remove", VaadinIcon.TRASH, () -> confirm(
                "remove.body", () -> showBudget(commands.remove(snapshot.id(), snapshot.version(),
                        entry.key()))), writable(snapshot), entry.name());
        actions.add(edit, remove);
        row.add(actions);
        return row;
    }

    /**
     * Icon-only row button. The tooltip and aria label join the action text with the entry name,
     * such as the edit text followed by ": Rent", so screen readers can tell rows apart. It is
     * disabled when not writable or in demo mode.
     */
    private Button rowAction(String key, VaadinIcon icon, Runnable execute,
                             boolean enabled, String name) {
        Button button = ch.horizon.ui.base.workbench.WorkbenchContextActions.action(
                icon, execute);
        String caption = i18n(key).get() + ": " + name;
        button.setTooltipText(caption);
        button.setAriaLabel(caption);
        button.setEnabled(enabled && !DemoAccess.isDemo());
        button.addThemeVariants(ButtonVariant.LUMO_ICON);
        return button;
    }

    /**
     * Maps a suggestion key to its icon. "home" and "income" share one case and are split by a
     * ternary: "home" gives HOME, "income" gives BRIEFCASE. Any key without a case, such as
     * "total", falls back to WALLET.
     */
    private VaadinIcon suggestionIcon(String suggestion) {
        return switch (suggestion) {
            case "home", "income" -> "home".equals(suggestion)
                    ? VaadinIcon.HOME : VaadinIcon.BRIEFCASE;
            case "daily" -> VaadinIcon.CART;
            case "mobility" -> VaadinIcon.CAR;
            case "insurance" -> VaadinIcon.SHIELD;
            case "tax" -> VaadinIcon.INVOICE;
            default -> VaadinIcon.WALLET;
        };
    }

    /**
     * Side guide shown next to a loaded budget: three numbered steps, an illustration and a
     * collapsible list of costs that are often forgotten. The steps carry the anchors
     * "budget-step-1" to "budget-step-3" used by the guided tour steps set up in the constructor.
     */
    private Component planningGuide() {
        Div steps = new Div();
        steps.addClassName("budget-guide-steps");
        // The loop bounds match the three help.N translation keys and the three tour anchors, so
        // changing the count means adding keys and tour steps together.
        for (int index = 1; index <= 3; index++) {
            Badge number = BadgeUtil.createBadge(
                    String.valueOf(index), BadgeUtil.BadgeStyle.PRIMARY);
            number.addClassName("budget-step-number");
            H3 title = new H3(i18n("help." + index + ".title").get());
            Div text = new Div(title, new Paragraph(i18n("help." + index + ".body").get()));
            Div step = new Div(number, text);
            step.addClassName("budget-guide-step");
            FinanceGuidedTourSupport.anchor(step, "budget-step-" + index);
            steps.add(step);
        }

        Image image = new Image("horizon-theme/finance/images/header-budget-refine.webp", "");
        image.addClassName("budget-guide-illustration");
        image.getElement().setAttribute("aria-hidden", "true");
        Span forgottenTitle = new Span(i18n("forgotten.title").get());
        forgottenTitle.addClassName("budget-forgotten-title");
        Paragraph teaser = new Paragraph(i18n("forgotten.teaser").get());
        Span show = new Span(i18n("forgotten.show").get());
        show.addClassName("budget-forgotten-action");
        Div forgottenSummary = new Div(forgottenTitle, teaser, show);
        UnorderedList reminders = new UnorderedList();
        for (String reminder : List.of("taxes", "holidays", "annual", "irregular")) {
            reminders.add(new ListItem(i18n("forgotten." + reminder).get()));
        }
        Details forgotten = new Details(forgottenSummary, reminders);
        forgotten.addClassName("budget-forgotten");
        FinanceGuidedTourSupport.anchor(forgotten, "budget-forgotten");

        Div guideBody = new Div(steps, image);
        guideBody.addClassName("budget-guide-body");
        WorkbenchSupportingSection guide = new WorkbenchSupportingSection(guideBody, forgotten);
        guide.bindTitle(i18n("pace"));
        guide.addClassName("budget-context-guide");
        return guide;
    }

    /**
     * Returns the formatted amount for one row. A group sums its direct children, a leaf sums only
     * itself. If any of those has no amount, the translated "open" text is returned instead of a
     * partial total. A group without children has no leaves, so it shows a formatted zero.
     */
    private String amount(BudgetSnapshot snapshot, BudgetEntry entry, boolean yearly) {
        List<BudgetEntry> leaves = entry.group()
                ? snapshot.draft().entries().stream()
                .filter(p -> entry.key().equals(p.parentKey())).toList() : List.of(entry);
        if (leaves.stream().anyMatch(leaf -> leaf.amount() == null)) return i18n("open").get();
        BigDecimal sum = leaves.stream()
                .map(leaf -> yearly ? leaf.frequency().annualize(leaf.amount())
                        : snapshot.summary().monthlyAmounts().get(leaf.key()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return FormatUtil.formatCurrency(sum, snapshot.draft().currency());
    }

    /**
     * Opens the shared entry editor. The title key is "item.add" only for a null entry, so the
     * suggestion and add-child paths, which pass a new entry, are titled "edit". Saved snapshots
     * come back through showBudget.
     */
    private void edit(BudgetSnapshot snapshot, BudgetEntry entry) {
        BudgetEntryEditor.open(i18n(entry == null ? "item.add" : "edit").get(), references,
                commands, snapshot, entry, this::showBudget);
    }

    /**
     * Opens a split dialog for one top-level entry. Validation is delegated to the panel and fed
     * into the dialog as it changes. On confirm, the split parts, the remainder name and whether
     * to keep a remainder go to the command service together with the snapshot version.
     */
    private void split(BudgetSnapshot snapshot, BudgetEntry original) {
        BudgetSplitPanel panel = new BudgetSplitPanel(references, original,
                snapshot.draft().currency());
        BudgetDialog dialog = new BudgetDialog(
                i18n("split.title").params(original.name()).get(), panel, panel::validate,
                () -> showBudget(commands.split(snapshot.id(), snapshot.version(),
                        original.key(), panel.entries(), panel.remainderName(),
                        panel.includeRemainder())));
        dialog.useSplitActions();
        panel.observeValidation(dialog::observeValidation);
        dialog.open();
    }

    /**
     * One dialog for three cases: create (null snapshot), edit settings (snapshot, not duplicate)
     * and duplicate. The binder only validates; its setters do nothing, and the save callback
     * reads the field values directly. Duplicate sends name, year and persons but no currency or
     * entries. Save sends the existing entries when editing, or an empty list when creating,
     * together with the field values.
     */
    private void metadata(BudgetSnapshot snapshot, boolean duplicate) {
        TextField name = new TextField();
        IntegerField year = new IntegerField();
        ComboBox<Currency> currency = new ComboBox<>();
        MultiSelectComboBox<BudgetOption> persons = new MultiSelectComboBox<>();
        i18n("personas").bindProperty(persons, "label");
        i18n("personas.help").bindProperty(persons, "helperText");
        persons.setItemLabelGenerator((ItemLabelGenerator<BudgetOption> & Serializable)
                BudgetOption::label);
        persons.setClearButtonVisible(true);
        persons.setWidthFull();
        persons.setItems((CallbackDataProvider.FetchCallback<BudgetOption, String> & Serializable) query ->
                budgets.personOptions(query.getFilter().orElse(""),
                        PageRequest.of(query.getPage(), query.getPageSize())).stream());
        // Existing budgets preselect their persons. The person box stays visible if something is
        // selected, or if a one-row probe finds any person, so it never shows with nothing to
        // choose.
        if (snapshot != null) persons.select(budgets.selectedPersonOptions(snapshot.draft().personaIds()));
        persons.setVisible(!persons.getValue().isEmpty()
                || budgets.personOptions("", PageRequest.of(0, 1)).hasContent());
        i18n("name").bindProperty(name, "label");
        i18n("referenceYear").bindProperty(year, "label");
        i18n("currency").bindProperty(currency, "label");
        currency.setItems(Currency.values());
        name.setMaxLength(120);
        name.setWidthFull();
        year.setWidthFull();
        currency.setWidthFull();
        // The field's own bounds match the binder's 1900–2200 check below, so typed out-of-range
        // years fail both in the field and on save.
        year.setMin(1900);
        year.setMax(2200);
        name.setValue(snapshot == null ? i18n("defaultName").get() : snapshot.draft().name());
        // A new budget defaults to the current year taken from the injected clock, which keeps the
        // default controllable through that clock.
        year.setValue(snapshot == null ? LocalDate.now(clock).getYear() :
                snapshot.draft().referenceYear());
        currency.setValue(snapshot == null ? Currency.CHF : snapshot.draft().currency());
        // Currency can be chosen only when creating. For existing budgets it is shown read-only,
        // since the edit save passes the existing currency.
        currency.setReadOnly(snapshot != null);
        Paragraph currencyHelp = new Paragraph(i18n("currency.help").get());
        FormLayout fields = new FormLayout(name, year, currency, persons, currencyHelp);
        fields.setWidthFull();
        fields.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("32rem", 2));
        fields.setColspan(name, 2);
        fields.setColspan(persons, 2);
        fields.setColspan(currencyHelp, 2);
        Binder<BudgetDraft> binder = new Binder<>();
        binder.forField(name).withValidator((SerializablePredicate<String> & Serializable) value ->
                value != null && !value.isBlank(), i18n("validation.name").get())
                .bind((ValueProvider<BudgetDraft, String> & Serializable) BudgetDraft::name,
                        (Setter<BudgetDraft, String> & Serializable) (draft, value) -> {
                        });
        name.setRequiredIndicatorVisible(true);
        binder.forField(year).asRequired(i18n("validation.year").get())
                .withValidator((SerializablePredicate<Integer> & Serializable) value ->
                        value >= 1900 && value <= 2200,
                        i18n("validation.year").get())
                .bind((ValueProvider<BudgetDraft, Integer> & Serializable) BudgetDraft::referenceYear,
                        (Setter<BudgetDraft, Integer> & Serializable) (draft, value) -> {
                        });
        binder.forField(currency).asRequired(i18n("validation.currency").get())
                .bind((ValueProvider<BudgetDraft, Currency> & Serializable) BudgetDraft::currency,
                        (Setter<BudgetDraft, Currency> & Serializable) (draft, value) -> {
                        });
        // Title choice: duplicate wins, then settings for an existing budget, then "create" only
        // when no budget is shown and loadFirst found none in the other archive state; otherwise
        // "createAnother".
        String titleKey = duplicate ? "duplicate" : snapshot != null ? "settings"
                : current.peek() == null && !otherBudgetsAvailable.peek()
                ? "create" : "createAnother";
        new BudgetDialog(i18n(titleKey).get(), fields, binder, () -> {
            if (duplicate) {
                showBudget(budgets.duplicate(snapshot.id(), snapshot.version(),
                        name.getValue(), year.getValue(),
                        persons.getValue().stream().map(BudgetOption::id)
                                .collect(java.util.stream.Collectors.toSet())));
            } else {
                showBudget(budgets.save(snapshot == null ? null : snapshot.id(),
                        snapshot == null ? null : snapshot.version(),
                        new BudgetDraft(name.getValue(), year.getValue(),
                                currency.getValue(), snapshot == null ? List.of()
                                : snapshot.draft().entries(),
                                persons.getValue().stream().map(BudgetOption::id)
                                        .collect(java.util.stream.Collectors.toSet()))));
            }
        }).open();
    }

    /**
     * Empty-state guide with three illustrated steps and zero-padded badges "01" to "03". It uses
     * the same help texts and "budget-step-N" tour anchors as planningGuide; render builds only
     * one of the two per pass, so each anchor appears once in the tree.
     */
    private Component firstSteps() {
        Div steps = new Div();
        steps.addClassName("budget-first-steps");
        String[] motifs = {"header-budget.webp", "header-budget-analysis.webp",
                "header-budget-refine.webp"};
        for (int index = 0; index < motifs.length; index++) {
            Image image = new Image("horizon-theme/finance/images/"
                    + motifs[index], "");
            image.addClassName("budget-help-image");
            image.getElement().setAttribute("aria-hidden", "true");
            WorkbenchSupportingSection step = new WorkbenchSupportingSection(image,
                    new Paragraph(i18n("help." + (index + 1) + ".body").get()));
            step.bindTitle(i18n("help." + (index + 1) + ".title"));
            step.addClassName("budget-step");
            Badge number = BadgeUtil.createBadge("0" + (index + 1),
                    BadgeUtil.BadgeStyle.PRIMARY);
            number.addClassName("budget-step-number");
            step.addComponentAtIndex(0, number);
            FinanceGuidedTourSupport.anchor(step, "budget-step-" + (index + 1));
            steps.add(step);
        }
        WorkbenchSupportingSection section = new WorkbenchSupportingSection(steps);
        section.bindTitle(i18n("pace"));
        section.addClassName("budget-first-use-guide");
        return section;
    }

    /**
     * Builds a text-and-icon button whose caption follows the translation binding. It is disabled
     * when not enabled or in demo mode, except that "help" and "analysis.open" are always enabled.
     * Creation and add keys get the primary variant, everything else tertiary.
     */
    private Button action(String key, VaadinIcon icon, Runnable action, boolean enabled) {
        Button button = new Button();
        i18n(key).bindText(button);
        button.setIcon(icon.create());
        button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> action.run());
        button.setEnabled(enabled && !DemoAccess.isDemo());
        if (key.equals("help") || key.equals("analysis.open")) button.setEnabled(true);
        if (key.equals("create") || key.equals("createAnother") || key.equals("item.add")
                || key.equals("income.add") || key.equals("expense.add")) {
            button.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        } else {
            button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        }
        return button;
    }

    /**
     * A budget can be changed only while not archived; buttons use this together with the demo
     * check.
     */
    private boolean writable(BudgetSnapshot snapshot) {
        return !snapshot.archived();
    }

    /**
     * The confirmed action runs through run, so its service errors become notifications instead of
     * escaping the dialog callback.
     */
    private void confirm(String message, Runnable action) {
        new ConfirmDialog(i18n("confirm").get(), i18n(message).get(),
                i18n("confirm").get(), i18n("cancel").get(), () -> run(action)).open();
    }

    /**
     * Wraps every service call from the view. Concurrency failures, demo write denials and
     * invalid-argument or missing-entity errors each show their own translated error, and any
     * other exception propagates. An action that fails part way keeps the previous state, because
     * the snapshot is only replaced on success.
     */
    private void run(Runnable action) {
        try {
            action.run();
        } catch (ConcurrencyFailureException exception) {
            NotificationUtil.showError(i18n("conflict").get());
        } catch (DemoWriteDeniedException exception) {
            NotificationUtil.showError(i18n("demo").get());
        } catch (IllegalArgumentException | EntityNotFoundException exception) {
            NotificationUtil.showError(i18n("invalid").get());
        }
    }

    @Override
    protected void translateView() {
        // content is a final field set during construction, so it can only be null if this runs
        // from the superclass constructor before the field initializers. Otherwise the view is
        // re-rendered with the current snapshot and period so every text uses the new language.
        if (content != null) {
            render(current.peek(), annual.peek());
        }
    }

    @Override
    public void attachGuidedTourLauncher(Button launcher) {
        // Connects the given launcher button to the tour steps registered in the constructor.
        tour.attachLauncher(launcher, "budget-tour");
    }

    public String getHeaderText() {
        return i18n("title").get();
    }

    public String getI18nPrefix() {
        return "budget.";
    }
}
