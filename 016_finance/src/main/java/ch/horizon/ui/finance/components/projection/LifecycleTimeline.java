/*
 * Draws a range-bar timeline for the projection's primary persona. One bar runs from today to the
 * retirement date (the work phase) and another from retirement to age 100. The x axis carries
 * markers for planned capital withdrawals, for today, and for each goal whose start date falls in
 * that window. The retirement age comes from a signal: an effect re-renders whenever the signal
 * changes, while setProjection and render() read it with peek. Each render clears the container
 * and rebuilds zoom controls, chart and withdrawal list from the current fields, so nothing from
 * an earlier render survives.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.util.ProjectionPersonaResolver;
import ch.horizon.ui.finance.components.chart.FinanceChartZoomControls;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.Annotations;
import com.github.appreciated.apexcharts.config.annotations.XAxisAnnotations;
import com.github.appreciated.apexcharts.config.annotations.builder.AnnotationStyleBuilder;
import com.github.appreciated.apexcharts.config.annotations.builder.LabelBuilder;
import com.github.appreciated.apexcharts.config.annotations.builder.XAxisAnnotationsBuilder;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.PlotOptionsBuilder;
import com.github.appreciated.apexcharts.config.builder.TooltipBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.builder.YAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ToolbarBuilder;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.plotoptions.builder.BarBuilder;
import com.github.appreciated.apexcharts.config.xaxis.XAxisType;
import com.github.appreciated.apexcharts.helper.Coordinate;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * LifecycleTimeline component.
 * <p>
 * Visualizes the timeline of the primary persona from today up to age 100,
 * split into the working phase and the retirement phase.
 *
 * <h2>Visual Features</h2>
 * <ul>
 *   <li>Horizontal range bar with two phases: work and retirement</li>
 *   <li>"Today" marker showing current position on the timeline</li>
 *   <li>Markers for financial goals and planned capital withdrawals</li>
 * </ul>
 *
 */
public class LifecycleTimeline extends Composite<VerticalLayout> {

    /**
     * Holds only what render creates, and is emptied at the start of each render.
     */
    private final Div chartContainer = new Div();
    private Consumer<Integer> retirementAgeChangeHandler;

    /**
     * Set through setProjection. While it is null or has no involved personas, the timeline stays
     * empty.
     */
    private Projection projection;
    private List<FinancialGoal> goals = new ArrayList<>();
    private final Signal<Integer> retirementAge;

    /**
     * A null signal throws NullPointerException right away.
     */
    public LifecycleTimeline(Signal<Integer> retirementAge) {
        this.retirementAge = Objects.requireNonNull(retirementAge);
        VerticalLayout content = getContent();
        content.setPadding(false);
        content.setSpacing(false);
        content.setWidthFull();

        // Chart container for Apex Charts
        chartContainer.setWidthFull();
        // Reserves space for the chart, which is 160px tall, even when render leaves the container
        // empty.
        chartContainer.setMinHeight("180px");

        content.add(chartContainer);
        // Reading with get() inside the effect registers the signal as a dependency, so a changed
        // retirement age runs render again. The intersection cast makes the lambda serializable
        // together with the component.
        Signal.effect(this, (EffectAction & Serializable) () -> render(retirementAge.get()));
    }

    /**
     * Sets the projection data for the timeline.
     *
     * @param projection          The projection containing timing information
     * @param goals               List of financial goals to display as milestones
     * @param retirementAgeChange Handler for retirement age changes
     */
    public void setProjection(Projection projection,
                              List<FinancialGoal> goals,
                              Consumer<Integer> retirementAgeChange) {
        this.projection = projection;
        // A null goals list becomes an empty list, so render can loop over it without a null
        // check.
        this.goals = goals != null ? goals : new ArrayList<>();
        this.retirementAgeChangeHandler = retirementAgeChange;
        // peek reads the current value without adding a dependency; reacting to later changes is
        // left to the effect.
        render(retirementAge.peek());
    }

    /**
     * Redraws the timeline with current projection and configuration values.
     * Should be called when params change.
     */
    public void render() {
        render(retirementAge.peek());
    }

