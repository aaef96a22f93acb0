/*
 * Shows the active planning's incomes, expenses, goals and retirements as a horizontal range-bar
 * chart over the simulation period, which runs from the simulation start to 31 December of the
 * target year. Each income, stream, goal and involved persona becomes a PlanningTimelineEntry. The
 * entries are sorted and each is listed in a collapsible date list. Dated cashflow entries become
 * coloured bars, while retirements become badges and dashed x-axis markers. Planned capital
 * withdrawals add their own markers and are drawn as bars only when nothing else is. All dates go
 * to the chart as UTC epoch milliseconds from timestamp, so bars, axis bounds and markers share
 * one scale.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.finance.components.chart.FinanceChartZoomControls;
import ch.horizon.ui.finance.components.projection.CapitalWithdrawalEvent;
import ch.horizon.ui.finance.components.projection.CapitalWithdrawalMarkers;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.Annotations;
import com.github.appreciated.apexcharts.config.annotations.XAxisAnnotations;
import com.github.appreciated.apexcharts.config.annotations.builder.XAxisAnnotationsBuilder;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.LegendBuilder;
import com.github.appreciated.apexcharts.config.builder.PlotOptionsBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.builder.YAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ToolbarBuilder;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.plotoptions.builder.BarBuilder;
import com.github.appreciated.apexcharts.config.xaxis.Labels;
import com.github.appreciated.apexcharts.config.xaxis.XAxisType;
import com.github.appreciated.apexcharts.config.xaxis.labels.Style;
import com.github.appreciated.apexcharts.config.yaxis.builder.LabelsBuilder;
import com.github.appreciated.apexcharts.config.yaxis.labels.builder.StyleBuilder;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** Shared active-planning timeline for the simulation period and yearly calculation target. */
public final class PlanningCashflowTimeline extends Div {

