/*
 * Draws one line per selected simulation path, showing wealth net of deferred tax, with
 * capital-withdrawal markers and date zoom controls. show replaces the path list in a signal. An
 * effect registered in the constructor rebuilds the whole content whenever that list or the
 * privacy mode signal changes, and shows only a privacy notice while privacy is on. Rendering
 * merges the snapshot dates of all paths into one thinned axis, looks up each path's snapshot on
 * each axis date, and converts it with SimulationResultPresentation.wealth in that path's own
 * convention, leaving gaps where a path has no snapshot there.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.finance.components.chart.FinanceChartSupport;
import ch.horizon.ui.finance.components.chart.FinanceChartZoomControls;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.GridBuilder;
import com.github.appreciated.apexcharts.config.builder.StrokeBuilder;
import com.github.appreciated.apexcharts.config.builder.TooltipBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.builder.YAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ToolbarBuilder;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.config.xaxis.Labels;
import com.github.appreciated.apexcharts.config.xaxis.XAxisType;
import com.github.appreciated.apexcharts.config.yaxis.builder.LabelsBuilder;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Projection wealth chart over one or more simulation paths.
 */
public final class SimulationWealthChart extends Div {

    /** One plotted plan series; interpretation is explicit at the call site. */
    public record Path(String label, SimulationResult result, boolean alreadyAdjusted, Currency currency,
                       boolean purchasingPower, List<CapitalWithdrawalEvent> events) {
        /**
         * A path without withdrawal events gets an empty marker list.
         */
        public Path(String label, SimulationResult result, boolean alreadyAdjusted, Currency currency,
                    boolean purchasingPower) {
            this(label, result, alreadyAdjusted, currency, purchasingPower, List.of());
        }

        /** Defaults to purchasing power. */
        public Path(String label, SimulationResult result, boolean alreadyAdjusted, Currency currency) {
            // Purchasing power is assumed when the caller does not state a convention.
            this(label, result, alreadyAdjusted, currency, true, List.of());
        }

        public Path {
            Objects.requireNonNull(label);
            Objects.requireNonNull(result);
            // List.copyOf makes the events unmodifiable and rejects a null list or null elements.
            events = List.copyOf(events);
        }
    }

    private final ValueSignal<List<Path>> paths = new ValueSignal<>(List.of());
    private final Function<String, String> text;

    public SimulationWealthChart(Function<String, String> text) {
        this.text = text;
        addClassName("simulation-results-chart");
        // Both signals are read with get inside the effect, so a change to either one triggers a
        // full re-render.
        Signal.effect(this, (EffectAction & Serializable) () ->
                render(paths.get(), UIContext.privacyModeSignal().get()));
    }

    /** Replaces the displayed paths in one signal emission. */
    public void show(List<Path> selected) {
        // Copied so later changes to the caller's list cannot alter what the effect renders.
        paths.set(List.copyOf(selected));
    }

