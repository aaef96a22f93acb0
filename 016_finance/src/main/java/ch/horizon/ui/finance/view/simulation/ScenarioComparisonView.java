/*
 * Renders a side-by-side comparison of a baseline projection, picked by the numeric URL parameter,
 * against a proposal projection picked from a lazily paged combo box. A computed signal bundles
 * the combo selection and the purchasing-power checkbox, and an effect re-runs updateComparison
 * whenever either changes. That method asks ConsultingEngineFacade for a ComparisonResult and
 * redraws the KPI cards, the line chart and the summary grid from it, in nominal or
 * inflation-discounted values. Freshness notices for both projections and a variant-purpose notice
 * sit alongside, with a button to re-run a stale simulation. The constructor builds all components
 * and the binding, so setParameter and translateView can rely on comparisonInput existing.
 */
package ch.horizon.ui.finance.view.simulation;

import ch.horizon.finance.dto.simulation.ComparisonResult;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.consulting.ConsultingEngineFacade;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.finance.service.consulting.ConsultingProposalVariant;
import ch.horizon.ui.finance.service.consulting.ConsultingProposalVariantResolver;
import ch.horizon.ui.finance.service.consulting.ConsultingSimulationFreshnessFormatter;
import ch.horizon.ui.finance.view.projection.ProjectionView;
import ch.horizon.ui.finance.view.projection.SimulationCockpitView;
import ch.horizon.ui.navigation.NavigationService;

import com.github.appreciated.apexcharts.ApexCharts;
import com.github.appreciated.apexcharts.ApexChartsBuilder;
import com.github.appreciated.apexcharts.config.builder.ChartBuilder;
import com.github.appreciated.apexcharts.config.builder.StrokeBuilder;
import com.github.appreciated.apexcharts.config.builder.TooltipBuilder;
import com.github.appreciated.apexcharts.config.builder.XAxisBuilder;
import com.github.appreciated.apexcharts.config.builder.YAxisBuilder;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.builder.ToolbarBuilder;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.config.tooltip.builder.YBuilder;
import com.github.appreciated.apexcharts.config.xaxis.XAxisType;
import com.github.appreciated.apexcharts.config.yaxis.builder.LabelsBuilder;
import com.github.appreciated.apexcharts.helper.Series;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * A prototype-scoped Spring component, so each injection gets its own instance and the component
 * fields below are never shared between views. Access is limited to the USER role, and the view is
 * routed inside AdminLayout.
 */
@Component
@Scope("prototype")
@Route(value = "scenario-comparison", layout = AdminLayout.class)
@RolesAllowed({"USER"})
public class ScenarioComparisonView extends BaseView implements HasUrlParameter<Long> {

    // Loads projections, both the baseline in setParameter and the fresh proposal in
    // updateComparison, and pages the comparison candidates for the combo box.
    private final ProjectionService projectionService;
    // Produces the ComparisonResult (both simulation runs plus precomputed deltas) that every
    // render method reads from.
    private final ConsultingEngineFacade consultingEngineFacade;

    // Set only in setParameter and null until then; the combo item renderer, the variant notice
    // and the chart and grid labels all read it, so they assume navigation has already supplied a
    // valid id.
    private Projection baselineProjection;

    private final ComboBox<Projection> proposalSelect = new ComboBox<>();
    private final Checkbox inflationToggle = new Checkbox();
    private final VerticalLayout content = new VerticalLayout();
    private final VerticalLayout emptyState = new VerticalLayout();
    private final HorizontalLayout kpiLayout = new HorizontalLayout();
    private final Div chartContainer = new Div();
    private final Grid<ComparisonRow> summaryGrid = new Grid<>();
    private final HorizontalLayout caseHeader = new HorizontalLayout();
    private final Span caseEyebrow = new Span();
    private final Div caseIntro = new Div();
    private final Span emptyTitle = new Span();
    private final Span emptyCopy = new Span();
    private final Div baselineFreshnessNotice = new Div();
    private final Div proposalFreshnessNotice = new Div();
    private final Div variantDecisionNotice = new Div();

    // Assigned in configureComparisonBinding during construction; translateView reads it with
    // peek, so that call must stay after the constructor's binding setup.
    private Signal<ComparisonInput> comparisonInput;

    public ScenarioComparisonView(final ProjectionService projectionService,
                                 final ConsultingEngineFacade consultingEngineFacade,
                                 final NavigationService navigationService) {
        super(navigationService);
        this.projectionService = projectionService;
        this.consultingEngineFacade = consultingEngineFacade;
        
        // The order matters: the header and content components must exist before the binding's
        // effect first runs updateComparison and toggles their visibility.
        initHeaderControls();
        initContent();
        configureComparisonBinding();
    }

    @Override
    public String getI18nPrefix() {
        return "scenario.comparison.view.";
    }

