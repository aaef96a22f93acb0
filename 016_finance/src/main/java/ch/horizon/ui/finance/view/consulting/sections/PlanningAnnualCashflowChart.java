/*
 * Shows a yearly income and expense chart for the active projection, with the data loaded in the
 * background. The constructor wires a PollingAsyncLoader. A refresh button and the attach listener
 * start summarizeAnnualCashflows, detaching cancels the load, and a signal effect re-renders
 * whenever the loader state or privacy mode changes. render either shows a status message or
 * builds a zoomable diagram plus a collapsible table. diagram assembles four SVG strings (amount
 * axis, plot, year axis and event numbers), retirement badges and a legend; the plot SVG uses a
 * 790 by 240 coordinate space.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.finance.dto.simulation.AnnualCashflowSummary;
import ch.horizon.finance.service.consulting.ConsultingEngineFacade;
import ch.horizon.ui.base.loading.PollingAsyncLoader;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.finance.components.chart.FinanceChartZoomControls;
import ch.horizon.ui.finance.components.projection.CapitalWithdrawalEvent;
import ch.horizon.ui.finance.components.projection.CapitalWithdrawalMarkers;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Svg;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Function;

import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.web.util.HtmlUtils;

/** Contextual annual income/expense chart for the active projection. */
public final class PlanningAnnualCashflowChart extends Div {
    /**
     * Case read on every render for the projection id, readiness, personas, portfolio members and
     * base currency.
     */
    private final ConsultingCockpitCase planning;
    /**
     * Looks up display text by key, such as "annual.title"; every visible label goes through it.
     */
    private final Function<String, String> text;
    /**
     * Its stateSignal is what the effect reads to decide what render shows.
     */
    private final PollingAsyncLoader<List<AnnualCashflowSummary>> loader;
    /**
     * Emptied and refilled on each render; the only part of the section whose content changes
     * after construction.
     */
    private final Div result = new Div();

    public PlanningAnnualCashflowChart(ConsultingCockpitCase planning, ConsultingEngineFacade engine,
            AsyncTaskExecutor executor, Function<String, String> text) {
        this.planning = planning;
        this.text = text;
        loader = new PollingAsyncLoader<>(executor);
        // The supplier reads activeProjectionId when the load runs, not when the button is built,
        // so each refresh uses the currently active projection.
        Button refresh = new Button(text.apply("annual.refresh"), VaadinIcon.REFRESH.create(),
                (Serializable & ComponentEventListener<ClickEvent<Button>>) event -> loader.start(UI.getCurrent(),
                        () -> engine.summarizeAnnualCashflows(planning.activeProjectionId())));
        refresh.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Reading stateSignal inside the computation makes the enabled state follow the loader, so
        // the button is disabled while a load is running and cannot start a second one.
        refresh.bindEnabled(Signal.computed((SignalComputation<Boolean> & Serializable) () -> !loader.stateSignal()
                .get().isLoading() && planning.readyForSimulation()));
        WorkbenchSupportingSection section = new WorkbenchSupportingSection(
                new Paragraph(text.apply("annual.copy")), result, refresh);
        section.setTitle(text.apply("annual.title"));
        add(section);
        addClassName("planning-annual-cashflows");
        // Both signals are read with get(), so the effect re-runs when either the load state or
        // privacy mode changes; it is bound to this component's lifecycle.
        Signal.effect(this, (EffectAction & Serializable) () -> render(loader.stateSignal().get(),
                UIContext.privacyModeSignal().get()));
        // Loads automatically only from IDLE or CANCELLED, so a reattach after a detach-time
        // cancel reloads, while a finished SUCCESS or FAILURE result is shown again without a new
        // fetch.
        addAttachListener((Serializable & ComponentEventListener<AttachEvent>) event -> {
            var status = loader.stateSignal().peek().status();
            if (planning.readyForSimulation() && (status == PollingAsyncLoader.LoadStatus.IDLE
                    || status == PollingAsyncLoader.LoadStatus.CANCELLED)) {
                loader.start(event.getUI(),
                        () -> engine.summarizeAnnualCashflows(planning.activeProjectionId()));
            }
        });
        // Cancelling on detach pairs with the CANCELLED check in the attach listener above.
        addDetachListener((Serializable & ComponentEventListener<DetachEvent>) event -> loader.cancel());
    }

