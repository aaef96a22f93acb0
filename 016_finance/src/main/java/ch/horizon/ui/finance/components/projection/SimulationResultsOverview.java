/*
 * Shows the simulation outcome of one opened projection and lets the user compare it with a
 * second, compatible projection of the same financial plan. The outcome is a status summary, three
 * KPI cards and a wealth chart. setProjection and update store the opened projection and its
 * result and call render. The combo box pages its candidates through options. compare starts a
 * background task on the PollingAsyncLoader that reloads both projections, assigns the baseline
 * and alternative roles and asks the engine for a ComparisonResult. A signal effect calls
 * renderComparison on every loader state change and on every purchasing-power toggle. Choosing a
 * new projection, opened result or comparison partner resets the loader, so an older comparison is
 * dropped.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.core.data.pagination.OffsetPageRequest;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.dto.simulation.ComparisonResult;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.consulting.ConsultingEngineFacade;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.components.KpiComparisonLayout;
import ch.horizon.ui.base.loading.PollingAsyncLoader;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.finance.service.consulting.ConsultingProposalVariant;
import ch.horizon.ui.finance.service.consulting.ConsultingProposalVariantResolver;
import ch.horizon.ui.finance.service.consulting.ConsultingSimulationFreshnessFormatter;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingProposalVariantText;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.data.domain.Sort;

/**
 * Simulation result view with direct comparison against a second projection.
 */
public final class SimulationResultsOverview extends Div {

    /**
     * Maps message keys to localized text; every label, title and copy paragraph here goes through
     * it.
     */
    private final Function<String, String> text;
    private final ProjectionService projections;
    private final ConsultingEngineFacade engine;
    /**
     * Holds the comparison state. Its loading signal disables the picker and compare button, and
     * its state signal drives renderComparison through the effect.
     */
    private final PollingAsyncLoader<Compared> loader;
    /**
     * The projection chosen for comparison; null means nothing is chosen, which keeps the compare
     * button disabled.
     */
    private final ValueSignal<Projection> selected = new ValueSignal<>(null);

    private final Paragraph summaryCopy = new Paragraph();
    private final WorkbenchSupportingSection summary = new WorkbenchSupportingSection(summaryCopy);
    private final KpiComparisonLayout metrics = new KpiComparisonLayout(3);
    private final Div comparison = new Div();
    private final Div comparisonResult = new Div();
    private final ComboBox<Projection> variant = new ComboBox<>();
    private final Button create;
    private final Button compare = WorkbenchContextActions.action(
            VaadinIcon.CHART_LINE, this::compare);
    private final SimulationWealthChart chart;
    private final WorkbenchSupportingSection chartSection;
    private final WorkbenchSupportingSection selectionSection;
    private final Span comparisonStatus = new Span();
    private final Paragraph chartCopy = new Paragraph();
    private final Paragraph chartNote = new Paragraph();
    /**
     * True by default. The effect reads it only to register a dependency, so toggling re-renders
     * the comparison; showComparison reads its value without tracking and passes it on as `real`.
     */
    private final ValueSignal<Boolean> purchasingPower = new ValueSignal<>(true);
    private final Checkbox purchasingPowerToggle = new Checkbox();
    private final Paragraph comparisonCopy = new Paragraph();
    /**
     * Set by setProjection; while null, render shows the pending state and options returns
     * nothing.
     */
    private Projection projection;
    /**
     * Result of the opened projection. It is null until update is called, which renders the
     * pending summary.
     */
    private SimulationResult result;