    @Override
    public String getHeaderText() {
        // Looked up on each call, so the header follows the current locale rather than the one
        // active at construction.
        return i18n("header").get();
    }

    private void initHeaderControls() {
        final HorizontalLayout controls = new HorizontalLayout();
        controls.setWidthFull();
        controls.setAlignItems(FlexComponent.Alignment.BASELINE);
        controls.addClassName("scenario-comparison-controls");

        final Button backBtn = new Button(VaadinIcon.ARROW_LEFT.create());
        // Always returns to the projection list, whatever baseline or proposal is shown.
        backBtn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> 
            navigationService.navigate(ProjectionView.class));

        proposalSelect.setLabel(i18n("proposal").get());
        proposalSelect.setItemLabelGenerator((ItemLabelGenerator<Projection> & Serializable) Projection::getName);
        proposalSelect.setWidth("350px");
        // Each dropdown entry shows name, type, variant purpose and simulation freshness; the
        // purpose is resolved against baselineProjection at render time, so entries rendered
        // before setParameter would see a null baseline.
        proposalSelect.setRenderer(new ComponentRenderer<>((SerializableFunction<Projection, com.vaadin.flow.component.Component> & Serializable) item -> {
            final VerticalLayout container = new VerticalLayout();
            container.setPadding(false);
            container.setSpacing(false);
            // Multi-line item info: name, type, purpose and freshness
            final Span name = new Span(item.getName());
            // A projection without a type gets an empty category line instead of a null text.
            final Span category = new Span(item.getType() != null ? item.getType().name() : "");
            category.addClassName("scenario-comparison-category");
            // Stale simulations get a warning-styled badge so the user can spot proposals whose
            // figures may be outdated before selecting them.
            final Badge freshness = BadgeUtil.createBadge(
                    ConsultingSimulationFreshnessFormatter.statusLabel(
                            ConsultingSimulationFreshnessFormatter.fromProjection(item),
                            this::simulationFreshnessMessage),
                    item.isSimulationStale() ? BadgeUtil.BadgeStyle.WARNING : BadgeUtil.BadgeStyle.CONTRAST,
                    BadgeVariant.SMALL);
            final ConsultingProposalVariant variant = ConsultingProposalVariantResolver.toVariant(baselineProjection, item);
            final Badge purpose = BadgeUtil.createBadge(
                    simulationFreshnessMessage(variant.purposeKey()),
                    BadgeUtil.BadgeStyle.CONTRAST,
                    BadgeVariant.SMALL);
            container.add(name, category, purpose, freshness);
            return container;
        }));

        controls.add(backBtn, proposalSelect, inflationToggle);
        
        // Header Band Layout
        caseHeader.setWidthFull();
        caseHeader.setAlignItems(FlexComponent.Alignment.CENTER);
        caseHeader.addClassName("scenario-comparison-header");
        
        final VerticalLayout headline = new VerticalLayout();
        headline.setPadding(false);
        headline.setSpacing(false);
        caseEyebrow.addClassName("scenario-comparison-eyebrow");
        
        // This title is set once at construction and is not refreshed by translateView, unlike the
        // eyebrow and intro.
        final Span title = new Span(i18n("header").get());
        title.addClassName("scenario-comparison-title");
        
        caseIntro.addClassName("scenario-comparison-intro");
        
        // Only the class name is set here; the content is filled by updateFreshnessNotice once
        // setParameter has a baseline.
        configureFreshnessNotice(baselineFreshnessNotice);
        configureVariantDecisionNotice();
        headline.add(caseEyebrow, title, caseIntro, baselineFreshnessNotice, variantDecisionNotice);
        
        caseHeader.add(headline);
        // Lets the headline take the remaining width so the controls stay at the right edge of the
        // band.
        caseHeader.expand(headline);
        caseHeader.add(controls);