    public PlanningCashflowTimeline(ConsultingCockpitCase activePlanning,
                                    List<EmploymentIncome> incomes,
                                    List<RecurringStream> streams,
                                    List<FinancialGoal> goals,
                                    Locale locale, Function<String, String> text) {
        Div content = new Div();
        WorkbenchSupportingSection section = new WorkbenchSupportingSection(content);
        section.setTitle(text.apply("timeline.title"));
        add(section);
        addClassName("planning-cashflow-timeline");
        content.add(new Paragraph(text.apply("timeline.copy")));
        LocalDate periodStart = activePlanning.activeProjectionSimulationStart();
        Integer targetYear = activePlanning.activeProjectionTargetYear();
        // Stops with a notice when the period cannot be formed, for example a 2030-03-01 start
        // with target year 2029.
        if (periodStart == null || targetYear == null || targetYear < periodStart.getYear()) {
            content.add(new Paragraph(text.apply("timeline.no-period")));
            return;
        }
        // The end is inclusive, so a target year of 2040 covers every day through 2040-12-31.
        LocalDate periodEnd = LocalDate.of(targetYear, 12, 31);
        List<PlanningTimelineEntry> entries = new ArrayList<>();
        incomes.forEach(source -> entries.add(PlanningTimelineEntry.cashflow(source, "income", periodStart, periodEnd)));
        // Streams are split only by isOutflow: outflows are expenses and everything else counts as
        // income.
        streams.forEach(source -> entries.add(PlanningTimelineEntry.cashflow(source, source.isOutflow() ? "expense" : "income",
                periodStart, periodEnd)));
        goals.forEach(source -> entries.add(PlanningTimelineEntry.cashflow(source, "goal", periodStart, periodEnd)));
        // Each involved persona adds exactly one retirement entry, even when its date is unknown
        // or outside the period.
        activePlanning.involvedPersonas()
            .forEach(person -> entries.add(PlanningTimelineEntry.pension(person, periodStart, periodEnd)));
        // Orders entries income, expense, goal, then retirement, and by name within a kind; a null
        // name compares as the empty string, so it sorts first.
        entries.sort(Comparator.comparingInt((PlanningTimelineEntry entry) -> kindOrder(entry.kind()))
            .thenComparing(entry -> entry.name() == null ? "" : entry.name()));
        List<CapitalWithdrawalEvent> withdrawals = CapitalWithdrawalEvent.planned(
            activePlanning.portfolioMembers(), periodStart, periodEnd);
        // Withdrawals alone are enough to continue, because they can still be drawn as bars
        // further down.
        if (entries.isEmpty() && withdrawals.isEmpty()) {
            content.add(new Paragraph(text.apply("timeline.empty")));
            return;
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        // Copied into a mutable list because retirement markers are appended to it. Withdrawal
        // markers come first, which decides the initial zoom focus further down.
        List<XAxisAnnotations> xAxisAnnotations = new ArrayList<>(
            CapitalWithdrawalMarkers.annotations(withdrawals).getXaxis());
        Div retirementDates = new Div();
        retirementDates.addClassName("planning-timeline-retirement-dates");
        Div dateDetails = new Div();
        dateDetails.getElement().setAttribute("role", "list");
        for (PlanningTimelineEntry entry : entries) {
            String name = entry.name() == null ? text.apply("cashflows.unnamed") : entry.name();
            // Unresolved entries show their notice text instead of dates. Point entries show one
            // date and ranges show "start – end".
            String when = entry.notice() != null ? text.apply("timeline." + entry.notice())
                : FormatUtil.formatDate(entry.start(), locale) + (entry.point() ? ""
                    : " – " + FormatUtil.formatDate(entry.end(), locale));
            // Every entry goes into the date list, including those that get no bar. The person
            // part is left out when it is blank, as it is for retirements.
            String detail = name + " · " + text.apply("timeline." + entry.kind())
                + (entry.person().isBlank() ? "" : " · " + entry.person()) + " · " + when;
            Span detailItem = new Span(detail);
            detailItem.addClassName("planning-timeline-date-detail");
            detailItem.getElement().setAttribute("role", "listitem");
            dateDetails.add(detailItem);
            if ("retirement".equals(entry.kind())) {
                // Retirement dates are shown as badges and dashed axis markers instead of bars.
                Badge marker = new Badge(name + " · " + when);
                marker.addThemeVariants(BadgeVariant.CONTRAST, BadgeVariant.SMALL);
                retirementDates.add(marker);
                // A retirement with a notice has a null start, so it gets a badge but no axis
                // marker.
                if (entry.start() != null) {
                    xAxisAnnotations.add(XAxisAnnotationsBuilder.get()
                        .withX(timestamp(entry.start()))
                        .withStrokeDashArray(4D)
                        .withBorderColor("var(--app-primary-color)")
                        .build());
                }
                continue;
            }
            // Only entries with a notice have a null start, so those get no bar. The colour is
            // chosen by kind, and anything that is neither an expense nor a goal is drawn as
            // income.
            if (entry.start() != null) {
                String color = switch (entry.kind()) {
                    case "expense" -> "var(--app-feedback-error-text)";
                    case "goal" -> "var(--app-feedback-warning-text)";
                    default -> "var(--app-feedback-success-text)";
                };
                // The end is moved one day later because a bar stops at midnight UTC of its end
                // value. An entry ending 2035-12-31 is drawn to 2036-01-01 00:00, and a one-time
                // event whose start equals its end is one day wide.
                rows.add(Map.of("x", name, "y", List.of(timestamp(entry.start()), timestamp(entry.end().plusDays(1))),
                    "fillColor", color));
            }
        }
        if (retirementDates.getComponentCount() > 0) {
            content.add(retirementDates);
        }
        // Withdrawals become one-day bars only when no cashflow row exists; otherwise they appear
        // only as markers.
        if (rows.isEmpty()) {
            for (CapitalWithdrawalEvent event : withdrawals) {
                rows.add(Map.of("x", event.portfolio(), "y",
                    List.of(timestamp(event.date()), timestamp(event.date().plusDays(1))),
                    "fillColor", "var(--app-finance-chart-category-2)"));
            }
        }
        if (!rows.isEmpty()) {
            ApexCharts chart = chart(rows, xAxisAnnotations, periodStart, periodEnd, text);
            Div viewport = new Div(chart);
            viewport.addClassName("planning-timeline-chart");
            // Without markers, zoom centres on the period midpoint: 2025-01-01 to 2044-12-31 is
            // 7304 days, so half is 3652 and the focus is 2035-01-01. Otherwise the first marker's
            // x value is read back as UTC epoch milliseconds.
            LocalDate focus = xAxisAnnotations.isEmpty()
                ? periodStart.plusDays(ChronoUnit.DAYS.between(periodStart, periodEnd) / 2)
                : Instant.ofEpochMilli(((Number) xAxisAnnotations.getFirst().getX()).longValue())
                    .atZone(ZoneOffset.UTC).toLocalDate();
            // The zoom controls get their own label instance, set up exactly like the chart's
            // labels.
            Labels labels = yearLabels();
            labels.setShowDuplicates(false);
            labels.setHideOverlappingLabels(true);
            // The end is passed one day later so the zoom range matches the chart's x-axis
            // maximum.
            content.add(FinanceChartZoomControls.dates(chart, periodStart, periodEnd.plusDays(1),
                focus, null, labels, 730), viewport);
        }
        Div legend = new Div();
        legend.addClassName("planning-timeline-legend");
        // The legend always lists all four kinds, whether or not any entry of that kind is
        // present.
        for (String kind : List.of("income", "expense", "goal", "retirement")) {
            Span item = new Span(text.apply("timeline." + kind));
            item.getElement().setAttribute("data-kind", kind);
            legend.add(item);
        }
        // The withdrawal list and the collapsible date details come after the legend in every case
        // where a period exists.
        content.add(legend, new CapitalWithdrawalMarkers(withdrawals, locale),
            new Details(text.apply("timeline.date-details"), dateDetails));
    }

    /**
     * Builds a horizontal, distributed range-bar chart so that each row's own fillColor is used.
     * Height is max(320, rows × 36 + 100) pixels: 5 rows give 280, so 320px, and 10 rows give
     * 460px. Zoom and the toolbar are turned off, and the x axis is fixed from start to the day
     * after end.
     */
    private static ApexCharts chart(List<Map<String, Object>> rows,
                                    List<XAxisAnnotations> xAxisAnnotations,
                                    LocalDate start, LocalDate end, Function<String, String> text) {
        Annotations annotations = new Annotations();
        annotations.setXaxis(xAxisAnnotations);
        Labels labels = yearLabels();
        labels.setShowDuplicates(false);
        labels.setHideOverlappingLabels(true);
        ApexCharts chart = ApexChartsBuilder.get()
            .withChart(ChartBuilder.get().withType(Type.RANGEBAR)
                .withFontFamily("var(--lumo-font-family)")
                .withHeight(Math.max(320, rows.size() * 36 + 100) + "px")
                .withZoom(ZoomBuilder.get().withEnabled(false).build())
                .withToolbar(ToolbarBuilder.get().withShow(false).build())
                .build())
            .withPlotOptions(PlotOptionsBuilder.get().withBar(BarBuilder.get()
                .withHorizontal(true).withDistributed(true).build()).build())
            .withXaxis(XAxisBuilder.get().withType(XAxisType.DATETIME)
                .withLabels(labels).withMin(timestamp(start)).withMax(timestamp(end.plusDays(1))).build())
            .withYaxis(YAxisBuilder.get().withLabels(LabelsBuilder.get()
                .withMaxWidth(120D).withStyle(StyleBuilder.get()
                    .withFontSize("14px").build()).build()).build())
            .withAnnotations(annotations)
            .withSeries(new Series(text.apply("timeline.title"), rows.toArray(new Map[0])))
            .withLegend(LegendBuilder.get().withShow(false).build()).build();
        chart.setWidthFull();
        // The chart is exposed to assistive technology as a single image labelled with the
        // timeline title.
        chart.getElement().setAttribute("role", "img");
        chart.getElement().setAttribute("aria-label", text.apply("timeline.title"));
        return chart;
    }

    /**
     * Year-only, unrotated, 14px x-axis labels. Callers also turn on duplicate and overlap hiding.
     */
    private static Labels yearLabels() {
        Labels labels = new Labels();
        labels.setFormat("yyyy");
        labels.setRotate(0D);
        Style style = new Style();
        style.setFontSize("14px");
        labels.setStyle(style);
        return labels;
    }

    /**
     * Converts to midnight UTC in epoch milliseconds, so positions do not depend on the server
     * time zone. The result is a double because the chart values and bounds are numeric.
     */
    private static double timestamp(LocalDate date) {
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /**
     * Sort rank by kind; retirement and any unknown kind rank last.
     */
    private static int kindOrder(String kind) {
        return switch (kind) {
            case "income" -> 0;
            case "expense" -> 1;
            case "goal" -> 2;
            default -> 3;
        };
    }
}