    public SimulationResultsOverview(ProjectionService projections,
                                     ConsultingEngineFacade engine,
                                     AsyncTaskExecutor executor,
                                     Function<String, String> text,
                                     Runnable openPlanning) {
        this.projections = projections;
        this.engine = engine;
        this.text = text;
        // One loader per component, so a comparison run belongs to this view only.
        loader = new PollingAsyncLoader<>(executor);
        chart = new SimulationWealthChart(text);

        summary.addClassName("simulation-results-summary");
        summary.useTaskLayout();
        summaryCopy.addClassName("flow-workbench-section-copy");
        // The status role lets assistive technology announce summary changes.
        summary.getElement().setAttribute("role", "status");

        metrics.addClassName("simulation-results-metrics");
        addClassName("simulation-results-overview");
        add(summary, metrics);

        // Built here but not added to this Div; chartSection() hands it to the caller for
        // placement.
        chartSection = section("chart.title", chartCopy, chart, chartNote);
        variant.setItemLabelGenerator(Projection::getLabel);
        variant.setClearButtonVisible(true);
        // The combo shows whatever selected holds. User changes go through select, which also
        // resets the loader, so a result for the previous pick is not kept.
        variant.bindValue(selected.asReadonly(), this::select);
        // Lazy data provider; an absent filter becomes the empty string before it reaches the
        // search.
        variant.setItems(query -> options(query.getOffset(), query.getLimit(),
                query.getFilter().orElse("")));
        // The choice is locked while a comparison is loading, so the shown result always matches
        // the chosen projection.
        variant.bindEnabled(Signal.not(loader.loadingSignal()));

        compare.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        compare.removeThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Recomputed whenever either signal changes: enabled only with a selection and no running
        // load.
        compare.bindEnabled(Signal.computed(() ->
                selected.get() != null && !loader.loadingSignal().get()));

        create = WorkbenchContextActions.action(VaadinIcon.PLUS, openPlanning);
        create.setText(text.apply("variant.create"));
        // Demo sessions cannot create variants; translate applies the same flag again.
        create.setEnabled(!DemoAccess.isDemo());

        Div controls = new Div(variant, compare, create);
        controls.addClassName("simulation-results-controls");
        purchasingPowerToggle.bindValue(purchasingPower, purchasingPower::set);
        comparisonStatus.getElement().setAttribute("role", "status");
        VerticalLayout comparisonControls = new VerticalLayout(controls,
                purchasingPowerToggle, comparisonStatus);
        comparisonControls.setPadding(false);
        comparisonControls.setSpacing(true);
        comparisonControls.setWidthFull();
        selectionSection = section("comparison.title", comparisonCopy,
                comparisonControls);
        comparison.add(selectionSection, comparisonResult);
        comparison.addClassName("simulation-results-comparison");
        // The effect is bound to the comparison container's lifecycle. Reading both signals makes
        // it rerun on a toggle change as well as on each loader state.
        Signal.effect(comparison, () -> {
            purchasingPower.get();
            renderComparison(loader.stateSignal().get());
        });
        // Stops a running comparison once the comparison area leaves the UI.
        comparison.addDetachListener(event -> loader.cancel());

        // Sets every text and performs the first render of summary and comparison.
        translate();
    }

    public Div comparison() {
        return comparison;
    }

    public WorkbenchSupportingSection chartSection() {
        return chartSection;
    }

    /**
     * The order matters. Reset the loader, clear the old result so render shows "pending" until
     * update arrives, clear the selection, then refresh the combo, because its options depend on
     * the opened projection.
     */
    public void setProjection(Projection projection) {
        loader.reset();
        this.projection = projection;
        this.result = null;
        select(null);
        variant.getDataProvider().refreshAll();
        render();
    }

    /**
     * Returns false when nothing is opened, the id is null, or compatible rejects the candidate;
     * an id with no entity reaches compatible as null.
     */
    public boolean selectComparison(Long projectionId) {
        if (projection == null || projectionId == null) {
            return false;
        }
        Projection candidate = projections.getEntity(projectionId).orElse(null);
        if (!SimulationResultPresentation.compatible(projection, candidate)) {
            return false;
        }
        select(candidate);
        return true;
    }

    /**
     * Compares by reference. Passing the same result instance again keeps the current comparison;
     * a different instance resets it.
     */
    public void update(SimulationResult result) {
        if (this.result != result) {
            loader.reset();
        }
        this.result = result;
        render();
    }

