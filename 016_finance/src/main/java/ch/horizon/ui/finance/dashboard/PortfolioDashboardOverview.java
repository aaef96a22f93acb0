/*
 * Builds the wealth section of the dashboard from a portfolio summary: headline metrics for total
 * value and year-to-date performance, plus a section with valuation coverage, task hints,
 * per-currency amounts, the history chart and navigation buttons. Availability flags derived from
 * the summary decide whether each figure is shown or replaced by an explanation. A signal effect
 * rebuilds the chart when the privacy mode changes. Text comes from I18nBuilder under
 * dashboard.wealth., and UI.getCurrent() is used throughout, so create must run with a current UI.
 */
package ch.horizon.ui.finance.dashboard;

import ch.horizon.finance.dto.portfolio.PortfolioPerformanceAvailability;
import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;
import ch.horizon.ui.base.dashboard.DashboardContent;
import ch.horizon.ui.base.dashboard.DashboardMetric;
import ch.horizon.ui.base.dashboard.DashboardTask;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchTaskHint;
import ch.horizon.ui.finance.view.portfolio.PortfolioSummaryView;
import ch.horizon.ui.finance.view.portfolio.PortfolioView;
import ch.horizon.ui.finance.view.support.FinanceWorkbenchComponentFactory;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PortfolioDashboardOverview {

   private static final String I18N_PREFIX = "dashboard.wealth.";

   private final FinanceWorkbenchComponentFactory components = new FinanceWorkbenchComponentFactory();

   DashboardContent create(PortfolioSummaryDTO summary, PortfolioDashboardPresentation presentation, Clock clock) {
      boolean valued = summary.getValuedPortfolioCount() > 0;
      // Total and performance both need a valued portfolio and single-currency aggregation, plus
      // their own non-null figures, so the formatting calls below never receive null.
      boolean totalAvailable = valued && summary.isMonetaryAggregationAvailable()
            && summary.getAggregationCurrency() != null && summary.getTotalValue() != null;
      boolean performanceAvailable = valued && summary.isMonetaryAggregationAvailable()
            && summary.isYtdPerformanceAvailable() && summary.getWeightedPerformanceYtd() != null;

      Component wealth = totalAvailable
            ? FormatUtil.createSensitiveAmount(summary.getTotalValue(), summary.getAggregationCurrency())
            : new Span(text(!valued
            ? "no-values"
            : !summary.isMonetaryAggregationAvailable() ? "by-currency" : "total.unavailable"));

      Component performance = performanceAvailable
            ? FormatUtil.createSensitiveResult(
                  FormatUtil.formatPercentage(summary.getWeightedPerformanceYtd(), UI.getCurrent().getLocale()),
                  summary.getWeightedPerformanceYtd())
            : new Span(text("not-calculable"));

      PortfolioPerformanceAvailability availability = summary.getPerformanceAvailability();
      // Mixed currencies take precedence as the reason; otherwise a non-AVAILABLE availability
      // supplies its constant name in lower case as the key suffix, and a null or AVAILABLE value
      // falls back to no_data.
      String reason = !summary.isMonetaryAggregationAvailable()
            ? "mixed_currencies"
            : availability != null && availability != PortfolioPerformanceAvailability.AVAILABLE
            ? availability.name().toLowerCase(Locale.ROOT)
            : "no_data";
      // The unavailable explanation is looked up under its own finance.summary prefix, outside
      // dashboard.wealth.
      String performanceContext = performanceAvailable ? text("year-context")
            : new I18nBuilder(UI.getCurrent(), "finance.summary.performance.unavailable.")
                  .key(reason)
                  .get();

      List<DashboardMetric> metrics = List.of(
            new DashboardMetric(20, text("total"), wealth, valuationContext(summary)),
            new DashboardMetric(30, text("ytd", String.valueOf(LocalDate.now(clock).getYear())),
                  performance, new Span(performanceContext)));

      Div content = new Div();
      content.addClassName("finance-dashboard-wealth");
      // valuationContext is built a second time because a Vaadin component can have only one
      // parent, and the metric above already holds the first instance.
      content.add(valuationContext(summary));

      List<DashboardTask> valuationTasks = tasks(summary);
      // The hints section is added only when at least one task applies.
      if (!valuationTasks.isEmpty()) {
         Div rows = new Div();
         valuationTasks.forEach(task -> rows.add(task.content()));
         WorkbenchSupportingSection hints = new WorkbenchSupportingSection(rows);
         hints.setTitle(text("task.title"));
         hints.useTaskLayout();
         content.add(hints);
      }

      // Per-currency amounts stand in for the total only when valued portfolios exist but can't be
      // added up; they are sorted by currency key for a stable order, and a null exposure map
      // leaves the list empty.
      if (!summary.isMonetaryAggregationAvailable() && valued) {
         Div currencies = new Div();
         currencies.addClassName("finance-dashboard-currencies");
         if (summary.getCurrencyExposure() != null) {
            summary.getCurrencyExposure().entrySet().stream().sorted(Map.Entry.comparingByKey())
                  .forEach(entry -> currencies.add(FormatUtil.createSensitiveAmount(entry.getValue(), entry.getKey())));
         }
         content.add(currencies, new Span(text("no-conversion")));
      }

      Div chart = new Div();
      chart.addClassNames("dashboard-portfolio-summary-card", "finance-dashboard-history");
      // The period line goes into the content, not the chart, so the effect's removeAll doesn't
      // clear it.
      if (presentation.hasPerformanceHistory()) {
         Div period = new Div(new Span(text("period")),
               sensitiveDate(presentation.performanceHistory().getFirst().date()),
               new Span("\u2013"),
               sensitiveDate(presentation.performanceHistory().getLast().date()));
         period.addClassName("finance-dashboard-period");
         content.add(period);
      }
      // The effect reads the privacy signal and runs again when it changes, clearing the chart
      // first so each run replaces the previous panel; the intersection cast makes the lambda
      // Serializable.
      Signal.effect(chart, (EffectAction & Serializable) () -> {
         boolean privacy = UIContext.privacyModeSignal().get();
         chart.removeAll();
         // Keys are resolved with an empty prefix, so the factory's full dashboard.portfolio.*
         // keys are used as they stand.
         chart.add(new PortfolioDashboardChartFactory(key -> new I18nBuilder(chart, "").key(key).get(),
               UI.getCurrent().getLocale()).performancePanel(presentation, privacy));
      });
      content.add(chart, new Span(text("history.context")));

      Button open = components.createNavigationButton(text("open"), VaadinIcon.ARROW_RIGHT,
            () -> UI.getCurrent().navigate(PortfolioSummaryView.class), true);
      Button create = components.createNavigationButton(text("create"), VaadinIcon.PLUS,
            () -> UI.getCurrent().navigate(PortfolioView.class, QueryParameters.simple(Map.of("action", "create"))),
            false);
      Div actions = new Div(open, create);
      actions.addClassName("finance-dashboard-actions");
      content.add(actions);

      WorkbenchSupportingSection section = new WorkbenchSupportingSection(content);
      section.setTitle(text("title"));
      section.addClassNames("finance-dashboard-section", "finance-dashboard-wealth-section");
      return new DashboardContent(metrics, List.of(), section);
   }

   private Component valuationContext(PortfolioSummaryDTO summary) {
      Div context = new Div();
      context.addClassName("finance-dashboard-data-context");
      // A portfolio count of zero shows the empty text; otherwise the coverage text gets the
      // valued count and then the total count as parameters.
      context.add(new Span(summary.getPortfolioCount() == 0
            ? text("empty")
            : text("coverage", summary.getValuedPortfolioCount(), summary.getPortfolioCount())));
      if (summary.getOldestValuationDate() != null) {
         Div dates = new Div(new Span(text("valuations")), sensitiveDate(summary.getOldestValuationDate()));
         dates.addClassName("finance-dashboard-period");
         // Shows a range only when both dates exist and differ; otherwise only the oldest date.
         if (summary.getNewestValuationDate() != null
               && !summary.getOldestValuationDate().equals(summary.getNewestValuationDate())) {
            dates.add(new Span("\u2013"), sensitiveDate(summary.getNewestValuationDate()));
         }
         context.add(dates);
      }
      return context;
   }

   private List<DashboardTask> tasks(PortfolioSummaryDTO summary) {
      List<DashboardTask> tasks = new ArrayList<>();
      // Priorities 10, 20 and 30 order missing values, stale values and allocation; each hint
      // carries its filter code to the portfolio view.
      if (summary.getMissingValueCount() > 0) {
         tasks.add(task(10, "missing", summary.getMissingValueCount(), "MISSING_VALUE", VaadinIcon.PLUS));
      }
      if (summary.getStalePortfolioCount() > 0) {
         tasks.add(task(20, "stale", summary.getStalePortfolioCount(), "STALE_VALUE", VaadinIcon.REFRESH));
      }
      if (summary.getIncompleteAllocationCount() > 0 || summary.getAllocationReviewCount() > 0) {
         // Allocation covers two counters, so it passes no count, and task() then uses the copy
         // text without a parameter.
         tasks.add(task(30, "allocation", null, "ALLOCATION", VaadinIcon.PIE_CHART));
      }
      return List.copyOf(tasks);
   }

   private DashboardTask task(int priority, String key, Integer count, String filter, VaadinIcon icon) {
      // Clicking navigates to the portfolio view with the filter as task query parameter, e.g.
      // task=STALE_VALUE.
      WorkbenchTaskHint hint = new WorkbenchTaskHint(() -> UI.getCurrent()
            .navigate(PortfolioView.class, QueryParameters.simple(Map.of("task", filter))));
      hint.setReferenceIcon(icon);
      // Title, copy and action keys follow task.<key>.title, .copy and .action under the
      // dashboard.wealth. prefix.
      hint.setTask(text("task." + key + ".title"),
            count == null ? text("task." + key + ".copy") : text("task." + key + ".copy", count),
            text("task." + key + ".action"));
      return new DashboardTask(priority, hint);
   }

   private Span sensitiveDate(LocalDate date) {
      Span value = new Span(FormatUtil.formatDate(date, UI.getCurrent().getLocale()));
      // Dates are tagged sensitive-data, the same class set on the legend shares and non-privacy
      // axis labels.
      value.addClassName("sensitive-data");
      return value;
   }

   private String text(String key, Object... params) {
      // Every key is looked up under dashboard.wealth., with params filling the placeholders.
      return new I18nBuilder(UI.getCurrent(), I18N_PREFIX).key(key).params(params).get();
   }
}