    /**
     * Checks run in a fixed order: privacy mode hides amounts even when data is loaded, then
     * readiness, and only then the load status. The default branch covers every status other than
     * SUCCESS and FAILURE.
     */
    private void render(PollingAsyncLoader.LoadState<List<AnnualCashflowSummary>> state, boolean privacy) {
        result.removeAll();
        if (privacy) {
            result.add(new Paragraph(text.apply("annual.privacy")));
            return;
        }
        if (!planning.readyForSimulation()) {
            result.add(new Paragraph(text.apply("annual.blocked")));
            return;
        }
        switch (state.status()) {
            case SUCCESS -> {
                // An empty result must stop here, because getFirst and getLast below would throw
                // on an empty list.
                if (state.result().isEmpty()) {
                    result.add(new Paragraph(text.apply("timeline.empty")));
                    return;
                }
                var rows = state.result();
                // The end is one past the last year, so the last year gets a full slot; rows 2025
                // to 2034 give the range 2025 to 2035, which is ten yearly slots.
                double firstYear = rows.getFirst().year();
                double lastYear = rows.getLast().year() + 1;
                var chartSlot = new Div(diagram(rows, firstYear, lastYear));
                // The zoom callback rebuilds only chartSlot for the chosen range, reusing the same
                // rows; the table and the markers are left as they are.
                result.add(new FinanceChartZoomControls(firstYear, lastYear, 2, (firstYear + lastYear) / 2,
                        range -> {
                            chartSlot.removeAll();
                            chartSlot.add(diagram(rows, range.minimum(), range.maximum()));
                        }), chartSlot,
                        new CapitalWithdrawalMarkers(capitalEvents(), getLocale()));
                // A year with fewer than 12 months gets its month count appended after a middle
                // dot, followed by the "annual.months" text.
                var table = new Grid<AnnualCashflowSummary>();
                table.addColumn(row -> row.year()
                        + (row.months() == 12 ? ""
                        : " · " + row.months() + " " + text.apply("annual.months")))
                        .setHeader(text.apply("annual.year")).setAutoWidth(true);
                table.addColumn(row -> money(row.income())).setHeader(text.apply("annual.income"))
                        .setTextAlign(ColumnTextAlign.END).setAutoWidth(true);
                table.addColumn(row -> money(row.expenses())).setHeader(text.apply("annual.expenses"))
                        .setTextAlign(ColumnTextAlign.END).setAutoWidth(true);
                table.addColumn(row -> money(row.balance())).setHeader(text.apply("annual.balance"))
                        .setTextAlign(ColumnTextAlign.END).setAutoWidth(true);
                table.setItems(state.result());
                table.setHeight("20rem");
                // The table sits inside collapsed-by-default Details with a fixed 20rem height.
                result.add(new Details(text.apply("annual.table"), table));
            }
            case FAILURE -> result.add(new Paragraph(text.apply("annual.failed")));
            default -> result.add(new Paragraph(text.apply("annual.loading")));
        }
    }

