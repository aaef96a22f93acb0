/*
 * Assembles the cockpit's cash-flow card for one case. When the case has an active projection, it
 * loads incomes, recurring streams and goals for that projection id, builds one
 * `ConsultingCashflowList` per kind, and shows them under a tab switcher, below a timeline built
 * from the same three lists. Collaborators arrive through the `Bindings` record and are copied
 * into final fields by the constructor. An optional annual-overview renderer, set with
 * `withAnnualOverview`, is read each time `cashflowSection` runs. The selected tab is held in a
 * signal that drives each list's visibility.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.ui.base.workbench.WorkbenchViewSwitcher;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.signals.function.SignalMapper;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class ConsultingCockpitCashflowSection {

    private static final String I18N_PREFIX = "consulting.cockpit.view.";

    private final Function<String, String> text;
    /**
     * Takes a key prefix and a suffix; used here for enum labels such as `("recurringstreamtype.",
     * "<lowercased constant>")`.
     */
    private final BiFunction<String, String, String> prefixedText;
    private final java.util.Locale locale;
    /**
     * Each loader receives the active projection id of the case being rendered.
     */
    private final Function<Long, List<EmploymentIncome>> employmentIncomeLoader;
    private final Function<Long, List<RecurringStream>> recurringStreamLoader;
    private final Function<Long, List<FinancialGoal>> financialGoalLoader;
    /**
     * Editors and deleters receive the case along with the entity, so a callback knows which case
     * the row belongs to.
     */
    private final BiConsumer<ConsultingCockpitCase, EmploymentIncome> employmentIncomeEditor;
    private final BiConsumer<ConsultingCockpitCase, EmploymentIncome> employmentIncomeDeleter;
    private final BiConsumer<ConsultingCockpitCase, RecurringStream> recurringStreamEditor;
    private final BiConsumer<ConsultingCockpitCase, RecurringStream> recurringStreamDeleter;
    private final BiConsumer<ConsultingCockpitCase, FinancialGoal> financialGoalEditor;
    private final BiConsumer<ConsultingCockpitCase, FinancialGoal> financialGoalDeleter;

    /**
     * Takes the same parameters, in the same order, as the `Bindings` canonical constructor and
     * forwards them unchanged.
     */
    public static Bindings bindings(
            final Function<String, String> text,
            final BiFunction<String, String, String> prefixedText,
            final BiFunction<java.math.BigDecimal, Currency, String> moneyFormatter,
            final java.util.Locale locale,
            final Function<Long, List<EmploymentIncome>> employmentIncomeLoader,
            final Function<Long, List<RecurringStream>> recurringStreamLoader,
            final Function<Long, List<FinancialGoal>> financialGoalLoader,
            final BiConsumer<ConsultingCockpitCase, EmploymentIncome> employmentIncomeEditor,
            final BiConsumer<ConsultingCockpitCase, EmploymentIncome> employmentIncomeDeleter,
            final BiConsumer<ConsultingCockpitCase, RecurringStream> recurringStreamEditor,
            final BiConsumer<ConsultingCockpitCase, RecurringStream> recurringStreamDeleter,
            final BiConsumer<ConsultingCockpitCase, FinancialGoal> financialGoalEditor,
            final BiConsumer<ConsultingCockpitCase, FinancialGoal> financialGoalDeleter) {
        return new Bindings(
                text,
                prefixedText,
                moneyFormatter,
                locale,
                employmentIncomeLoader,
                recurringStreamLoader,
                financialGoalLoader,
                employmentIncomeEditor,
                employmentIncomeDeleter,
                recurringStreamEditor,
                recurringStreamDeleter,
                financialGoalEditor,
                financialGoalDeleter);
    }

    /**
     * Unlike the other fields, this is mutable and null until set. While it is null, no annual
     * overview is added to the card.
     */
    private Function<ConsultingCockpitCase, Component> annualOverview;

    /**
     * Returns `this` for chaining after construction. It only affects `cashflowSection` calls made
     * after it runs, because the renderer is read at build time.
     */
    public ConsultingCockpitCashflowSection withAnnualOverview(
            final Function<ConsultingCockpitCase, Component> renderer) {
        this.annualOverview = renderer;
        return this;
    }

    public ConsultingCockpitCashflowSection(final Bindings bindings) {
        text = bindings.text();
        prefixedText = bindings.prefixedText();
        locale = bindings.locale();
        employmentIncomeLoader = bindings.employmentIncomeLoader();
        recurringStreamLoader = bindings.recurringStreamLoader();
        financialGoalLoader = bindings.financialGoalLoader();
        employmentIncomeEditor = bindings.employmentIncomeEditor();
        employmentIncomeDeleter = bindings.employmentIncomeDeleter();
        recurringStreamEditor = bindings.recurringStreamEditor();
        recurringStreamDeleter = bindings.recurringStreamDeleter();
        financialGoalEditor = bindings.financialGoalEditor();
        financialGoalDeleter = bindings.financialGoalDeleter();
    }

    /**
     * Without an active projection, it returns the section card holding just the empty message. No
     * loader is called and no lists are built in that case.
     */
    public Component cashflowSection(final ConsultingCockpitCase item) {
        final var card = ConsultingCockpitComponents.section(
                text.apply("phase.topic.cashflows.title"),
                VaadinIcon.MONEY_EXCHANGE);
        if (!item.hasActiveProjection()) {
            card.add(ConsultingCockpitComponents.emptyMessage(text.apply("cashflows.no-baseline")));
            return card;
        }
        final var income = new Tab(text.apply("cashflows.tab.income"));
        final var streams = new Tab(text.apply("cashflows.tab.streams"));
        final var goals = new Tab(text.apply("cashflows.tab.goals"));
        final var tabs = new Tabs(income, streams, goals);
        final var body = new Div();
        body.setWidthFull();
        // Each loader is called once per render with the same projection id. The resulting list
        // instances are shared by the grids and the timeline.
        final var employmentIncomes =
                employmentIncomeLoader.apply(item.activeProjectionId());
        final var streamData = recurringStreamLoader.apply(item.activeProjectionId());
        final var goalData = financialGoalLoader.apply(item.activeProjectionId());
        final var incomeGrid = new ConsultingCashflowList<>(
                EmploymentIncome.class,
                employmentIncomes,
                "income",
                text,
                source -> text.apply(source.isNetIncome() ? "cashflows.net" : "cashflows.gross"),
                EmploymentIncome::new,
                source -> employmentIncomeEditor.accept(item, source),
                source -> employmentIncomeDeleter.accept(item, source));
        final var streamGrid = new ConsultingCashflowList<>(
                RecurringStream.class,
                streamData,
                "stream",
                text,
                source -> source.getType() == null
                        ? text.apply("cashflows.classification.pending")
                        : prefixedText.apply("recurringstreamtype.", source.getType().name().toLowerCase(
                        java.util.Locale.ROOT)),
                RecurringStream::new,
                source -> recurringStreamEditor.accept(item, source),
                source -> recurringStreamDeleter.accept(item, source));
        // With kind `"goal"`, the list heads this priority-based classification with the
        // goal-priority label.
        final var goalGrid = new ConsultingCashflowList<>(
                FinancialGoal.class,
                goalData,
                "goal",
                text,
                source -> source.getGoalPriority() == null
                        ? text.apply("cashflows.classification.pending")
                        : prefixedText.apply("financialgoalpriority.", source.getGoalPriority().name().toLowerCase(
                        java.util.Locale.ROOT)),
                FinancialGoal::new,
                source -> financialGoalEditor.accept(item, source),
                source -> financialGoalDeleter.accept(item, source));
        // Starts on the income tab, which is the first tab and therefore the one `Tabs` selects
        // initially. Visibility compares tab identity, so exactly one of the three lists matches
        // the selected tab.
        final ValueSignal<Tab> selectedTab = new ValueSignal<>(income);
        incomeGrid.bindVisible(selectedTab.map((SignalMapper<Tab, Boolean> & Serializable) tab -> tab == income));
        streamGrid.bindVisible(selectedTab.map((SignalMapper<Tab, Boolean> & Serializable) tab -> tab == streams));
        goalGrid.bindVisible(selectedTab.map((SignalMapper<Tab, Boolean> & Serializable) tab -> tab == goals));
        // Selection changes only update the signal; the visibility bindings above react to it.
        tabs.addSelectedChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent> & Serializable)
                event -> selectedTab.set(event.getSelectedTab()));
        // When a renderer is set, the annual overview comes first in the card, ahead of the
        // timeline.
        if (annualOverview != null) {
            card.add(annualOverview.apply(item));
        }
        // Order in the card: optional overview, timeline, tab switcher, then the body that holds
        // the lists.
        card.add(
                new PlanningCashflowTimeline(
                        item,
                        employmentIncomes,
                        streamData,
                        goalData,
                        locale,
                        text),
                WorkbenchViewSwitcher.create(
                        tabs,
                        new I18nBuilder(card, I18N_PREFIX).key("cashflows.tabs.title")),
                body);
        // All three lists stay attached to the body. Switching tabs toggles their visibility
        // rather than replacing components, so each list keeps its own state.
        body.add(incomeGrid, streamGrid, goalGrid);
        return card;
    }

    /**
     * Carries every text function, loader and edit/delete callback the section needs, so callers
     * can build it once through `bindings` and pass it to the constructor.
     */
    public record Bindings(
            Function<String, String> text,
            BiFunction<String, String, String> prefixedText,
            BiFunction<java.math.BigDecimal, Currency, String> moneyFormatter,
            java.util.Locale locale,
            Function<Long, List<EmploymentIncome>> employmentIncomeLoader,
            Function<Long, List<RecurringStream>> recurringStreamLoader,
            Function<Long, List<FinancialGoal>> financialGoalLoader,
            BiConsumer<ConsultingCockpitCase, EmploymentIncome> employmentIncomeEditor,
            BiConsumer<ConsultingCockpitCase, EmploymentIncome> employmentIncomeDeleter,
            BiConsumer<ConsultingCockpitCase, RecurringStream> recurringStreamEditor,
            BiConsumer<ConsultingCockpitCase, RecurringStream> recurringStreamDeleter,
            BiConsumer<ConsultingCockpitCase, FinancialGoal> financialGoalEditor,
            BiConsumer<ConsultingCockpitCase, FinancialGoal> financialGoalDeleter) {
    }
}