        add(caseHeader);
    }

    @Override
    protected void translateView() {
        proposalSelect.setLabel(i18n("proposal").get());
        inflationToggle.setLabel(i18n("toggle.purchasing-power").get());
        caseEyebrow.setText(i18n("eyebrow").get());
        caseIntro.setText(i18n("copy").get());
        emptyTitle.setText(i18n("empty.title").get());
        emptyCopy.setText(i18n("empty.copy").get());
        
        // Guards against columns missing under these keys; initContent registers them, so in
        // practice both are present.
        if (summaryGrid.getColumnByKey("metric") != null) {
            summaryGrid.getColumnByKey("metric").setHeader(i18n("summary.metric").get());
        }
        if (summaryGrid.getColumnByKey("delta") != null) {
            summaryGrid.getColumnByKey("delta").setHeader(i18n("delta").get());
        }
        
        // Refresh content if already loaded
        if (proposalSelect.getValue() != null) {
            // peek reads the current input without registering a signal dependency, so a locale
            // change re-renders the translated KPI, chart and grid texts without tying this call
            // into the reactive graph.
            updateComparison(comparisonInput.peek());
        }
    }

    private void initContent() {
        content.setWidthFull();
        content.setPadding(false);
        content.addClassName("scenario-comparison-content");

        initEmptyState();

        kpiLayout.setWidthFull();
        kpiLayout.setSpacing(true);
        // KPIs, chart, grid and proposal notice start hidden; updateComparison shows them only
        // once a proposal is selected.
        kpiLayout.setVisible(false);

        chartContainer.setWidthFull();
        chartContainer.setMinHeight("400px");
        chartContainer.setVisible(false);
        
        configureFreshnessNotice(proposalFreshnessNotice);
        proposalFreshnessNotice.setVisible(false);

        summaryGrid.setWidthFull();
        summaryGrid.setVisible(false);
        // The keys metric, baseline, proposal and delta are looked up by translateView and
        // renderGrid, so renaming one here means updating those lookups.
        summaryGrid.addColumn(ComparisonRow::label).setHeader(i18n("summary.metric").get()).setKey("metric");
        summaryGrid.addColumn(ComparisonRow::baselineValue).setHeader(i18n("baseline").get()).setKey("baseline");
        summaryGrid.addColumn(ComparisonRow::proposalValue).setHeader(i18n("proposal").get()).setKey("proposal");
        // The delta column shows a coloured badge whose style comes from the sign of rawDelta and
        // the row's invertedLogic flag; a row without rawDelta falls back to plain text.
        summaryGrid.addColumn(new ComponentRenderer<>((SerializableFunction<ComparisonRow, com.vaadin.flow.component.Component> & Serializable) item -> {
            if (item.rawDelta() == null) return new Span(item.delta());
            boolean positive = item.rawDelta().compareTo(BigDecimal.ZERO) > 0;
            boolean negative = item.rawDelta().compareTo(BigDecimal.ZERO) < 0;
            
            // Positive delta is good by default; rows with invertedLogic (taxes) treat an increase as bad
            BadgeUtil.BadgeStyle style;
            // Example: a total-tax row with rawDelta +500 and invertedLogic true gets ERROR, while
            // a net-worth row with +500 gets SUCCESS; an exact zero always gets DEFAULT.
            if (positive) {
                style = item.invertedLogic() ? BadgeUtil.BadgeStyle.ERROR : BadgeUtil.BadgeStyle.SUCCESS;
            } else if (negative) {
                style = item.invertedLogic() ? BadgeUtil.BadgeStyle.SUCCESS : BadgeUtil.BadgeStyle.ERROR;
            } else {
                style = BadgeUtil.BadgeStyle.DEFAULT;
            }
            return BadgeUtil.createBadge(item.delta(), style);
        })).setHeader(i18n("delta").get()).setKey("delta");

        // The empty state comes first and is toggled against the four result components, so only
        // one of the two groups is visible at a time.
        content.add(emptyState, proposalFreshnessNotice, kpiLayout, chartContainer, summaryGrid);

        add(content);
    }

    private void configureComparisonBinding() {
        // The value signals mirror the combo box and checkbox values, which makes user edits
        // trigger the computed signal below.
        final ValueSignal<Projection> proposal = valueSignal(proposalSelect);
        final ValueSignal<Boolean> inflationAdjusted = valueSignal(inflationToggle);
        // A null checkbox value counts as not adjusted, because only Boolean.TRUE maps to true.
        comparisonInput = Signal.computed((SignalComputation<ComparisonInput> & Serializable) () ->
                new ComparisonInput(proposal.get(), Boolean.TRUE.equals(inflationAdjusted.get())));

        // The effect is owned by the content layout, so it runs on creation with the initial
        // (null) proposal, showing the empty state, and then on every change of either input.
        Signal.effect(content, (EffectAction & Serializable) () ->
                updateComparison(comparisonInput.get()));
    }

    private void configureFreshnessNotice(final Div notice) {
        notice.addClassName("scenario-comparison-freshness");
    }

    private void initEmptyState() {
        emptyState.setWidthFull();
        emptyState.setHeight("400px");
        emptyState.setAlignItems(FlexComponent.Alignment.CENTER);
        emptyState.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        emptyState.addClassName("scenario-comparison-empty");

        final Icon icon = VaadinIcon.CLIPBOARD_PULSE.create();
        icon.setSize("48px");
        icon.setColor("var(--lumo-tertiary-text-color)");

        emptyTitle.setText(i18n("empty.title").get());
        emptyTitle.addClassName("scenario-comparison-empty-title");
        emptyCopy.setText(i18n("empty.copy").get());
        emptyCopy.addClassName("scenario-comparison-empty-hint");

        emptyState.add(icon, emptyTitle, emptyCopy);
    }

    @Override
    public void setParameter(BeforeEvent event, Long parameter) {
        // An unknown id reroutes to the projection list instead of rendering a view without a
        // baseline.
        Optional<Projection> p = projectionService.getEntity(parameter);
        if (p.isPresent()) {
            this.baselineProjection = p.get();
            updateFreshnessNotice(baselineFreshnessNotice, baselineProjection);
            loadProposals();
            // Calling translateView here fills all labels and, if a proposal is already selected,
            // recomputes the comparison for the new baseline.
            translateView();
        } else {
            event.rerouteTo(ProjectionView.class);
        }
    }

    private void loadProposals() {
        // The id is read once here, so the data provider keeps filtering for this baseline until
        // setParameter runs again and replaces the items.
        final Long baselineId = baselineProjection.getId();
        // Candidates are fetched page by page with the typed filter, and an absent filter becomes
        // an empty string.
        proposalSelect.setItems(DataProvider.fromFilteringCallbacks(
            (CallbackDataProvider.FetchCallback<Projection, String> & Serializable) q ->
                projectionService.findComparisonCandidates(
                        baselineId,
                        q.getFilter().orElse(""),
                        PageRequest.of(
                                q.getPage(),
                                q.getPageSize(),
                                Sort.by("name", "id")))
                        .stream(),
            (CallbackDataProvider.CountCallback<Projection, String> & Serializable) q ->
                Math.toIntExact(projectionService.countComparisonCandidates(
                        baselineId,
                        q.getFilter().orElse("")))
        ));
    }

    private void updateComparison(final ComparisonInput input) {
        final Projection selected = input.proposal();
        // No selection means there is nothing to compare, so every result component and the
        // variant notice are hidden and no engine call is made.
        if (selected == null) {
            emptyState.setVisible(true);
            proposalFreshnessNotice.setVisible(false);
            kpiLayout.setVisible(false);
            chartContainer.setVisible(false);
            summaryGrid.setVisible(false);
            variantDecisionNotice.setVisible(false);
            return;
        }

        emptyState.setVisible(false);
        proposalFreshnessNotice.setVisible(true);
        kpiLayout.setVisible(true);
        chartContainer.setVisible(true);
        summaryGrid.setVisible(true);
        // The selected item is reloaded by id so the comparison uses current data; if the lookup
        // finds nothing, the combo box's own copy is used.
        final Projection proposalProjection = projectionService.getEntity(selected.getId()).orElse(selected);
        updateFreshnessNotice(proposalFreshnessNotice, proposalProjection);
        updateVariantDecisionNotice(proposalProjection);

        // One engine call per update; the KPIs, chart and grid below all render from this same
        // result.
        final ComparisonResult result = consultingEngineFacade.compareProjections(baselineProjection, proposalProjection);

        renderKpis(result, input.inflationAdjusted());
        renderChart(result.getBaseline(), result.getProposal(), proposalProjection, input.inflationAdjusted());
        renderGrid(result, proposalProjection, input.inflationAdjusted());
    }

    // Builds four KPI cards for the wealth, liquidity, tax and resilience deltas, each coloured
    // positive, critical or muted by its sign.
    private void renderKpis(final ComparisonResult result, final boolean inflationAdjusted) {
        kpiLayout.removeAll();

        // Get inflation factor for adjustment (use final snapshot's factor)
        BigDecimal inflationFactor = BigDecimal.ONE;
        // The real-terms wealth delta uses the last baseline snapshot's cumulative factor; an
        // empty baseline run, a null factor or a zero factor all leave the factor at ONE.
        if (inflationAdjusted && !result.getBaseline().getSnapshots().isEmpty()) {
            inflationFactor = result.getBaseline().getSnapshots().get(result.getBaseline().getSnapshots().size() - 1).getCumulativeInflationFactor();
            if (inflationFactor == null || inflationFactor.compareTo(BigDecimal.ZERO) == 0) inflationFactor = BigDecimal.ONE;
        }

        // Example: a delta of 12000 with factor 1.20 shows 10000.00; with factor exactly ONE the
        // division is skipped and the value keeps its original scale.
        final BigDecimal adjWealth = inflationAdjusted && inflationFactor.compareTo(BigDecimal.ONE) != 0 
                ? result.getDeltaFinalNetWorth().divide(inflationFactor, 2, RoundingMode.HALF_UP)
                : result.getDeltaFinalNetWorth();
                
        // In real terms, tax savings are baseline taxes minus proposal taxes, each summed per
        // snapshot with its own factor, so a positive value means the proposal pays less;
        // otherwise the engine's own tax savings figure is used.
        final BigDecimal adjTaxes = inflationAdjusted
                ? calculateTotalTaxes(result.getBaseline(), true).subtract(calculateTotalTaxes(result.getProposal(), true))
                : result.getTaxSavings();

        // Wealth Impact - Semantic: Green for positive, Red for negative
        final KpiCard wealthCard = new KpiCard(VaadinIcon.WALLET,
            i18n("kpi.deltaWealth").get(), FormatUtil.formatCurrency(adjWealth)).withCompact(true)
            .withVariant(adjWealth.compareTo(BigDecimal.ZERO) > 0 ? "positive" : (adjWealth.compareTo(BigDecimal.ZERO) < 0 ? "critical" : "muted"))
            .withSensitive(true)
            .withValueColorSuccess(adjWealth.compareTo(BigDecimal.ZERO) > 0)
            .withValueColorError(adjWealth.compareTo(BigDecimal.ZERO) < 0);

        // Liquidity Impact (Extended years) - positive is good
        final KpiCard liquidityCard = new KpiCard(VaadinIcon.CLOCK,
            i18n("kpi.deltaLiquidity").get(), result.getDeltaLiquidityYears().stripTrailingZeros().toPlainString() + " " + i18n("years").get()).withCompact(true)
            .withVariant(result.getDeltaLiquidityYears().compareTo(BigDecimal.ZERO) > 0 ? "positive" : (result.getDeltaLiquidityYears().compareTo(BigDecimal.ZERO) < 0 ? "critical" : "muted"))
            .withValueColorSuccess(result.getDeltaLiquidityYears().compareTo(BigDecimal.ZERO) > 0)
            .withValueColorError(result.getDeltaLiquidityYears().compareTo(BigDecimal.ZERO) < 0);

        // Tax Impact - Semantic: Positive Savings is Good (Green)
        final KpiCard taxCard = new KpiCard(VaadinIcon.PIGGY_BANK,
            i18n("kpi.taxSavings").get(), FormatUtil.formatCurrency(adjTaxes)).withCompact(true)
            .withVariant(adjTaxes.compareTo(BigDecimal.ZERO) > 0 ? "positive" : (adjTaxes.compareTo(BigDecimal.ZERO) < 0 ? "critical" : "muted"))
            .withSensitive(true)
            .withValueColorSuccess(adjTaxes.compareTo(BigDecimal.ZERO) > 0)
            .withValueColorError(adjTaxes.compareTo(BigDecimal.ZERO) < 0);
           
        // Resilience Impact
        final KpiCard resilienceCard = new KpiCard(VaadinIcon.SHIELD,
            i18n("kpi.deltaResilience").get(), result.getMonteCarloSuccessDelta().multiply(BigDecimal.valueOf(100)).stripTrailingZeros().toPlainString() + "%").withCompact(true)
            .withVariant(result.getMonteCarloSuccessDelta().compareTo(BigDecimal.ZERO) > 0 ? "positive" : (result.getMonteCarloSuccessDelta().compareTo(BigDecimal.ZERO) < 0 ? "critical" : "muted"))
            .withValueColorSuccess(result.getMonteCarloSuccessDelta().compareTo(BigDecimal.ZERO) > 0)
            .withValueColorError(result.getMonteCarloSuccessDelta().compareTo(BigDecimal.ZERO) < 0);

        kpiLayout.add(wealthCard, liquidityCard, taxCard, resilienceCard);
        // Expanding all four cards spreads them evenly across the row.
        kpiLayout.expand(wealthCard, liquidityCard, taxCard, resilienceCard);
    }

    // Draws one smoothed line per simulation run; the baseline uses the muted colour and the
    // proposal the primary colour, matching the series order.
    private void renderChart(final SimulationResult baseline, final SimulationResult proposal, 
                            final Projection proposalProj, final boolean inflationAdjusted) {
        // Clearing first keeps repeated updates from stacking charts.
        chartContainer.removeAll();
        
        final List<SimulationSnapshot> bSnapshots = baseline.getSnapshots();
        final List<SimulationSnapshot> pSnapshots = proposal.getSnapshots();

        final String baselineLabel = i18n("baseline").get() + " (" + baselineProjection.getName() + ")";
        final String proposalLabel = i18n("proposal").get() + " (" + proposalProj.getName() + ")";

        // Series names carry the projection names so the legend tells the two runs apart.
        final Series<Object> baselineSeries = new Series<>(baselineLabel, getMonthlyValues(bSnapshots, inflationAdjusted));
        final Series<Object> proposalSeries = new Series<>(proposalLabel, getMonthlyValues(pSnapshots, inflationAdjusted));

        // Apply Theme Colors for Lines
        final ApexCharts chart = ApexChartsBuilder.get()
                .withChart(ChartBuilder.get()
                        .withType(Type.LINE)
                        .withToolbar(ToolbarBuilder.get().withShow(true).build())
                        .build())
                .withStroke(StrokeBuilder.get()
                        .withCurve(Curve.SMOOTH)
                        .withWidth(3.0)
                        .build())
                .withSeries(baselineSeries, proposalSeries)
                .withXaxis(XAxisBuilder.get()
                        .withType(XAxisType.DATETIME)
                        .build())
                .withYaxis(YAxisBuilder.get()
                        .withLabels(LabelsBuilder.get()
                                .withFormatter("function(val) { return val.toLocaleString(); }")
                                .build())
                        .build())
                .withTooltip(TooltipBuilder.get()
                        .withY(YBuilder.get()
                            .withFormatter("function(val) { return 'CHF ' + val.toLocaleString(); }")
                            .build())
                        .build())
                .withColors("var(--app-shell-muted)", "var(--app-primary-color)")
                .build();

        chartContainer.add(chart);
    }

    // Converts each snapshot into an [epochMillis, netWorth] pair, in snapshot order; an empty
    // list yields an empty array.
    private Object[] getMonthlyValues(final List<SimulationSnapshot> snapshots, final boolean inflationAdjusted) {
        final Object[] data = new Object[snapshots.size()];
        for (int i = 0; i < snapshots.size(); i++) {
            final SimulationSnapshot s = snapshots.get(i);
            BigDecimal val = s.getTotalNetWorth();
            
            // Apply inflation adjustment if requested
            if (inflationAdjusted && s.getCumulativeInflationFactor() != null && 
                s.getCumulativeInflationFactor().compareTo(BigDecimal.ZERO) > 0) {
                val = val.divide(s.getCumulativeInflationFactor(), 2, RoundingMode.HALF_UP);
            }
            // The date is taken at UTC midnight so the timestamp does not shift with the server's
            // time zone.
            data[i] = new Object[]{s.getDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), val};
        }
        return data;
    }

    // Fills four rows: final net worth, total taxes and their income and wealth tax parts, with
    // baseline, proposal and delta for each.
    private void renderGrid(final ComparisonResult result, final Projection proposalProj, final boolean inflationAdjusted) {
        final List<ComparisonRow> rows = new ArrayList<>();
        
        // Dynamic Headers
        summaryGrid.getColumnByKey("baseline").setHeader(i18n("baseline").get() + " (" + baselineProjection.getName() + ")");
        summaryGrid.getColumnByKey("proposal").setHeader(i18n("proposal").get() + " (" + proposalProj.getName() + ")");
        
        // Calculate nominal/real values
        BigDecimal baseNetWorth = getFinalNetWorth(result.getBaseline());
        BigDecimal propNetWorth = getFinalNetWorth(result.getProposal());
        BigDecimal deltaNetWorth = result.getDeltaFinalNetWorth();

        BigDecimal baseTaxes = calculateTotalTaxes(result.getBaseline(), inflationAdjusted);
        BigDecimal propTaxes = calculateTotalTaxes(result.getProposal(), inflationAdjusted);
        // Tax deltas are proposal minus baseline, the opposite sign of the KPI tax savings; that
        // is why these rows set invertedLogic.
        BigDecimal deltaTaxes = propTaxes.subtract(baseTaxes);

        BigDecimal baseIncomeTaxes = calculateIncomeTaxes(result.getBaseline(), inflationAdjusted);
        BigDecimal propIncomeTaxes = calculateIncomeTaxes(result.getProposal(), inflationAdjusted);
        BigDecimal deltaIncomeTaxes = propIncomeTaxes.subtract(baseIncomeTaxes);

        BigDecimal baseWealthTaxes = calculateWealthTaxes(result.getBaseline(), inflationAdjusted);
        BigDecimal propWealthTaxes = calculateWealthTaxes(result.getProposal(), inflationAdjusted);
        BigDecimal deltaWealthTaxes = propWealthTaxes.subtract(baseWealthTaxes);

        // Apply Discounting to results if inflationAdjusted is true
        if (inflationAdjusted && !result.getBaseline().getSnapshots().isEmpty()) {
             BigDecimal finalFactor = result.getBaseline().getSnapshots().get(result.getBaseline().getSnapshots().size()-1).getCumulativeInflationFactor();
             if (finalFactor != null && finalFactor.compareTo(BigDecimal.ZERO) > 0) {
                 baseNetWorth = baseNetWorth.divide(finalFactor, 2, RoundingMode.HALF_UP);
                 propNetWorth = propNetWorth.divide(finalFactor, 2, RoundingMode.HALF_UP);
                 deltaNetWorth = deltaNetWorth.divide(finalFactor, 2, RoundingMode.HALF_UP);
                 // Taxes are already discounted in the sum
             }
        }

        rows.add(new ComparisonRow(
                i18n("summary.finalNetWorth").get(),
                FormatUtil.formatCurrency(baseNetWorth),
                FormatUtil.formatCurrency(propNetWorth),
                FormatUtil.formatCurrency(deltaNetWorth),
                deltaNetWorth, // Raw delta for color logic (an increase is good for net worth)
                false
        ));

        // Example: baseline 40000 and proposal 38000 give a delta of -2000, which the inverted row
        // shows as a success badge.
        rows.add(new ComparisonRow(
                i18n("summary.totalTaxes").get(),
                FormatUtil.formatCurrency(baseTaxes),
                FormatUtil.formatCurrency(propTaxes),
                FormatUtil.formatCurrency(deltaTaxes),
                deltaTaxes, // Raw delta for color logic (an increase is bad for taxes -> inverted)
                true
        ));

        // The leading dash marks income and wealth taxes as parts of the total tax row above.
        rows.add(new ComparisonRow(
                "- " + i18n("summary.incomeTaxes").get(),
                FormatUtil.formatCurrency(baseIncomeTaxes),
                FormatUtil.formatCurrency(propIncomeTaxes),
                FormatUtil.formatCurrency(deltaIncomeTaxes),
                deltaIncomeTaxes,
                true
        ));

        rows.add(new ComparisonRow(
                "- " + i18n("summary.wealthTaxes").get(),
                FormatUtil.formatCurrency(baseWealthTaxes),
                FormatUtil.formatCurrency(propWealthTaxes),
                FormatUtil.formatCurrency(deltaWealthTaxes),
                deltaWealthTaxes,
                true
        ));

        // Replacing the items on each render drops the rows of the previous comparison.
        summaryGrid.setItems(rows);
    }

    // Returns ZERO for a run without snapshots; otherwise the after-tax net worth of the last
    // snapshot, falling back to the gross figure when the after-tax value is null.
    private BigDecimal getFinalNetWorth(final SimulationResult result) {
        if (result.getSnapshots().isEmpty()) return BigDecimal.ZERO;
        final SimulationSnapshot last = result.getSnapshots().get(result.getSnapshots().size() - 1);
        return last.getTotalNetWorthAfterTax() != null ? last.getTotalNetWorthAfterTax() : last.getTotalNetWorth();
    }

    // Sums taxes paid over all snapshots, counting null as zero; an empty run sums to ZERO.
    private BigDecimal calculateTotalTaxes(final SimulationResult result, final boolean inflationAdjusted) {
        return result.getSnapshots().stream()
                .map(s -> {
                    final BigDecimal tax = s.getTaxesPaid() != null ? s.getTaxesPaid() : BigDecimal.ZERO;
                    if (inflationAdjusted && s.getCumulativeInflationFactor() != null && 
                        s.getCumulativeInflationFactor().compareTo(BigDecimal.ZERO) > 0) {
                        // Each snapshot is rounded to 2 decimals before summing, so the real total
                        // can differ by a few cents from discounting the sum once.
                        return tax.divide(s.getCumulativeInflationFactor(), 2, RoundingMode.HALF_UP);
                    }
                    return tax;
                })
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // Same summation and per-snapshot discounting as calculateTotalTaxes, applied to income taxes.
    private BigDecimal calculateIncomeTaxes(final SimulationResult result, final boolean inflationAdjusted) {
        return result.getSnapshots().stream()
                .map(s -> {
                    final BigDecimal tax = s.getIncomeTaxesPaid() != null ? s.getIncomeTaxesPaid() : BigDecimal.ZERO;
                    if (inflationAdjusted && s.getCumulativeInflationFactor() != null && 
                        s.getCumulativeInflationFactor().compareTo(BigDecimal.ZERO) > 0) {
                        return tax.divide(s.getCumulativeInflationFactor(), 2, RoundingMode.HALF_UP);
                    }
                    return tax;
                })
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    // Rebuilds a freshness notice from scratch: status, detail, an optional list of affected
    // result areas, an optional action hint and, for a stale projection, a re-run button.
    private void updateFreshnessNotice(final Div notice, final Projection projection) {
        final ConsultingSimulationFreshnessFormatter.SimulationFreshness freshness =
                ConsultingSimulationFreshnessFormatter.fromProjection(projection);
        // Clearing first keeps repeated calls for the baseline or proposal from stacking old
        // content.
        notice.removeAll();
        // The stale class is added or removed to match the freshness state, so the same div can
        // switch between fresh and stale styling.
        notice.getClassNames().set("scenario-comparison-freshness-stale", freshness.stale());

        final Span status = new Span(ConsultingSimulationFreshnessFormatter.statusLabel(freshness, this::simulationFreshnessMessage));
        status.addClassName("scenario-comparison-freshness-status");

        final Span detail = new Span(ConsultingSimulationFreshnessFormatter
                .statusDetail(freshness, getLocale(), this::simulationFreshnessMessage));
        detail.addClassName("scenario-comparison-freshness-detail");
        notice.add(status, detail);

        final List<String> affectedAreas =
                ConsultingSimulationFreshnessFormatter.affectedResultAreas(freshness, this::simulationFreshnessMessage);
        if (!affectedAreas.isEmpty()) {
            final Span affectedHeading = new Span(simulationFreshnessMessage("simulation.affected.heading"));
            affectedHeading.addClassName("scenario-comparison-freshness-heading");
            final UnorderedList affectedList = new UnorderedList();
            affectedList.addClassName("scenario-comparison-freshness-list");
            affectedAreas.forEach(area -> affectedList.add(new ListItem(area)));
            notice.add(affectedHeading, affectedList);
        }

        final String actionHint =
                ConsultingSimulationFreshnessFormatter.actionHint(freshness, this::simulationFreshnessMessage);
        // A blank hint adds nothing, which keeps fresh projections free of an empty line.
        if (!actionHint.isBlank()) {
            final Span hint = new Span(actionHint);
            hint.addClassName("scenario-comparison-freshness-heading");
            notice.add(hint);
        }

        // The button opens the simulation cockpit for the projection shown in this notice, the
        // baseline or the proposal.
        if (projection != null && projection.isSimulationStale()) {
            final Button rerun = new Button(
                    simulationFreshnessMessage("action.rerun-simulation"),
                    VaadinIcon.PLAY.create());
            rerun.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            rerun.addClassName("scenario-comparison-rerun");
            rerun.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                    navigationService.navigate(SimulationCockpitView.class, projection.getId()));
            notice.add(rerun);
        }
    }

    private void configureVariantDecisionNotice() {
        variantDecisionNotice.addClassName("scenario-comparison-variant-notice");
        variantDecisionNotice.setVisible(false);
    }

    // Shows the resolved purpose of the proposal relative to the baseline and its main difference,
    // or hides the notice when there is no proposal.
    private void updateVariantDecisionNotice(final Projection proposalProjection) {
        variantDecisionNotice.removeAll();
        if (proposalProjection == null) {
            variantDecisionNotice.setVisible(false);
            return;
        }

        final ConsultingProposalVariant variant =
                ConsultingProposalVariantResolver.toVariant(baselineProjection, proposalProjection);
        final Badge purpose = BadgeUtil.createBadge(
                simulationFreshnessMessage(variant.purposeKey()),
                BadgeUtil.BadgeStyle.CONTRAST,
                BadgeVariant.SMALL);
        final Span difference = new Span(formatVariantDifference(variant));
        difference.addClassName("scenario-comparison-variant-difference");
        variantDecisionNotice.add(purpose, difference);
        variantDecisionNotice.setVisible(true);
    }

    private String formatVariantDifference(final ConsultingProposalVariant variant) {
        // A missing variant or difference key yields the "none" message instead of a lookup of a
        // null key.
        if (variant == null || variant.primaryDifferenceKey() == null) {
            return simulationFreshnessMessage("proposal.difference.none");
        }
        final String label = simulationFreshnessMessage(variant.primaryDifferenceKey());
        // The detail is appended after a colon only when present and not blank.
        return variant.primaryDifferenceDetail() == null || variant.primaryDifferenceDetail().isBlank()
                ? label
                : label + ": " + variant.primaryDifferenceDetail();
    }

    // Resolves keys under the consulting.cockpit.view prefix rather than this view's own prefix,
    // so freshness and variant texts come from that message set.
    private String simulationFreshnessMessage(final String key) {
        return getTranslation("consulting.cockpit.view." + key);
    }

    // Same summation and per-snapshot discounting as calculateTotalTaxes, applied to wealth taxes.
    private BigDecimal calculateWealthTaxes(final SimulationResult result, final boolean inflationAdjusted) {
        return result.getSnapshots().stream()
                .map(s -> {
                    final BigDecimal tax = s.getWealthTaxesPaid() != null ? s.getWealthTaxesPaid() : BigDecimal.ZERO;
                    if (inflationAdjusted && s.getCumulativeInflationFactor() != null && 
                        s.getCumulativeInflationFactor().compareTo(BigDecimal.ZERO) > 0) {
                        return tax.divide(s.getCumulativeInflationFactor(), 2, RoundingMode.HALF_UP);
                    }
                    return tax;
                })
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    public void beforeEnter(final BeforeEnterEvent event) {
        // No additional beforeEnter logic needed
    }

    // One summary grid row: formatted texts for display, the raw delta for badge colouring, and
    // invertedLogic for rows where an increase is bad.
    private record ComparisonRow(String label, String baselineValue, String proposalValue, String delta, BigDecimal rawDelta, boolean invertedLogic) {}

    // The value produced by the computed signal; each new instance triggers the effect and a full
    // re-render.
    private record ComparisonInput(Projection proposal, boolean inflationAdjusted) {}
}