    private Div diagram(List<AnnualCashflowSummary> rows, double firstYear, double endYear) {
        // The largest income or expense value sets the vertical scale; ONE is only a fallback for
        // an empty list.
        var maximum = rows.stream().map(row -> row.income().max(row.expenses())).max(BigDecimal::compareTo)
                .orElse(BigDecimal.ONE);
        // Rounds the scale up to a multiple of 10,000, with at least 10,000; for example, 123,456
        // becomes 12.3456, rounds up to 13 and gives 130,000.
        maximum = maximum.divide(BigDecimal.valueOf(10_000), 0, RoundingMode.UP).max(BigDecimal.ONE)
                .multiply(BigDecimal.valueOf(10_000));
        double max = maximum.doubleValue();

        var amountsDrawing = new StringBuilder(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"112\" height=\"300\" "
                        + "aria-hidden=\"true\">");
        amountsDrawing.append("<title>").append(escape(text.apply("annual.title"))).append("</title>");
        // Five labels at 0, 25, 50, 75 and 100 percent of the scale; with 130,000 these are 0,
        // 32,500, 65,000, 97,500 and 130,000. Dividing by 4 always gives an exact decimal, so
        // divide without a scale does not throw. The y values run from 260 to 20 and are shifted
        // by 5 to sit on the text baseline.
        for (int index = 0; index <= 4; index++) {
            double y = 260 - index * 60;
            amountsDrawing.append("<text x=\"104\" y=\"").append(y + 5).append("\" text-anchor=\"end\">")
                    .append(escape(money(maximum.multiply(BigDecimal.valueOf(index))
                            .divide(BigDecimal.valueOf(4)))))
                    .append("</text>");
        }
        amountsDrawing.append("</svg>");
        var amountAxis = diagramSvg(amountsDrawing.toString());
        amountAxis.addClassName("planning-annual-amount-axis");

        // preserveAspectRatio none stretches the 790-unit width to the container, and the
        // non-scaling-stroke rules in the style keep the line widths constant.
        var drawing = new StringBuilder(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100%\" height=\"240\" "
                        + "viewBox=\"0 0 790 240\" preserveAspectRatio=\"none\" role=\"img\">");
        drawing.append("<title>").append(escape(text.apply("annual.title"))).append("</title>");
        for (int index = 0; index <= 4; index++) {
            // Grid lines at y 240, 180, 120, 60 and 0 line up with the five amount labels.
            double y = 240 - index * 60;
            drawing.append("<line class=\"annual-grid\" x1=\"0\" x2=\"790\" y1=\"").append(y)
                    .append("\" y2=\"").append(y).append("\"/>");
        }
        for (String series : List.of("income", "expenses")) {
            drawing.append("<polyline class=\"annual-line annual-").append(series).append("\" points=\"");
            // Each point sits at the middle of its year slot (year + 0.5), and the value is
            // flipped so that larger values go higher; 65,000 against a 130,000 scale lands at y
            // 120.
            for (var row : rows) {
                double value = "income".equals(series) ? row.income().doubleValue()
                        : row.expenses().doubleValue();
                drawing.append(coordinate(x(row.year() + 0.5, firstYear, endYear))).append(',')
                        .append(coordinate(240 - value / max * 240)).append(' ');
            }
            drawing.append("\"/>");
        }
        // One transparent rect per year carries a tooltip with all three amounts; its width is 790
        // divided by the span, so a ten-year span gives 79 units.
        for (var row : rows) {
            String hint = row.year() + " · " + text.apply("annual.income") + ": " + money(row.income())
                    + " · " + text.apply("annual.expenses") + ": " + money(row.expenses()) + " · "
                    + text.apply("annual.balance") + ": " + money(row.balance());
            drawing.append("<rect class=\"annual-year-hit\" x=\"").append(coordinate(x(row.year(), firstYear, endYear)))
                    .append("\" y=\"0\" width=\"").append(coordinate(790.0 / (endYear - firstYear)))
                    .append("\" height=\"240\"><title>").append(escape(hint)).append("</title></rect>");
        }
        var retirementDates = new Div();
        retirementDates.addClassName("planning-timeline-retirement-dates");
        // The range is widened to whole calendar years before asking for each persona's pension
        // start.
        var chartStart = LocalDate.of((int) Math.floor(firstYear), 1, 1);
        var chartEnd = LocalDate.of((int) Math.ceil(endYear) - 1, 12, 31);
        for (var person : planning.involvedPersonas()) {
            var retirement = PlanningTimelineEntry.pension(person, chartStart, chartEnd);
            // A persona is skipped when it has no pension start or when that start falls outside
            // the visible range.
            if (retirement.start() == null) {
                continue;
            }
            double retirementYear = decimalYear(retirement.start());
            if (retirementYear < firstYear || retirementYear > endYear) {
                continue;
            }
            String hint = person.getLabel() + " · " + FormatUtil.formatDate(retirement.start(), getLocale());
            var date = new Badge(hint);
            date.addThemeVariants(BadgeVariant.CONTRAST, BadgeVariant.SMALL);
            retirementDates.add(date);
            // The retirement line uses the raw double x value rather than coordinate(), so it is
            // written without two-decimal formatting.
            drawing.append("<line class=\"annual-retirement\" x1=\"").append(x(retirementYear, firstYear, endYear))
                    .append("\" x2=\"").append(x(retirementYear, firstYear, endYear))
                    .append("\" y1=\"0\" y2=\"240\"><title>").append(escape(hint)).append("</title></line>");
        }
        // The same list drives both the marker lines and the number labels below, so label n
        // belongs to the nth event in the list.
        var capitalEvents = capitalEvents();
        for (var event : capitalEvents) {
            double eventYear = decimalYear(event.date());
            if (eventYear >= firstYear && eventYear <= endYear) {
                double markerX = x(eventYear, firstYear, endYear);
                drawing.append("<line class=\"annual-capital\" x1=\"").append(markerX)
                        .append("\" x2=\"").append(markerX).append("\" y1=\"0\" y2=\"240\"/>");
            }
        }
        drawing.append("</svg>");
        var lineDrawing = diagramSvg(drawing.toString());
        lineDrawing.addClassName("planning-annual-plot");

        var yearsDrawing = new StringBuilder(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100%\" height=\"40\" "
                        + "aria-hidden=\"true\">");
        // The year ticks are five evenly spaced positions rounded up, plus the first and last
        // whole years; the TreeSet sorts them and drops duplicates. For 2025 to 2035 this gives
        // 2025, 2028, 2030, 2033 and 2035.
        var yearTicks = new TreeSet<Integer>();
        for (int index = 0; index <= 4; index++) {
            int year = (int) Math.ceil(firstYear + (endYear - firstYear) * index / 4.0);
            if (year >= firstYear && year <= endYear) {
                yearTicks.add(year);
            }
        }
        if (Math.ceil(firstYear) <= Math.floor(endYear)) {
            yearTicks.add((int) Math.ceil(firstYear));
            yearTicks.add((int) Math.floor(endYear));
        }
        for (int year : yearTicks) {
            // The outer ticks are anchored at start and end so they stay inside the axis, and the
            // style hides the intermediate ticks in containers narrower than 26rem.
            boolean first = year == yearTicks.first();
            boolean last = year == yearTicks.last();
            // This axis has no viewBox, so ticks are placed as percentages of its width to line up
            // with the stretched plot.
            double percent = (year - firstYear) / (endYear - firstYear);
            yearsDrawing.append("<text class=\"")
                    .append(first || last ? "annual-year-boundary" : "annual-year-intermediate")
                    .append("\" x=\"").append(coordinate(percent * 100)).append("%\" y=\"26\" text-anchor=\"")
                    .append(first ? "start" : last ? "end" : "middle").append("\">").append(year)
                    .append("</text>");
        }
        yearsDrawing.append("</svg>");
        var yearAxis = diagramSvg(yearsDrawing.toString());
        yearAxis.addClassName("planning-annual-year-axis");

        var locationDrawing = new StringBuilder(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100%\" height=\"240\" "
                        + "aria-hidden=\"true\">");
        // Numbers count over the whole event list, so an event keeps its number when zooming hides
        // others. Alternating y between 14 and 34 by index parity keeps neighbouring numbers from
        // overlapping.
        for (int index = 0; index < capitalEvents.size(); index++) {
            double eventYear = decimalYear(capitalEvents.get(index).date());
            if (eventYear >= firstYear && eventYear <= endYear) {
                double percent = (eventYear - firstYear) / (endYear - firstYear);
                locationDrawing.append("<text x=\"").append(coordinate(percent * 100)).append("%\" y=\"")
                        .append(14 + index % 2 * 20).append("\" text-anchor=\"middle\" class=\"annual-event-number\">")
                        .append(index + 1).append("</text>");
            }
        }
        locationDrawing.append("</svg>");
        var eventLabels = diagramSvg(locationDrawing.toString());
        eventLabels.addClassName("planning-annual-event-labels");
        var plot = new Div(lineDrawing, eventLabels);
        plot.addClassName("planning-annual-plot-area");

        var diagram = new Div(amountAxis, plot, yearAxis);
        diagram.addClassName("planning-annual-diagram");
        var legend = new Div();
        legend.addClassName("planning-timeline-legend");
        for (String series : List.of("income", "expenses", "retirement")) {
            var item = new Span(text.apply("annual." + series));
            // The expenses series is tagged with the singular kind "expense"; the other series use
            // their own names.
            item.getElement().setAttribute("data-kind", "expenses".equals(series) ? "expense" : series);
            legend.add(item);
        }
        var chart = new Div(retirementDates, diagram, legend);
        chart.addClassName("planning-annual-chart");
        return chart;
    }

