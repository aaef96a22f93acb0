/*
 * Provides in, out and reset buttons that move a chart's x-axis between discrete zoom levels,
 * where each level halves the visible span around a fixed center. The current level lives in a
 * local signal. A click calls select, which clamps the level, computes the new window and passes
 * it to the callback, while computed signals enable or disable the buttons from that same level.
 * The static factories connect the callback to an ApexCharts instance, either over category
 * indexes or over UTC day timestamps in milliseconds.
 */
package ch.horizon.ui.finance.components.chart;

import ch.horizon.ui.util.I18nBuilder;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.xaxis.Labels;
import com.github.appreciated.apexcharts.config.xaxis.XAxisType;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.Consumer;

/**
 * Zoom controls that narrow a chart's x-axis range around a fixed center.
 */
public final class FinanceChartZoomControls extends HorizontalLayout {

    /**
     * Visible x-axis range in the constructor's units; its width is the full span divided by two
     * to the power of the current level.
     */
    public record Window(double minimum, double maximum) {
    }

    /**
     * Zoom level, where 0 shows the full range; select keeps it within 0 to maximumLevel.
     */
    private final ValueSignal<Integer> level = new ValueSignal<>(0);
    private final double minimum;
    private final double maximum;
    private final double center;
    private final int maximumLevel;
    private final Consumer<Window> changed;

    public FinanceChartZoomControls(double minimum,
                                    double maximum,
                                    double minimumSpan,
                                    double center,
                                    Consumer<Window> changed) {
        // Rejects NaN and infinite bounds, reversed bounds and a non-positive or NaN minimum span;
        // equal bounds are allowed and give a single level.
        if (!Double.isFinite(minimum)
                || !Double.isFinite(maximum)
                || maximum < minimum
                || minimumSpan <= 0
                || !Double.isFinite(minimumSpan)
                || !Double.isFinite(center)) {
            throw new IllegalArgumentException("Invalid chart range.");
        }
        this.minimum = minimum;
        this.maximum = maximum;
        // A center outside the range is pulled to the nearest bound.
        this.center = Math.max(minimum, Math.min(maximum, center));
        this.changed = changed;
        double span = maximum - minimum;
        // The deepest level is the largest whose span is still at least minimumSpan: a span of 365
        // with minimumSpan 30 gives log2(12.17) = 3.6, floored to 3, so the narrowest window is
        // 365 / 8 = 45.6. A span smaller than minimumSpan allows only level 0.
        maximumLevel = Math.max(0, (int) Math.floor(Math.log(Math.max(1.0, span / minimumSpan)) / Math.log(2)));

        // The handlers read the level with peek, which registers no signal dependency, and leave
        // clamping to select, so a step past either end does nothing; the Serializable casts keep
        // the listeners serializable with the component.
        var in = new Button(label("in"), VaadinIcon.PLUS.create(), (ComponentEventListener<ClickEvent<Button>> & Serializable)
                event -> select(level.peek() + 1));
        var out = new Button(label("out"), VaadinIcon.MINUS.create(), (ComponentEventListener<ClickEvent<Button>> & Serializable)
                event -> select(level.peek() - 1));
        var reset = new Button(label("reset"), VaadinIcon.EXPAND.create(), (ComponentEventListener<ClickEvent<Button>> & Serializable)
                event -> select(0));
        // Each computed signal re-evaluates when level changes, so in is disabled at maximumLevel
        // and out and reset at level 0 with no manual updates.
        in.bindEnabled(Signal.computed((SignalComputation<Boolean> & Serializable) () ->  level.get() < maximumLevel));
        out.bindEnabled(Signal.computed((SignalComputation<Boolean> & Serializable) () ->  level.get() > 0));
        reset.bindEnabled(Signal.computed((SignalComputation<Boolean> & Serializable) () ->  level.get() > 0));
        for (Button button : List.of(in, out, reset)) {
            button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        }
        add(in, out, reset);
        setPadding(false);
        setWrap(true);
        setWidthFull();
        addClassName("finance-chart-zoom-controls");
    }

    private String label(String key) {
        return new I18nBuilder(this, "finance.chart.zoom.").key(key).get();
    }

    private void select(int requested) {
        int selected = Math.max(0, Math.min(maximumLevel, requested));
        // An unchanged level returns early, so the callback fires only on a real change.
        if (selected == level.peek()) {
            return;
        }
        level.set(selected);
        double span = (maximum - minimum) / Math.pow(2, selected);
        // The window is centered when it fits and otherwise shifted inside the range: with range 0
        // to 100, center 90 and level 1, the span is 50, and 65 is capped at 100 - 50, giving 50
        // to 100.
        double start = Math.max(minimum, Math.min(maximum - span, center - span / 2));
        changed.accept(new Window(start, start + span));
    }

    /**
     * Creates ordinal zoom controls for a categorical chart.
     */
    public static FinanceChartZoomControls categories(ApexCharts chart, String[] categories) {
        // Categories are addressed by index from 0 to length - 1, centered in the middle; a
        // minimum span of 2 keeps a window at least two index steps wide, and an empty or
        // one-element array gives no zoom levels.
        double maximum = Math.max(0, categories.length - 1);
        return new FinanceChartZoomControls(0, maximum, 2, maximum / 2, range -> {
            chart.setXaxis(XAxisBuilder.get()
                    .withCategories(categories)
                    .withMin(range.minimum() + 1)
                    .withMax(range.maximum() + 1)
                    .build());
            chart.getElement().callJsFunction("updateConfigAndApply");
        });
    }

    /**
     * Creates temporal zoom controls for a date-based finance chart.
     */
    public static FinanceChartZoomControls dates(ApexCharts chart,
                                                 LocalDate first,
                                                 LocalDate last,
                                                 LocalDate center,
                                                 String[] categories,
                                                 Labels labels,
                                                 int minimumDays) {
        // Days become milliseconds at 86,400,000 per day, so 7 days gives 604,800,000; categories
        // are optional and labels are passed through unchanged.
        return new FinanceChartZoomControls(timestamp(first), timestamp(last), minimumDays * 86_400_000d,
                timestamp(center), range -> {
                    var axis = XAxisBuilder.get()
                            .withType(XAxisType.DATETIME)
                            .withLabels(labels)
                            .withMin(range.minimum())
                            .withMax(range.maximum());
                    if (categories != null) {
                        axis.withCategories(categories);
                    }
                    chart.setXaxis(axis.build());
                    chart.getElement().callJsFunction("updateConfigAndApply");
                });
    }

    /**
     * Midnight UTC in epoch milliseconds; 1970-01-02 gives 86,400,000.
     */
    private static double timestamp(LocalDate date) {
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
}