    /**
     * Reapplies all localized texts, then re-renders the summary and the comparison from the
     * loader's current state, because a language change fires neither signal.
     */
    public void translate() {
        purchasingPowerToggle.setLabel(text.apply("comparison.purchasing-power"));
        variant.setLabel(text.apply("variant.select"));
        variant.setPlaceholder(text.apply("variant.placeholder"));
        compare.setText(text.apply("comparison.run"));
        create.setText(text.apply("variant.create"));
        create.setEnabled(!DemoAccess.isDemo());
        chartCopy.setText(text.apply("chart.copy"));
        chartNote.setText(text.apply("chart.note"));
        comparisonCopy.setText(text.apply("comparison.copy"));
        chartSection.setTitle(text.apply("chart.title"));
        selectionSection.setTitle(text.apply("comparison.title"));
        render();
        renderComparison(loader.getState());
    }

    /**
     * Every selection change, including clearing, discards the loader state before the signal
     * changes.
     */
    private void select(Projection candidate) {
        loader.reset();
        selected.set(candidate);
    }

    /**
     * Offers only projections of the same financial plan with the same simulation start, target
     * year and base currency, excluding the opened one. Sorting by name then id keeps paging
     * stable when names repeat.
     */
    private Stream<Projection> options(int offset, int limit, String filter) {
        if (projection == null || projection.getFinancialPlan() == null) {
            return Stream.empty();
        }
        ProjectionSearch search = new ProjectionSearch();
        search.setFinancialPlanId(projection.getFinancialPlan().getId());
        search.setExcludedId(projection.getId());
        search.setSimulationStart(projection.getSimulationStart());
        search.setTargetYear(projection.getTargetYear());
        search.setBaseCurrency(projection.getBaseCurrency());
        search.setFilter(filter);
        return projections.findAllEntities(search,
                new OffsetPageRequest(offset, limit, Sort.by("name", "id")));
    }

    /**
     * Reads the selection with peek so the call does not subscribe to the signal. It does nothing
     * without both projections or while a run is active.
     */
    private void compare() {
        Projection chosen = selected.peek();
        if (projection == null || chosen == null || loader.isLoading()) {
            return;
        }
        // Only the ids enter the background task, which reloads both entities itself.
        long openedId = projection.getId();
        long chosenId = chosen.getId();
        // An IllegalArgumentException thrown inside the task ends it without a comparison: missing
        // entity, incompatible pair, no baseline, or an alternative that is itself a baseline.
        loader.start(UI.getCurrent(), () -> {
            Projection opened = projections.getEntity(openedId)
                    .orElseThrow(IllegalArgumentException::new);
            Projection selectedPlan = projections.getEntity(chosenId)
                    .orElseThrow(IllegalArgumentException::new);
            if (!SimulationResultPresentation.compatible(opened, selectedPlan)) {
                throw new IllegalArgumentException();
            }
            // Roles are decided as follows. With opened A as baseline and chosen B as not,
            // baseline A and alternative B. With A not a baseline and B one, baseline B and
            // alternative A. With neither a baseline, the plan's baseline C is compared with B and
            // A takes no part. With both baselines, alternative B is a baseline and the task
            // throws.
            Projection baseline = opened.isBaseline() ? opened
                    : selectedPlan.isBaseline() ? selectedPlan
                    : findBaseline(opened);
            Projection alternative = !opened.isBaseline() && selectedPlan.isBaseline()
                    ? opened : selectedPlan;
            // The found baseline must also pass compatible against the alternative, because it
            // comes from the plan search and not from the picker.
            if (alternative.isBaseline()
                    || !SimulationResultPresentation.compatible(baseline, alternative)) {
                throw new IllegalArgumentException();
            }
            return new Compared(baseline, alternative,
                    engine.compareProjections(baseline, alternative));
        });
    }