    /**
     * Adds a class to the root svg tag and inserts the style block just after that tag's first
     * '>', so every separate Svg carries its own styles; this works because none of the builders
     * puts a '>' inside the opening tag.
     */
    private static Svg diagramSvg(String drawing) {
        drawing = drawing.replace("<svg ", "<svg class=\"planning-annual-drawing\" ");
        int sourceStart = drawing.indexOf('>') + 1;
        var style = "<style>\n"
                + ".planning-annual-drawing text { fill: var(--lumo-secondary-text-color); "
                + "font: 14px var(--lumo-font-family); font-variant-numeric: tabular-nums; }\n"
                + ".annual-grid { stroke: var(--app-panel-border); }\n"
                + ".annual-line { fill: none; stroke-width: 3; vector-effect: non-scaling-stroke; }\n"
                + ".annual-income { stroke: var(--app-feedback-success-text); }\n"
                + ".annual-expenses { stroke: var(--app-feedback-error-text); }\n"
                + ".annual-capital { stroke: var(--app-finance-chart-category-2); "
                + "stroke-dasharray: 2; vector-effect: non-scaling-stroke; }\n"
                + ".annual-retirement { stroke: var(--app-primary-color); stroke-dasharray: 4; "
                + "vector-effect: non-scaling-stroke; }\n"
                + ".planning-annual-drawing .annual-event-number { fill: "
                + "var(--app-finance-chart-category-2); font-weight: 600; }\n"
                + ".annual-year-hit { fill: transparent; }\n"
                + ".annual-year-hit:hover { fill: var(--lumo-primary-color-10pct); }\n"
                + "@container (max-width: 26rem) { .annual-year-intermediate { display: none; } }\n"
                + "</style>\n";
        var safeSvg = new Svg(drawing.substring(0, sourceStart) + style + drawing.substring(sourceStart));
        safeSvg.addClassName("planning-annual-svg");
        return safeSvg;
    }

