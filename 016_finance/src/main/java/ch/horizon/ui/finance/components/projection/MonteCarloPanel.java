/*
 * Runs a Monte Carlo simulation of the current projection in the background and shows the outcome
 * as a success-rate gauge, two end-wealth KPI cards and a percentile area chart. The user picks an
 * iteration count and starts a run. The PollingAsyncLoader holds the load state and the latest
 * result. Signal effects redraw the results area whenever that state or the real-values toggle in
 * MonteCarloState changes. Terminal states raise error notifications or pass the success rate to
 * the caller's confidence handler. setProjection must be called before a run does anything, and
 * detaching the panel cancels the pending load.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.statistics.MonteCarloResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.simulation.MonteCarloRunnerService;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.loading.PollingAsyncLoader;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.finance.components.chart.FinanceChartZoomControls;
import ch.horizon.ui.finance.util.FinanceUiDefaults;
import ch.horizon.ui.finance.util.SimulationErrorSupport;
import ch.horizon.ui.util.NotificationUtil;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.FillBuilder;
import com.github.appreciated.apexcharts.config.builder.PlotOptionsBuilder;
import com.github.appreciated.apexcharts.config.builder.StrokeBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ToolbarBuilder;
import com.github.appreciated.apexcharts.config.chart.builder.ZoomBuilder;
import com.github.appreciated.apexcharts.config.plotoptions.builder.RadialBarBuilder;
import com.github.appreciated.apexcharts.config.plotoptions.radialbar.builder.HollowBuilder;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.config.stroke.LineCap;
import com.github.appreciated.apexcharts.config.xaxis.builder.LabelsBuilder;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.core.task.AsyncTaskExecutor;

public class MonteCarloPanel extends Composite<VerticalLayout> {

    private final MonteCarloRunnerService monteCarloRunnerService;
    private final Supplier<Locale> localeSupplier;
    private final Supplier<String> i18nTitle;
    /**
     * Maps a message key to its localized pattern; text() formats any parameters into it.
     */
    private final Function<String, String> translation;
    /**
     * Receives the raw successRate() value on each successful run, not the rounded percentage the
     * gauge shows: for example 0.873, not 87.3.
     */
    private final Consumer<BigDecimal> confidenceChangeHandler;
    /**
     * Holds the only copy of the current result, so applyRealValues reads it back from here
     * instead of keeping a field of its own.
     */
    private final PollingAsyncLoader<MonteCarloResult> asyncLoader;

    /**
     * Shared iteration and real-values settings; they outlive each redraw of the results area
     * because they are not stored in the widgets.
     */
    private final MonteCarloState state = new MonteCarloState();
    private final ComboBox<Integer> iterSelect = new ComboBox<>();
    private final Button btnRunMonteCarlo = new Button();
    private final VerticalLayout resultsContainer = new VerticalLayout();
    /**
     * Stays null until setProjection is called, and runSimulation does nothing while it is null.
     */
    private Projection projection;

    public MonteCarloPanel(MonteCarloRunnerService monteCarloRunnerService,
                           AsyncTaskExecutor taskExecutor,
                           Supplier<Locale> localeSupplier,
                           Supplier<String> i18nTitle,
                           Function<String, String> translation,
                           Consumer<BigDecimal> confidenceChangeHandler) {
        this.monteCarloRunnerService = monteCarloRunnerService;
        this.asyncLoader = new PollingAsyncLoader<>(taskExecutor);
        this.localeSupplier = localeSupplier;
        this.i18nTitle = i18nTitle;
        this.translation = translation;
        this.confidenceChangeHandler = confidenceChangeHandler;

        // Must run after asyncLoader and the translation suppliers are assigned, because the
        // layout binds button state to the loader's loading signal and reads labels and the title.
        configureLayout();

        // Observe loading state for presentation
        Signal.effect(this, (EffectAction & Serializable) () ->
                this.applyLoadPresentation(asyncLoader.stateSignal().get()));
        // Redraws the chart and KPIs from the existing result when the real-values toggle flips,
        // without starting a new simulation.
        Signal.effect(this, (EffectAction & Serializable) () ->
                this.applyRealValues(state.realValuesSignal().get()));
        
        // Presentation is split from one-off reactions: the effect above redraws for every state,
        // while handleTerminalState only raises notifications or calls the confidence handler.
        SignalEffectSupport.bindTerminalState(
                this,
                asyncLoader.stateSignal(),
                this::handleTerminalState);
        
        // Stops the pending load when the panel leaves the UI.
        addDetachListener(event -> {
            asyncLoader.cancel();
        });
    }

    private void configureLayout() {
        VerticalLayout layout = getContent();
        layout.setPadding(false);
        layout.setSpacing(true);
        layout.setSizeFull();

        // These are the only selectable counts; the state's default of 1000 is among them, so the
        // box starts with a valid value.
        iterSelect.setItems(100, 1000, 10000);
        iterSelect.setWidth("120px");
        iterSelect.setLabel(text("label.iterations"));
        // Two-way binding: the box shows the signal's value, and user edits go through
        // setIterations, which ignores an unchanged value.
        iterSelect.bindValue(state.iterationsSignal(), state::setIterations);

        btnRunMonteCarlo.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        btnRunMonteCarlo.setIcon(VaadinIcon.PLAY.create());
        btnRunMonteCarlo.setText(text("button.run"));
        btnRunMonteCarlo.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> runSimulation());
        // Disabling both controls while loading keeps a second run from being started on top of
        // the one in progress.
        btnRunMonteCarlo.bindEnabled(Signal.not(asyncLoader.loadingSignal()));
        iterSelect.bindEnabled(Signal.not(asyncLoader.loadingSignal()));
        HorizontalLayout controls = new HorizontalLayout(iterSelect, btnRunMonteCarlo);
        controls.setAlignItems(FlexComponent.Alignment.END);

        resultsContainer.setWidthFull();
        resultsContainer.setPadding(false);
        resultsContainer.setSpacing(true);

        layout.add(new H3(i18nTitle.get()), controls, resultsContainer);
    }

    /**
     * The projection is only read when a run starts. The loader is reset first so a result
     * computed for the previous projection is no longer shown.
     */
    public void setProjection(Projection projection) {
        // Reset UI when projection changes
        asyncLoader.reset();
        this.projection = projection;
    }

    /**
     * SUCCESS without a result is shown as an empty area. The user is told about it through
     * handleTerminalState, not here.
     */
    private void applyLoadPresentation(PollingAsyncLoader.LoadState<MonteCarloResult> loadState) {
        switch (loadState.status()) {
            case IDLE -> resultsContainer.removeAll();
            case RUNNING -> {
                resultsContainer.removeAll();
                resultsContainer.add(new Span(text("button.running")));
            }
            case SUCCESS -> {
                if (loadState.result() == null) {
                    resultsContainer.removeAll();
                    return;
                }
                renderResults(loadState.result());
            }
            case FAILURE, CANCELLED -> resultsContainer.removeAll();
            default -> {
            }
        }
    }

    /**
     * Also runs once when the effect is registered; with no result yet it does nothing.
     */
    private void applyRealValues(boolean realValues) {
        // Reading the loader's current state means a toggle after a reset or failure, when there
        // is no result, leaves the area untouched.
        MonteCarloResult result = asyncLoader.getState().result();
        if (result != null) {
            updateDisplay(result, realValues);
        }
    }

    /**
     * Without a projection the click is ignored silently.
     */
    private void runSimulation() {
        if (projection == null) return;

        // UI.getCurrent() only works on the request thread, so the UI is captured here and handed
        // to the loader for pushing updates from the background task.
        UI ui = UI.getCurrent();
        try {
            asyncLoader.start(
                    ui,
                    () -> monteCarloRunnerService.runMonteCarlo(projection, state.getIterations()));
        } catch (RuntimeException ex) {
            // Exceptions that DemoAccess.rethrowIfDenied rethrows leave the method. Any other
            // start failure becomes an error notification instead.
            DemoAccess.rethrowIfDenied(ex);
            NotificationUtil.showError(text("error.failed", SimulationErrorSupport.message(this, ex)));
        }
    }

    /**
     * IDLE, RUNNING and CANCELLED are ignored here, so a cancelled run raises no notification.
     */
    private void handleTerminalState(PollingAsyncLoader.LoadState<MonteCarloResult> loadState) {
        switch (loadState.status()) {
            case SUCCESS -> {
                if (loadState.result() == null) {
                    NotificationUtil.showError(text("error.no-result"));
                    return;
                }
                confidenceChangeHandler.accept(BigDecimal.valueOf(loadState.result().successRate()));
            }
            case FAILURE ->
                    NotificationUtil.showError(text("error.failed", SimulationErrorSupport.message(this, loadState.error())));
            default -> {
            }
        }
    }

    /**
     * The checkbox and the display area are recreated on each successful result. The checkbox
     * keeps its value because it is bound to MonteCarloState.
     */
    private void renderResults(MonteCarloResult result) {
        resultsContainer.removeAll();

        Checkbox chkRealValues = new Checkbox(text("toggle.real_values"));
        chkRealValues.bindValue(state.realValuesSignal(), state::setRealValues);
        resultsContainer.add(chkRealValues);

        Div displayArea = new Div();
        // updateDisplay finds the display area by this id, so the id must match the filter there.
        displayArea.setId("mc-display-area");
        displayArea.setWidthFull();
        resultsContainer.add(displayArea);

        updateDisplay(result, state.isRealValues());
    }

    /**
     * Only direct children of resultsContainer are searched. When RUNNING or IDLE has replaced
     * them, no area is found and nothing is drawn.
     */
    private void updateDisplay(MonteCarloResult result, boolean realValues) {
        resultsContainer.getChildren()
            .filter(c -> c instanceof Div && "mc-display-area".equals(c.getId().orElse("")))
            .findFirst()
            .ifPresent(c -> {
                Div displayArea = (Div) c;
                displayArea.removeAll();

                FlexLayout mcKpiLayout = new FlexLayout();
                mcKpiLayout.addClassName("monte-carlo-kpi-layout");
                mcKpiLayout.setWidthFull();
                mcKpiLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);

                // Converts the fraction to a percentage with one decimal: 0.87349 becomes 87.349,
                // which rounds to 87.3.
                BigDecimal successRate = BigDecimal.valueOf(result.successRate())
                    .multiply(new BigDecimal("100"))
                    .setScale(1, RoundingMode.HALF_UP);

                // Below 75 the gauge uses the error colour, from 75 up to but not including 85 the
                // warning colour, and from 85 upward the success colour; 80.0 therefore shows as a
                // warning.
                String gaugeColor = successRate.compareTo(new BigDecimal("85")) < 0 ?
                        (successRate.compareTo(new BigDecimal("75")) < 0 ? "var(--app-feedback-error-text)" : "var(--app-feedback-warning-text)") :
                        "var(--app-feedback-success-text)";

                // The start and end angles of -135 and 135 draw a 270-degree arc, with the success
                // percentage as the single filled value.
                ApexCharts successGauge = ApexChartsBuilder.get()
                    .withChart(ChartBuilder.get()
                        .withZoom(ZoomBuilder.get().withEnabled(false).build())
                        .withType(Type.RADIALBAR)
                        .withHeight("240px")
                        .withWidth("240px")
                        .withToolbar(ToolbarBuilder.get().withShow(false).build())
                        .build())
                    .withPlotOptions(PlotOptionsBuilder.get()
                        .withRadialBar(RadialBarBuilder.get()
                            .withStartAngle(-135.0)
                            .withEndAngle(135.0)
                            .withHollow(HollowBuilder.get().withSize("70%").build())
                            .build())
                        .build())
                    .withSeries(new Double[]{successRate.doubleValue()})
                    .withLabels(new String[]{text("kpi.success_rate")})
                    .withColors(new String[]{gaugeColor})
                    .withStroke(StrokeBuilder.get()
                        .withLineCap(LineCap.ROUND)
                        .build())
                    .build();

                Div gaugeContainer = new Div(successGauge);
                gaugeContainer.addClassName("monte-carlo-gauge");
                // The container is 20px larger than the 240px chart, leaving a margin around the
                // gauge.
                gaugeContainer.setWidth("260px");
                gaugeContainer.setHeight("260px");

                mcKpiLayout.add(gaugeContainer);

                // The KPI cards use the last percentile point, the end of the projection. With no
                // points both cards are omitted, though the gauge and an empty chart still appear.
                if (!result.percentiles().isEmpty()) {
                    var last = result.percentiles().get(result.percentiles().size() - 1);
                    BigDecimal p50 = realValues ? last.realPercentile50() : last.percentile50();
                    BigDecimal p5 = realValues ? last.realPercentile5() : last.percentile5();
                    mcKpiLayout.add(new KpiCard(VaadinIcon.CHART_LINE, text("kpi.median_end_wealth"), "")
                            .withSensitiveValue(p50, FinanceUiDefaults.SYSTEM_CURRENCY, null)
                            .withCompact(true)
                            .withVariant("positive"));
                    mcKpiLayout.add(new KpiCard(VaadinIcon.WARNING, text("kpi.p5_crisis_scenario"), "")
                            .withSensitiveValue(p5, FinanceUiDefaults.SYSTEM_CURRENCY, null)
                            .withCompact(true)
                            .withVariant(p5.signum() < 0 ? "critical" : "warning")
                            .withValueColorError(p5.signum() < 0));
                }

                // --- Monte Carlo Chart ---
                Div mcChartContainer = new Div();
                mcChartContainer.setWidthFull();
                mcChartContainer.setMinHeight("500px");

                List<String> categories = new ArrayList<>();
                List<Double> p5Data = new ArrayList<>();
                List<Double> p50Data = new ArrayList<>();
                List<Double> p95Data = new ArrayList<>();

                // Month labels follow the panel locale; in English a point in January 2030 becomes
                // "Jan 2030".
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MMM yyyy", localeSupplier.get());
                // Each point adds one category and one value to every series, so all four lists
                // stay aligned by index.
                for (var p : result.percentiles()) {
                    categories.add(p.date().format(dtf));
                    p5Data.add(realValues ? p.realPercentile5().doubleValue() : p.percentile5().doubleValue());
                    p50Data.add(realValues ? p.realPercentile50().doubleValue() : p.percentile50().doubleValue());
                    p95Data.add(realValues ? p.realPercentile95().doubleValue() : p.percentile95().doubleValue());
                }

                // The colours apply to the series in order: error for p5, primary for p50, success
                // for p95.
                ApexCharts mcChart = ApexChartsBuilder.get()
                    .withChart(ChartBuilder.get()
                        .withZoom(ZoomBuilder.get().withEnabled(false).build())
                        .withType(Type.AREA)
                        .withToolbar(ToolbarBuilder.get().withShow(false).build())
                        .build())
                    .withStroke(StrokeBuilder.get().withCurve(Curve.SMOOTH).withWidth(2.0).build())
                    .withFill(FillBuilder.get().withOpacity(new Double[]{0.4}).build())
                    .withColors(new String[]{"var(--app-feedback-error-text)", "var(--app-primary-color)", "var(--app-feedback-success-text)"})
                    .withSeries(
                        new Series(text("chart.p5"), p5Data.toArray()),
                        new Series(text("chart.p50"), p50Data.toArray()),
                        new Series(text("chart.p95"), p95Data.toArray())
                    )
                    .withXaxis(XAxisBuilder.get()
                        .withLabels(LabelsBuilder.get().withRotate(-45.0).build())
                        .withCategories(categories)
                        .build())
                    .build();

                // The zoom controls get the same category labels as the chart's x-axis, so their
                // positions line up.
                mcChartContainer.add(FinanceChartZoomControls.categories(mcChart, categories.toArray(String[]::new)), mcChart);

                displayArea.add(mcKpiLayout, mcChartContainer);
            });
    }

    /**
     * With no parameters the pattern is returned as is, so MessageFormat quoting rules are not
     * applied. With parameters the pattern is formatted in the panel's locale: for example, the
     * error message fills the "error.failed" placeholder.
     */
    private String text(String key, Object... params) {
        String pattern = translation.apply(key);
        if (params.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, localeSupplier.get()).format(params);
    }
}