    /**
     * Scans the plan's projections in pages of 100 ordered by id and takes the first baseline,
     * which is the lowest id. It reloads that baseline by id before returning it. A page shorter
     * than 100 ends the search with an exception. For example, 230 projections without a baseline
     * give pages of 100, 100 and 30, and the throw happens on the third; with exactly 200, a
     * fourth, empty page is read first.
     */
    private Projection findBaseline(Projection opened) {
        ProjectionSearch search = new ProjectionSearch();
        search.setFinancialPlanId(opened.getFinancialPlan().getId());
        int offset = 0;
        while (true) {
            List<Projection> page = projections.findAllEntities(search,
                    new OffsetPageRequest(offset, 100, Sort.by("id"))).toList();
            Optional<Projection> baseline = page.stream().filter(Projection::isBaseline).findFirst();
            if (baseline.isPresent()) {
                return projections.getEntity(baseline.get().getId())
                        .orElseThrow(IllegalArgumentException::new);
            }
            if (page.size() < 100) {
                throw new IllegalArgumentException();
            }
            offset += page.size();
        }
    }

    /**
     * Picks the summary key: "pending" without an end wealth, "unknown" when liquidity is not
     * known, "gap" when a first liquidity failure exists, otherwise "covered". Only "gap" switches
     * the surface and text colors to the warning palette.
     */
    private void render() {
        metrics.removeAll();
        SimulationResultPresentation values = projection == null ? null
                : SimulationResultPresentation.from(projection, result);
        boolean available = values != null && values.endWealth() != null;
        String key = !available ? "pending"
                : !values.liquidityKnown() ? "unknown"
                : values.firstLiquidityFailure() != null ? "gap" : "covered";
        summary.setTitle(text.apply("summary." + key));
        summaryCopy.setText(text.apply("summary." + key + ".copy"));
        summary.getStyle().set("--flow-workbench-surface",
                "gap".equals(key) ? "var(--app-feedback-warning-surface)"
                        : "var(--app-feedback-info-surface)");
        summary.getStyle().set("--flow-workbench-text",
                "gap".equals(key) ? "var(--app-feedback-warning-text)"
                        : "var(--app-feedback-info-text)");

        // Without an end wealth the cards stay removed and the chart is emptied.
        if (!available) {
            chart.show(List.of());
            return;
        }
        metrics.add(
                money(text.apply("wealth") + " · " + projection.getTargetYear(),
                        values.endWealth(), text.apply("wealth.copy")),
                new KpiCard(VaadinIcon.CLOCK, text.apply("liquidity"), gap(values))
                        .withQuietCompact()
                        .withSecondaryText(text.apply("liquidity.copy")),
                money(text.apply("taxes"), values.taxes(), text.apply("taxes.copy")));
        // Single path for the opened projection. The fifth argument is hard-coded true, whereas
        // the comparison chart passes the purchasing-power toggle in that place.
        chart.show(List.of(new SimulationWealthChart.Path(text.apply("opened"), result,
                projection.isInflationAdjustedOutput(), projection.getBaseCurrency(),
                true, capitalEvents(projection))));
    }

    /**
     * Planned capital withdrawals between simulation start and 31 December of the target year; the
     * end is null when no target year is set.
     */
    private static List<CapitalWithdrawalEvent> capitalEvents(Projection projection) {
        return CapitalWithdrawalEvent.planned(projection.getMembers(),
                projection.getSimulationStart(),
                projection.getTargetYear() == null ? null
                        : java.time.LocalDate.of(projection.getTargetYear(), 12, 31));
    }

    /**
     * Clears the previous comparison output first. A SUCCESS state without a result shows only the
     * status text, and any other status shows the empty text.
     */
    private void renderComparison(PollingAsyncLoader.LoadState<Compared> state) {
        comparisonResult.removeAll();
        switch (state.status()) {
            case RUNNING -> comparisonStatus.setText(text.apply("comparison.loading"));
            case FAILURE -> comparisonStatus.setText(text.apply("comparison.failed"));
            case SUCCESS -> {
                comparisonStatus.setText(text.apply("comparison.calculated"));
                if (state.result() != null) {
                    showComparison(state.result());
                }
            }
            default -> comparisonStatus.setText(text.apply("comparison.empty"));
        }
    }