    /**
     * Converts a date to a fractional year; 1 July 2025 is day 182 of 365, which gives 2025 +
     * 181/365, about 2025.496.
     */
    private static double decimalYear(LocalDate date) {
        return date.getYear() + (date.getDayOfYear() - 1.0) / date.lengthOfYear();
    }

    /**
     * Planned withdrawals run from the simulation start to 31 December of the target year; without
     * a target year, null is passed as the end.
     */
    private List<CapitalWithdrawalEvent> capitalEvents() {
        return CapitalWithdrawalEvent.planned(planning.portfolioMembers(),
                planning.activeProjectionSimulationStart(),
                planning.activeProjectionTargetYear() == null
                        ? null : LocalDate.of(planning.activeProjectionTargetYear(), 12, 31));
    }

    /**
     * Amounts are always formatted in the active projection's base currency.
     */
    private String money(BigDecimal value) {
        return FormatUtil.formatCurrency(value, planning.activeProjectionBaseCurrency());
    }

    /**
     * Maps a fractional year onto the 0 to 790 plot width; 2030 in the range 2025 to 2035 maps to
     * 395.
     */
    private static double x(double year, double firstYear, double endYear) {
        return (year - firstYear) / (endYear - firstYear) * 790;
    }

    /**
     * Locale.ROOT guarantees a '.' decimal separator in SVG attributes, whatever the user's
     * locale, rounded to two decimals.
     */
    private static String coordinate(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Labels and tooltips are written into markup strings, so characters such as <, >, & and
     * quotes are turned into entities.
     */
    private static String escape(String value) {
        return HtmlUtils.htmlEscape(value);
    }
}