    private void render(List<Path> selected, boolean privacy) {
        // Every render starts from empty content, replacing the previous chart, controls and
        // markers.
        removeAll();
        if (privacy) {
            add(new Span(text.apply("privacy")));
            return;
        }
        if (selected.isEmpty()) return;
        // Union of all snapshot dates, sampled every third date plus the last one.
        TreeSet<LocalDate> dates = new TreeSet<>();
        selected.forEach(path -> path.result().getSnapshots().forEach(snapshot -> dates.add(snapshot.getDate())));
        List<LocalDate> sampled = new ArrayList<>(dates);
        List<LocalDate> axis = new ArrayList<>();
        // Thinning keeps indices 0, 3, 6 and so on; with 10 dates that is 0, 3, 6 and 9, and with
        // 11 dates the last one at index 10 is appended by the next line.
        for (int i = 0; i < sampled.size(); i += 3) axis.add(sampled.get(i));
        if (!sampled.isEmpty() && !axis.contains(sampled.getLast())) axis.add(sampled.getLast());
        // Paths that all lack snapshots give an empty axis and nothing is drawn.
        if (axis.isEmpty()) return;
        LocalDate first = axis.getFirst();
        LocalDate last = axis.getLast();
        // At least one day, so an axis with a single date still has a max later than its min.
        long windowDays = Math.max(1, ChronoUnit.DAYS.between(first, last));
        LocalDate visibleStart = first;
        // This equals the last axis date except in the single-date case, where it is one day
        // later.
        LocalDate visibleEnd = first.plusDays(windowDays);
        List<Series<?>> series = new ArrayList<>();
        for (Path path : selected) {
            // Collectors.toMap throws if one path has two snapshots on the same date.
            Map<LocalDate, SimulationSnapshot> byDate =
                    path.result().getSnapshots().stream().collect(Collectors.toMap(SimulationSnapshot::getDate,
                            Function.identity()));
            // Dates a path lacks, or snapshots that cannot be converted, become null entries,
            // which leave gaps in that line.
            Double[] values = axis.stream()
                    .map(byDate::get)
                    .map(snapshot -> snapshot == null ? null : SimulationResultPresentation
                            .wealth(snapshot, path.alreadyAdjusted(), path.purchasingPower()))
                    .map(value -> value == null ? null : value.doubleValue())
                    .toArray(Double[]::new);
            series.add(new Series<>(path.label(), values));
        }
        // With several paths, each event's portfolio is prefixed with its path label so markers
        // from different paths can be told apart; a single path keeps its events unchanged.
        List<CapitalWithdrawalEvent> events = selected.stream()
                .flatMap(path -> path.events().stream().map(event -> selected.size() == 1 ? event
                        : new CapitalWithdrawalEvent(event.date(), path.label() + " · " + event.portfolio(),
                        event.person(), event.kind())))
                .toList();
        // The chart's own zoom and toolbar are off, leaving zooming to the controls added below.
        // The per-series dash array makes the first series solid and the second dashed. Y-axis
        // values use the first path's currency for all series.
        ApexCharts chart = ApexChartsBuilder.get()
                .withChart(ChartBuilder.get()
                        .withType(Type.LINE)
                        .withHeight("300px")
                        .withForeColor("var(--app-shell-text)")
                        .withZoom(ZoomBuilder.get().withEnabled(false).build())
                        .withToolbar(ToolbarBuilder.get().withShow(false).build())
                        .build())
                .withAnnotations(CapitalWithdrawalMarkers.annotations(events))
                .withGrid(GridBuilder.get()
                        .withBorderColor("var(--app-panel-border)").build())
                .withSeries(series.toArray(Series[]::new))
                .withColors("var(--app-finance-chart-category-2)", "var(--app-finance-chart-category-1)")
                .withStroke(StrokeBuilder.get().withCurve(Curve.STRAIGHT)
                        .withWidth(2.5).withDashArray(List.of(0.0, 5.0)).build())
                .withXaxis(XAxisBuilder.get().withType(XAxisType.DATETIME)
                        .withCategories(axis.stream().map(LocalDate::toString).toArray(String[]::new))
                        .withTickAmount(BigDecimal.valueOf(5)).withMin(timestamp(visibleStart))
                        .withMax(timestamp(visibleEnd))
                        .withLabels(yearLabels()).build())
                .withYaxis(YAxisBuilder.get().withTickAmount(4.0).withLabels(
                        LabelsBuilder.get()
                                .withFormatter(FinanceChartSupport
                                        .currencyFormatter(selected.getFirst().currency(), UIContext.getLocale()))
                                .build()).build())
                .withTooltip(TooltipBuilder.get().withShared(true).build())
                .build();
        chart.setWidthFull();
        chart.getElement().setAttribute("role", "img");
        chart.getElement().setAttribute("aria-label", text.apply("chart.title"));
        // The controls receive the initial window, the window's midpoint, the axis categories and
        // the year label format; controls, chart and marker list are added in that order.
        add(FinanceChartZoomControls.dates(chart, visibleStart, visibleEnd,
                first.plusDays(windowDays / 2), axis.stream().map(LocalDate::toString)
                        .toArray(String[]::new), yearLabels(), 365),
                chart, new CapitalWithdrawalMarkers(events, UIContext.getLocale()));
    }

    private static double timestamp(LocalDate date) {
        // UTC midnight in epoch milliseconds, the numeric form a datetime axis uses for its min
        // and max.
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /**
     * Year labels are kept upright, with overlapping and duplicate years hidden so a multi-year
     * axis shows each year once.
     */
    private Labels yearLabels() {
        Labels labels = new Labels();
        labels.setRotate(0.0);
        labels.setFormat("yyyy");
        labels.setHideOverlappingLabels(true);
        labels.setShowDuplicates(false);
        return labels;
    }
}