    /**
     * Builds the whole comparison from one loaded result: assumptions, cards, two-path chart,
     * metric grid and explanatory copy. All figures follow the `real` flag captured at the start.
     */
    private void showComparison(Compared compared) {
        boolean real = purchasingPower.peek();
        SimulationResultPresentation baseline =
                SimulationResultPresentation.from(compared.baseline(),
                        compared.result().getBaseline(), real);
        SimulationResultPresentation alternative =
                SimulationResultPresentation.from(compared.variant(),
                        compared.result().getProposal(), real);
        KpiComparisonLayout cards = new KpiComparisonLayout(2);
        cards.add(
                money(comparisonLabel(compared.baseline(), "baseline"),
                        baseline.endWealth(), text.apply(real
                                ? "wealth.copy" : "comparison.nominal-copy")),
                money(comparisonLabel(compared.variant(), "variant"),
                        alternative.endWealth(), text.apply(real
                                ? "wealth.copy" : "comparison.nominal-copy")));
        cards.addClassName("simulation-results-comparison-cards");
        // A fresh chart per render, since comparisonResult is cleared each time.
        SimulationWealthChart comparisonChart = new SimulationWealthChart(text);
        comparisonChart.show(List.of(
                new SimulationWealthChart.Path(
                        comparisonLabel(compared.baseline(), "baseline"),
                        compared.result().getBaseline(),
                        compared.baseline().isInflationAdjustedOutput(),
                        compared.baseline().getBaseCurrency(), real,
                        capitalEvents(compared.baseline())),
                new SimulationWealthChart.Path(
                        comparisonLabel(compared.variant(), "variant"),
                        compared.result().getProposal(),
                        compared.variant().isInflationAdjustedOutput(),
                        compared.variant().getBaseCurrency(), real,
                        capitalEvents(compared.variant()))));

        Grid<Metric> grid = new Grid<>();
        grid.setAllRowsVisible(true);
        grid.addColumn(Metric::label).setHeader(text.apply("metric")).setFlexGrow(1);
        // Each value column prefers the money amount and falls back to the row's text.
        grid.addComponentColumn(item -> value(item.baseline(), item.baselineMoney()))
                .setHeader(comparisonRole(compared.baseline(), "baseline"))
                .setWidth("180px").setFlexGrow(0).setTextAlign(ColumnTextAlign.END);
        grid.addComponentColumn(item -> value(item.alternative(), item.alternativeMoney()))
                .setHeader(comparisonRole(compared.variant(), "variant"))
                .setWidth("180px").setFlexGrow(0).setTextAlign(ColumnTextAlign.END);
        // For rows where both sides have amounts, the delta is alternative minus baseline, shown
        // as a sensitive amount; for example, 500000 and 520000 give 20000. Other rows show the
        // precomputed text difference, or "unavailable" when that is null.
        grid.addComponentColumn(item -> item.baselineMoney() == null
                        || item.alternativeMoney() == null
                        ? value(item.difference(), null)
                        : value("", item.alternativeMoney().subtract(item.baselineMoney())))
                .setHeader(text.apply("comparison.delta"))
                .setWidth("180px").setFlexGrow(0).setTextAlign(ColumnTextAlign.END);
        // The row order is fixed: end wealth, liquidity, total taxes, the three tax kinds, and
        // success probability. Liquidity and probability carry text values and their own
        // differences.
        grid.setItems(
                new Metric(text.apply("wealth"), "", "", baseline.endWealth(),
                        alternative.endWealth()),
                new Metric(text.apply("liquidity"), gap(baseline), gap(alternative),
                        null, null, liquidityDifference(compared)),
                new Metric(text.apply("taxes"), "", "", baseline.taxes(),
                        alternative.taxes()),
                taxMetric("comparison.income-taxes", compared, real,
                        SimulationSnapshot::getIncomeTaxesPaid),
                taxMetric("comparison.wealth-taxes", compared, real,
                        SimulationSnapshot::getWealthTaxesPaid),
                taxMetric("comparison.capital-taxes", compared, real,
                        SimulationSnapshot::getCapitalWithdrawalTaxesPaid),
                new Metric(text.apply("comparison.risk"), probability(compared.baseline()),
                        probability(compared.variant()), null, null,
                        probabilityDifference(compared)));
        VerticalLayout cardsAndChart = new VerticalLayout(cards,
                section("comparison.chart", comparisonChart));
        cardsAndChart.setPadding(false);
        cardsAndChart.setSpacing(true);
        cardsAndChart.setWidthFull();
        // Output order: freshness of both plans, what differs between them, the real or nominal
        // reading note, then cards and chart, the difference grid, and the risk note.
        comparisonResult.add(
                calculationStatus(compared),
                assumptions(compared),
                new Paragraph(text.apply(real ? "comparison.real-copy"
                        : "comparison.nominal-copy") + " "
                        + text.apply("comparison.order-copy")),
                cardsAndChart,
                section("comparison.difference", grid),
                new Paragraph(text.apply("comparison.risk-copy")));
    }