    /**
     * Leaves the container empty when there is no projection, no persona, no primary persona or no
     * birth date.
     */
    private void render(Integer selectedRetirementAge) {
        chartContainer.removeAll();
        if (projection == null || projection.getInvolvedPersonas().isEmpty()) {
            return;
        }

        // Get primary person
        Persona primaryPerson = ProjectionPersonaResolver.primaryPersona(projection);
        if (primaryPerson == null) return;

        LocalDate birthDate = primaryPerson.getBirthDate();
        if (birthDate == null) return;

        // Calculate key dates
        LocalDate today = LocalDate.now();
        // The age is chosen in this order: the signal value, then the persona's target age, then
        // 65. Example: a birth date of 1980-03-15, a null signal and a target of 62 give a
        // retirement date of 2042-03-15 and an end of 2080-03-15.
        final int retireAgeValue = selectedRetirementAge != null
                ? selectedRetirementAge
                : primaryPerson.getTargetRetirementAge() != null
                ? primaryPerson.getTargetRetirementAge()
                : 65;
        LocalDate retirementDate = birthDate.plusYears(retireAgeValue);
        LocalDate deathDate = birthDate.plusYears(100);

        // Create annotations
        List<XAxisAnnotations> annotations = new ArrayList<>();

        // Built once and given both to the annotations and to the list panel below, so the numbers
        // on the markers match the list entries. Withdrawals before today or after age 100 are
        // left out.
        List<CapitalWithdrawalEvent> withdrawalEvents = CapitalWithdrawalEvent.planned(
                projection.getMembers(), today, deathDate);
        annotations.addAll(CapitalWithdrawalMarkers.annotations(withdrawalEvents).getXaxis());

        // The today marker uses the same UTC-midnight epoch-millisecond coordinate as all the
        // other markers and the bars.
        annotations.add(XAxisAnnotationsBuilder.get()
                .withX((double) today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                .withBorderColor("var(--app-primary-color)")
                .withLabel(LabelBuilder.get()
                        .withText("Heute")
                        .withStyle(AnnotationStyleBuilder.get()
                                .withBackground("var(--app-primary-color)")
                                .withColor("var(--app-primary-contrast-color)")
                                .build())
                        .build())
                .build());

        // Skips goals that have no start date or that start before today or after age 100, because
        // those fall outside the bars.
        for (FinancialGoal goal : goals) {
            LocalDate goalDate = goal.getDefinition().getTiming().getStartDate();
            if (goalDate == null) {
                continue;
            }
            if (goalDate.isBefore(today) || goalDate.isAfter(deathDate)) {
                continue;
            }
            annotations.add(XAxisAnnotationsBuilder.get()
                    .withX((double) goalDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                    .withBorderColor("var(--app-feedback-warning-text)")
                    .withStrokeDashArray(4.0)
                    .withLabel(LabelBuilder.get()
                            .withText(goal.getName())
                            .withStyle(AnnotationStyleBuilder.get()
                                    .withBackground("var(--app-feedback-warning-text)")
                                    .withColor("var(--app-feedback-warning-solid-contrast)")
                                    .build())
                            .build())
                    .build());
        }

        Annotations apexAnnotations = new Annotations();
        apexAnnotations.setXaxis(annotations);

        // Create RangeBar chart
        final String seriesName = primaryPerson.getFirstName();
        // Both series use the persona's first name as the y category. With grouped rows, the work
        // and retirement bars share one row.
        Object[] workPhaseData = new Object[]{
                new Coordinate<>(seriesName, new Double[]{
                        (double) today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                        (double) retirementDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()})
        };

        Object[] retirePhaseData = new Object[]{
                new Coordinate<>(seriesName, new Double[]{
                        (double) retirementDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                        (double) deathDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()})
        };

        // The chart's own zoom and toolbar are turned off; zoom controls are added separately
        // above the chart.
        ApexCharts timelineChart = ApexChartsBuilder.get()
                .withChart(ChartBuilder.get()
                        .withZoom(ZoomBuilder.get()
                                .withEnabled(false)
                                .build())

                        .withType(Type.RANGEBAR)
                        .withHeight("160px")
                        .withToolbar(ToolbarBuilder.get()
                                .withShow(false)
                                .build())
                        .build())
                .withPlotOptions(PlotOptionsBuilder.get()
                        .withBar(BarBuilder.get()
                                .withHorizontal(true)
                                .withBarHeight("60%")
                                .withRangeBarGroupRows(true)
                                .build())
                        .build())
                .withColors("var(--app-primary-color)", "var(--app-feedback-warning-text)")
                .withSeries(
                        new Series<>("Erwerb", workPhaseData),
                        new Series<>("Ruhestand", retirePhaseData)
                )
                .withXaxis(XAxisBuilder.get()
                        .withType(XAxisType.DATETIME)
                        .withMin((double) (today.isBefore(retirementDate) ? today : retirementDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                        .withMax((double) deathDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                        .build())
                .withYaxis(YAxisBuilder.get().withShow(true).build())
                .withAnnotations(apexAnnotations)
                .withTooltip(TooltipBuilder.get().withEnabled(true).build())
                .build();

        // The same start as the x-axis minimum. If retirement is already past, for example in 2020
        // when today is 2025, the axis starts at the retirement date instead of today.
        final LocalDate chartStart = today.isBefore(retirementDate) ? today : retirementDate;
        // Children are added in order: zoom controls, then the chart, then the numbered withdrawal
        // list, which gets the same events as the chart markers.
        chartContainer.add(
                FinanceChartZoomControls.dates(timelineChart, chartStart, deathDate, retirementDate, null, null, 365),
                timelineChart,
                new CapitalWithdrawalMarkers(withdrawalEvents, getLocale()));

    }
}
