/*
 * Builds a Vaadin strip that shows the portfolio summary, up to three task hints (missing value,
 * stale value, allocation), an active-filter chip and an error block with retry. The constructor
 * builds the component tree once and registers a signal effect that reruns update whenever the
 * render state, locale or selected task changes. update sets visibility from the load status and
 * metrics and rewrites every localized text through the Adapter. Clicking a hint sends its task to
 * selectTask, and the chip clears the filter by sending null.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.ui.base.workbench.WorkbenchContentWidth;
import ch.horizon.ui.base.workbench.WorkbenchFilterChip;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchTaskHint;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

final class PortfolioOverviewStrip extends Div {

    /**
     * Supplies localized text by key with format arguments, plus date formatting, and every
     * visible string in the strip comes through it.
     */
    interface Adapter {
        String text(String key, Object... arguments);
        String formatDate(LocalDate value, Locale locale);
    }

    private final Adapter adapter;
    /**
     * The tooltip is attached to the whole strip, and update fills it with the oldest valuation
     * date.
     */
    private final Tooltip oldestTooltip = Tooltip.forComponent(this);
    private final Div facts = new Div();
    private final Span summary = new Span();
    private final Div error = new Div();
    private final WorkbenchSupportingSection nextSteps;
    private final WorkbenchTaskHint missing;
    private final WorkbenchTaskHint stale;
    private final WorkbenchTaskHint allocation;
    private final WorkbenchFilterChip active;
    private final Span errorTitle = new Span();
    private final Span errorCopy = new Span();
    private final Button retry = new Button(VaadinIcon.REFRESH.create());

    PortfolioOverviewStrip(Signal<PortfolioOverviewRenderState> stateSignal, Signal<Locale> localeSignal,
            Adapter adapter, Runnable retryAction, Signal<PortfolioTask> selectedTask, Consumer<PortfolioTask> selectTask) {
        this.adapter = Objects.requireNonNull(adapter);
        addClassName("portfolio-customer-overview-strip");
        facts.addClassName("portfolio-customer-overview-facts");
        facts.addClassName("ref-portfolio-overview-strip-facts");
        summary.addClassName("portfolio-customer-overview-summary");
        facts.add(summary);
        // Each hint's click selects its own task. The chip created below passes null, which clears
        // the selection.
        missing = new WorkbenchTaskHint(() -> selectTask.accept(PortfolioTask.MISSING_VALUE));
        stale = new WorkbenchTaskHint(() -> selectTask.accept(PortfolioTask.STALE_VALUE));
        allocation = new WorkbenchTaskHint(() -> selectTask.accept(PortfolioTask.ALLOCATION));
        missing.setReferenceIcon(VaadinIcon.LIST);
        stale.setReferenceIcon(VaadinIcon.LIST);
        allocation.setReferenceIcon(VaadinIcon.PIE_CHART);
        active = new WorkbenchFilterChip(() -> selectTask.accept(null));
        missing.addClassName("portfolio-task-missing-value");
        stale.addClassName("portfolio-task-stale-value");
        allocation.addClassName("portfolio-task-allocation");
        active.addClassName("portfolio-task-active-filter");
        // The chip stays hidden until a task is selected, and update toggles it on every run.
        active.setVisible(false);
        nextSteps = new WorkbenchSupportingSection(missing, stale, allocation);
        nextSteps.useTaskLayout();
        nextSteps.addClassName("portfolio-next-steps");
        // The task section switches to its compact disclosure based on its own measured width.
        WorkbenchContentWidth taskWidth = new WorkbenchContentWidth(40.0);
        nextSteps.enableCompactDisclosure(taskWidth.compactSignal());
        nextSteps.add(taskWidth);
        addClassName("portfolio-customer-overview-spaced");
        nextSteps.addClassName("ref-portfolio-overview-strip-next-steps");

        error.addClassName("portfolio-customer-overview-error");
        errorTitle.addClassName("portfolio-customer-overview-error-title");
        errorTitle.setId("portfolio-overview-error-title");
        errorCopy.setId("portfolio-overview-error-copy");
        retry.setId("portfolio-overview-error-retry");
        retry.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the component.
        retry.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> retryAction.run());
        error.add(errorTitle, errorCopy, retry);
        // The error block stays hidden until update sees a failed load.
        error.setVisible(false);
        add(facts, nextSteps, error);

        // The effect is owned by this component and reads all three signals, so a change in any of
        // them reruns update with fresh values.
        Signal.effect(this, (EffectAction & Serializable) () -> update(
                stateSignal.get(), localeSignal.get(), selectedTask.get()));
    }

    Div facts() {
        return facts;
    }

    WorkbenchFilterChip activeFilter() {
        return active;
    }

    private void update(PortfolioOverviewRenderState state, Locale locale, PortfolioTask selectedTask) {
        // A null locale fails here, before any component is touched.
        Objects.requireNonNull(locale);
        // Selection state is applied before the load-status check, so the chip and hints match the
        // selection even when the strip is hidden.
        active.setVisible(selectedTask != null);
        missing.setSelected(selectedTask == PortfolioTask.MISSING_VALUE);
        stale.setSelected(selectedTask == PortfolioTask.STALE_VALUE);
        allocation.setSelected(selectedTask == PortfolioTask.ALLOCATION);
        if (selectedTask != null) {
            // The message keys come from the enum name. For example, STALE_VALUE becomes
            // "stale_value", which gives "tasks.filter.stale_value". Locale.ROOT keeps the
            // lowercasing independent of the default locale.
            String taskKey = selectedTask.name().toLowerCase(Locale.ROOT);
            String label = adapter.text("tasks.filter." + taskKey);
            active.setFilter(label, adapter.text("tasks.filter.remove", label),
                    adapter.text("tasks.active." + taskKey));
        }
        // IDLE and LOADING hide the whole strip and return early, leaving all texts unchanged.
        // REFRESHING falls through, so the previous presentation stays visible.
        switch (state.loadStatus()) {
            case IDLE, LOADING -> {
                setVisible(false);
                return;
            }
            case LOADED, REFRESHING, FAILED -> {
            }
        }
        PortfolioOverviewPresentation.Metrics metrics = state.presentation().metrics();
        // Facts need usable data and at least one portfolio, while the strip as a whole also shows
        // for either kind of failure.
        boolean showFacts = !state.unavailable() && metrics.portfolioCount() > 0;
        setVisible(showFacts || state.unavailable() || state.refreshFailed());
        facts.setVisible(showFacts);
        error.setVisible(state.unavailable() || state.refreshFailed());
        // Portfolios without a value. For example, with 5 portfolios of which 3 are valued,
        // missingCount is 2.
        long missingCount = metrics.portfolioCount() - metrics.valuedCount();
        // The task section appears only alongside the facts and only if at least one task count is
        // positive.
        nextSteps.setVisible(showFacts
                && (missingCount > 0L || metrics.staleCount() > 0L || metrics.allocationTaskCount() > 0L));
        nextSteps.setTitle(adapter.text("tasks.title"));
        List<String> taskSummaries = new ArrayList<>();
        if (missingCount > 0L) {
            taskSummaries.add(taskText("tasks.missing_value", missingCount));
        }
        if (metrics.staleCount() > 0L) {
            taskSummaries.add(taskText("tasks.stale_value", metrics.staleCount()));
        }
        if (metrics.allocationTaskCount() > 0L) {
            taskSummaries.add(taskText("tasks.allocation", metrics.allocationTaskCount()));
        }
        // Joins only the non-zero task texts, so 2 missing, 0 stale and 1 allocation give two
        // parts joined by " · ", and no tasks give an empty string.
        nextSteps.setCompactSummary(String.join(" · ", taskSummaries));
        if (showFacts) {
            // Uses the singular key only when the count is exactly 1.
            summary.setText(adapter.text(metrics.portfolioCount() == 1 ? "overview.summary.one" : "overview.summary.many",
                    metrics.portfolioCount(), metrics.valuedCount()));
            missing.setVisible(missingCount > 0L);
            missing.setTask(
                    taskText("tasks.missing_value", missingCount),
                    adapter.text("tasks.missing_value.copy"),
                    adapter.text("tasks.missing_value.action"));
            stale.setVisible(metrics.staleCount() > 0L);
            stale.setTask(
                    taskText("tasks.stale_value", metrics.staleCount()),
                    adapter.text("tasks.stale_value.copy"),
                    adapter.text("tasks.stale_value.action"));
            // A hint is separated when some hint with a non-zero count comes before it, so
            // allocation checks both the missing and stale counts.
            stale.setSeparated(missingCount > 0L);
            allocation.setVisible(metrics.allocationTaskCount() > 0L);
            allocation.setTask(
                    taskText("tasks.allocation", metrics.allocationTaskCount()),
                    adapter.text("tasks.allocation.copy"),
                    adapter.text("tasks.allocation.action"));
            allocation.setSeparated(missingCount > 0L || metrics.staleCount() > 0L);
            // A hint gets the section-row flag when no later hint has a non-zero count, and
            // allocation, as the last hint, always gets it.
            missing.setSectionRow(metrics.staleCount() == 0L && metrics.allocationTaskCount() == 0L);
            stale.setSectionRow(metrics.allocationTaskCount() == 0L);
            allocation.setSectionRow(true);
        }
        // The tooltip is refreshed on every run that gets past the load-status check, and it shows
        // the "overview.missing" text when no valuation date exists.
        oldestTooltip.setText(adapter.text("overview.oldest") + ": "
                + (metrics.oldestValuationDate() == null
                ? adapter.text("overview.missing")
                : adapter.formatDate(metrics.oldestValuationDate(), locale)));
        // The error texts are rewritten even while hidden, so a locale change is already applied
        // when an error appears.
        errorTitle.setText(adapter.text("overview.error.title"));
        errorCopy.setText(adapter.text("overview.error.copy"));
        retry.setText(adapter.text("overview.error.retry"));
    }

    /**
     * Picks a ".one" or ".many" suffix, so a count of 1 reads "tasks.allocation.one" and any other
     * count, zero included, uses ".many".
     */
    private String taskText(String key, long count) {
        return adapter.text(key + (count == 1L ? ".one" : ".many"), count);
    }

}