    /**
     * Adds the "opened" marker when the plan is the projection opened here. This needs projection
     * to be non-null.
     */
    private String comparisonRole(Projection plan, String role) {
        return text.apply(role) + (plan.getId().equals(projection.getId())
                ? " · " + text.apply("comparison.opened") : "");
    }

    private String comparisonLabel(Projection plan, String role) {
        return comparisonRole(plan, role) + " · " + plan.getLabel();
    }

    private WorkbenchSupportingSection calculationStatus(Compared compared) {
        KpiComparisonLayout plans = new KpiComparisonLayout(2);
        plans.add(calculationStatus(compared.baseline()),
                calculationStatus(compared.variant()));
        WorkbenchSupportingSection section = new WorkbenchSupportingSection(
                new Paragraph(text.apply("comparison.status.copy")), plans);
        section.setTitle(text.apply("comparison.status.title"));
        return section;
    }

    /**
     * The badge shows WARNING for a stale simulation, SUCCESS for a current result, and CONTRAST
     * when no result exists. The list of affected areas and the action hint are added only when
     * non-empty.
     */
    Component calculationStatus(Projection planning) {
        Function<String, String> labels = key -> new I18nBuilder(
                this, "consulting.cockpit.view.").key(key).get();
        ConsultingSimulationFreshnessFormatter.SimulationFreshness freshness =
                ConsultingSimulationFreshnessFormatter.fromProjection(planning);
        Badge status = new Badge(ConsultingSimulationFreshnessFormatter.statusLabel(
                freshness, labels));
        status.addThemeVariants(BadgeVariant.SMALL,
                freshness.stale() ? BadgeVariant.WARNING
                        : freshness.hasSimulationResult()
                        ? BadgeVariant.SUCCESS : BadgeVariant.CONTRAST);
        VerticalLayout content = new VerticalLayout(new Span(planning.getLabel()),
                status, new Paragraph(ConsultingSimulationFreshnessFormatter.statusDetail(
                freshness, getLocale(), labels)));
        content.setPadding(false);
        List<String> affected = ConsultingSimulationFreshnessFormatter.affectedResultAreas(
                freshness, labels);
        if (!affected.isEmpty()) {
            UnorderedList list = new UnorderedList();
            affected.forEach(area -> list.add(new ListItem(area)));
            content.add(new Span(labels.apply("simulation.affected.heading")), list);
        }
        String hint = ConsultingSimulationFreshnessFormatter.actionHint(freshness, labels);
        if (!hint.isBlank()) {
            content.add(new Paragraph(hint));
        }
        return content;
    }

    /**
     * The default text comes from formatDifference, or the "none" text when the variant does not
     * differ. Strategy, safe-withdrawal-rate, rebalancing and cash-buffer differences are replaced
     * by the variant's actual value.
     */
    private WorkbenchSupportingSection assumptions(Compared compared) {
        ConsultingProposalVariant variant = ConsultingProposalVariantResolver.toVariant(
                compared.baseline(), compared.variant());
        Function<String, String> planningText = key -> new I18nBuilder(
                this, "consulting.cockpit.view.").key(key).get();
        Badge purpose = new Badge(planningText.apply(variant.purposeKey()));
        purpose.addThemeVariants(BadgeVariant.CONTRAST, BadgeVariant.SMALL);
        String difference = "proposal.difference.none".equals(variant.primaryDifferenceKey())
                ? text.apply("comparison.assumptions.none")
                : ConsultingProposalVariantText.formatDifference(variant, planningText);
        if ("proposal.difference.strategy".equals(variant.primaryDifferenceKey())
                && variant.primaryDifferenceDetail() != null) {
            // The strategy detail is lower-cased with Locale.ROOT, so the resulting message key
            // does not depend on the user's locale.
            difference = planningText.apply(variant.primaryDifferenceKey()) + ": "
                    + new I18nBuilder(this, "withdrawalstrategy.")
                    .key(variant.primaryDifferenceDetail().toLowerCase(Locale.ROOT))
                    .get();
        } else if ("proposal.difference.swr".equals(variant.primaryDifferenceKey())
                || "proposal.difference.rebalancing".equals(variant.primaryDifferenceKey())) {
            // Rates are stored as fractions and shifted two places for display; for example, 0.035
            // becomes 3.5 before formatting as a percentage.
            BigDecimal rate = "proposal.difference.swr".equals(variant.primaryDifferenceKey())
                    ? compared.variant().getWithdrawalParameters().getTargetSwrRate()
                    : compared.variant().getWithdrawalParameters().getRebalancingTolerance();
            difference = planningText.apply(variant.primaryDifferenceKey()) + ": "
                    + FormatUtil.formatPercentage(
                    rate == null ? null : rate.movePointRight(2), UIContext.getLocale());
        } else if ("proposal.difference.cash-buffer".equals(variant.primaryDifferenceKey())) {
            difference = planningText.apply(variant.primaryDifferenceKey()) + ": "
                    + FormatUtil.formatCurrency(compared.variant()
                    .getWithdrawalParameters().getMinimumCashBuffer(),
                    compared.variant().getBaseCurrency());
        }
        Paragraph explanation = new Paragraph(difference);
        // Marked sensitive because it may contain the variant's amounts or rates.
        explanation.addClassName("sensitive-data");
        return section("comparison.assumptions.title", purpose, explanation,
                new Paragraph(text.apply("comparison.assumptions.copy")));
    }

    /**
     * Builds a tax row by applying the same snapshot field to both results, each with its own
     * inflation-adjustment flag and the shared `real` choice.
     */
    private Metric taxMetric(String label, Compared compared, boolean real,
                             java.util.function.Function<SimulationSnapshot, BigDecimal> source) {
        return new Metric(text.apply(label), "", "",
                SimulationResultPresentation.taxes(compared.result().getBaseline(),
                        compared.baseline().isInflationAdjustedOutput(), real, source),
                SimulationResultPresentation.taxes(compared.result().getProposal(),
                        compared.variant().isInflationAdjustedOutput(), real, source));
    }

    /**
     * Converts the difference in covered months to years with two decimals, rounded HALF_UP; for
     * example, 240 and 270 months give 30/12 = 2.50. The value is negative when the variant covers
     * less, and null when either side is unknown.
     */
    private String liquidityDifference(Compared compared) {
        Long first = SimulationResultPresentation.coveredMonths(
                compared.baseline(), compared.result().getBaseline());
        Long second = SimulationResultPresentation.coveredMonths(
                compared.variant(), compared.result().getProposal());
        return first == null || second == null ? null
                : FormatUtil.formatDecimal(BigDecimal.valueOf(second - first)
                .divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP),
                UIContext.getLocale()) + " " + text.apply("comparison.years");
    }

    /**
     * A probability counts only when present, not stale, and backed by a recorded simulation time.
     */
    private BigDecimal probabilityValue(Projection planning) {
        return planning.getProbabilityOfSuccess() == null || planning.isSimulationStale()
                || planning.getLastSimulationAt() == null ? null
                : planning.getProbabilityOfSuccess();
    }

    /**
     * Stored as a fraction; 0.875 is displayed as the percentage 87.5.
     */
    private String probability(Projection planning) {
        BigDecimal probability = probabilityValue(planning);
        return probability == null ? text.apply("unavailable")
                : FormatUtil.formatPercentage(probability.multiply(BigDecimal.valueOf(100)),
                UIContext.getLocale());
    }

    /**
     * Difference in percentage points, variant minus baseline; for example, 0.80 and 0.875 give
     * 0.075 × 100 = 7.5.
     */
    private String probabilityDifference(Compared compared) {
        BigDecimal first = probabilityValue(compared.baseline());
        BigDecimal second = probabilityValue(compared.variant());
        return first == null || second == null ? null
                : FormatUtil.formatDecimal(second.subtract(first).multiply(BigDecimal.valueOf(100)),
                UIContext.getLocale()) + " " + text.apply("comparison.percentage-points");
    }

    /**
     * An amount always wins and is formatted in the opened projection's base currency. A blank or
     * null label shows "unavailable". Only real labels get the sensitive-data class; the
     * "unavailable" text does not.
     */
    private Span value(String label, BigDecimal amount) {
        if (amount != null) {
            return FormatUtil.createSensitiveAmount(amount, projection.getBaseCurrency());
        }
        Span value = new Span(label == null || label.isBlank()
                ? text.apply("unavailable") : label);
        if (label != null && !label.isBlank() && !label.equals(text.apply("unavailable"))) {
            value.addClassName("sensitive-data");
        }
        return value;
    }

    /**
     * The card starts with "unavailable" as its value. The icon is CASH only when the title equals
     * the taxes text, and a negative amount is colored as an error.
     */
    private KpiCard money(String title, BigDecimal amount, String copy) {
        KpiCard card = new KpiCard(title.equals(text.apply("taxes"))
                ? VaadinIcon.CASH : VaadinIcon.WALLET, title,
                text.apply("unavailable")).withQuietCompact().withSecondaryText(copy);
        if (amount != null) {
            card.withSensitiveValue(amount, projection.getBaseCurrency(), null)
                    .withValueColorError(amount.signum() < 0);
        }
        return card;
    }

    /**
     * Date of the first liquidity failure. Without one, "none" when liquidity is known and
     * "unavailable" otherwise.
     */
    private String gap(SimulationResultPresentation values) {
        LocalDate date = values.firstLiquidityFailure();
        return date != null ? FormatUtil.formatDate(date, UIContext.getLocale())
                : text.apply(values.liquidityKnown() ? "liquidity.none" : "unavailable");
    }

    private WorkbenchSupportingSection section(String title, Component... children) {
        WorkbenchSupportingSection section = new WorkbenchSupportingSection(children);
        section.setTitle(text.apply(title));
        return section;
    }

    /**
     * Result of one background comparison together with the two projections in the roles that were
     * actually used.
     */
    private record Compared(Projection baseline, Projection variant, ComparisonResult result) {}

    /**
     * One grid row. The text columns are used when the money values are null, and difference holds
     * a preformatted delta for rows without amounts.
     */
    private record Metric(String label, String baseline, String alternative,
                          BigDecimal baselineMoney, BigDecimal alternativeMoney,
                          String difference) {
        /**
         * For rows whose delta is computed from the two amounts; difference stays null.
         */
        private Metric(String label, String baseline, String alternative,
                       BigDecimal baselineMoney, BigDecimal alternativeMoney) {
            this(label, baseline, alternative, baselineMoney, alternativeMoney, null);
        }
    }
}
