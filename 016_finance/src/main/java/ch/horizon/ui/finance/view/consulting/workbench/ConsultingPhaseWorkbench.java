/*
 * Displays one planning case as a sequence of phases: a rail of phase buttons with a status
 * legend, a context row naming the case with data-gap badges, and a content area holding either a
 * phase overview card or a step detail view. The constructor builds the fixed structure once and
 * binds each phase button to signals from the shared state, so availability, completion and the
 * active marker update without rebuilding. One effect reads the selected case, active step,
 * overview flag and locale, then calls render, which empties and refills the context row and
 * content area. Detail and comparison views come from caller-supplied factories and are cached
 * until the case or locale changes. Actions are handed to the caller's consumer instead of being
 * run here.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.finance.service.consulting.ConsultingActionType;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingPlanningPhase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.signals.Signal;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/** Lightweight semantic planning navigator that reuses existing step details. */
public final class ConsultingPhaseWorkbench extends Div {

    /**
     * Prepended to every key in text(), so "phase.open" is looked up as
     * "consulting.cockpit.view.phase.open".
     */
    private static final String PREFIX = "consulting.cockpit.view.";

    /**
     * Shared cockpit state: its signals drive the effect and the bindings, and button clicks write
     * back through selectPhase and setActiveStep.
     */
    private final ConsultingCockpitStateSupport.State state;
    /**
     * Builds the detail component for a step of a case; results are kept in detailCache rather
     * than rebuilt on every render.
     */
    private final BiFunction<ConsultingWorkflowStep, ConsultingCockpitCase, Component> detailFactory;
    /**
     * Builds the variant comparison shown on the COMPARE overview; stored in detailCache under the
     * COMPARISON step.
     */
    private final Function<ConsultingCockpitCase, Component> variantsFactory;
    /**
     * Receives the action type chosen from phase actions and footer buttons.
     */
    private final Consumer<ConsultingActionType> execute;
    /**
     * Refilled on every render with the case icon, name and badges.
     */
    private final HorizontalLayout contextRow = new HorizontalLayout();
    /**
     * The planning selector is added through this section rather than to contextRow, which render
     * empties each time.
     */
    private final WorkbenchSupportingSection context = new WorkbenchSupportingSection(contextRow);
    private final Div navigation = new Div();
    private final Div content = new Div();
    /**
     * Filled once per phase in the constructor; the back button uses it to move focus to the rail
     * button of the phase being left.
     */
    private final Map<ConsultingPlanningPhase, Button> phaseButtons = new EnumMap<>(ConsultingPlanningPhase.class);
    /**
     * Valid only for renderedCase and renderedLocale, because cached components hold text
     * localized and data captured at creation.
     */
    private final Map<ConsultingWorkflowStep, Component> detailCache = new EnumMap<>(ConsultingWorkflowStep.class);
    /**
     * Compared by reference in render, so a new case object resets the cache even if it describes
     * the same plan.
     */
    private ConsultingCockpitCase renderedCase;
    private Locale renderedLocale;

    /**
     * Adds the case switcher to the case context section.
     */
    public void setPlanningSelector(Component selector) {
        context.add(selector);
    }

    public ConsultingPhaseWorkbench(ConsultingCockpitStateSupport.State state,
            BiFunction<ConsultingWorkflowStep, ConsultingCockpitCase, Component> detailFactory,
            Function<ConsultingCockpitCase, Component> variantsFactory,
            Consumer<ConsultingActionType> execute) {
        this.state = state;
        this.detailFactory = detailFactory;
        this.variantsFactory = variantsFactory;
        this.execute = execute;
        addClassName("consulting-phase-workbench");

        context.addClassName("consulting-phase-context");
        context.useAccessibleHeading();
        context.bindTitle(new I18nBuilder(context, PREFIX).key("phase.case.context"));
        contextRow.addClassName("consulting-phase-context-row");
        contextRow.setPadding(false);
        contextRow.setSpacing(true);
        contextRow.setAlignItems(FlexComponent.Alignment.CENTER);
        contextRow.setWidthFull();

        navigation.addClassName("consulting-phase-navigation");
        navigation.getElement().setAttribute("role", "navigation");
        navigation.getElement().bindAttribute("aria-label",
                UIContext.localeSignal().map(locale -> text("phase.navigation")));
        content.addClassName("consulting-phase-content");

        // One rail button per phase in enum order; each button's number shows its ordinal plus
        // one, so the first phase is labelled 1.
        for (ConsultingPlanningPhase phase : ConsultingPlanningPhase.values()) {
            navigation.add(phaseButton(phase));
        }

        Div rail = new Div(navigation, phaseLegend());
        rail.addClassName("consulting-phase-rail");
        Div layout = new Div(rail, content);
        layout.addClassName("consulting-phase-layout");
        add(context, layout);

        // The four signals read here are the effect's only dependencies. render runs untracked so
        // that signals read inside it or its helpers do not make the effect rerun.
        Signal.effect(this, () -> {
            ConsultingCockpitCase item = state.selectedCaseSignal().get();
            ConsultingWorkflowStep step = state.activeStepSignal().get();
            boolean overview = state.phaseOverviewSignal().get();
            Locale locale = UIContext.localeSignal().get();
            Signal.untracked(() -> {
                render(item, step, overview, locale);
                return null;
            });
        });
    }

    /** Returns the case context section. */
    public WorkbenchSupportingSection caseContext() {
        return context;
    }

    /**
     * Builds a static key of four status rows; each label rebinds to the locale signal, so only
     * the text changes on a language switch.
     */
    private Component phaseLegend() {
        Div legend = new Div();
        legend.addClassName("consulting-phase-legend");
        Span heading = new Span();
        heading.bindText(UIContext.localeSignal().map(locale -> text("phase.legend.title")));
        heading.addClassName("consulting-phase-legend-title");
        legend.add(heading);
        for (String status : new String[] { "active", "complete", "open", "locked" }) {
            // Only the "complete" marker gets a check mark; the others show their state through
            // the status-specific class alone.
            Span marker = new Span("complete".equals(status) ? "\u2713" : "");
            marker.addClassNames("consulting-phase-legend-marker", "consulting-phase-legend-" + status);
            marker.getElement().setAttribute("aria-hidden", "true");
            Span label = new Span();
            label.bindText(UIContext.localeSignal().map(locale -> text("phase.legend." + status)));
            Div row = new Div(marker, label);
            row.addClassName("consulting-phase-legend-row");
            legend.add(row);
        }
        return legend;
    }

    private Button phaseButton(ConsultingPlanningPhase phase) {
        Span number = new Span(Integer.toString(phase.ordinal() + 1));
        number.addClassName("consulting-phase-number");
        number.getElement().setAttribute("aria-hidden", "true");
        // Availability of this phase recomputes whenever the selected case changes; the bindings
        // below and bindEnabled all share it.
        Signal<Boolean> available = state.selectedCaseSignal().map(phase::isAvailable);
        // When the phase is available the bound value is null, which clears the inline style and
        // leaves the stylesheet in charge; when unavailable the number gets a grey, dashed look.
        number.getStyle().bind("background", available.map(value -> value.booleanValue() ? null : "var(--lumo-contrast-20pct)"));
        number.getStyle().bind("border-style", available.map(value -> value.booleanValue() ? null : "dashed"));
        number.getStyle().bind("color", available.map(value -> value.booleanValue() ? null : "var(--lumo-secondary-text-color)"));
        Span title = new Span();
        title.addClassName("consulting-phase-label");
        title.bindText(UIContext.localeSignal().map(locale -> phaseText(phase, "title")));
        Span copy = new Span();
        copy.addClassName("consulting-phase-caption");
        // Reading the locale signal only registers it as a dependency so the caption is
        // retranslated. Locked phases show the lock reason, complete phases a completion text
        // (COMPARE has its own), and any other phase its short description.
        copy.bindText(Signal.computed(() -> {
            UIContext.localeSignal().get();
            return phase.isAvailable(state.selectedCaseSignal().get())
                    ? (phase.isComplete(state.selectedCaseSignal().get())
                            ? (phase == ConsultingPlanningPhase.COMPARE
                                    ? text("phase.compare.complete") : text("phase.complete"))
                            : phaseText(phase, "short"))
                    : lockedReason(phase);
        }));
        com.vaadin.flow.component.icon.Icon complete = VaadinIcon.CHECK.create();
        complete.addClassName("consulting-phase-complete-icon");
        complete.getElement().setAttribute("aria-hidden", "true");
        // The check icon is shown only while the selected case counts this phase as complete.
        complete.bindVisible(state.selectedCaseSignal().map(phase::isComplete));
        HorizontalLayout titleRow = new HorizontalLayout(title, complete);
        titleRow.setPadding(false);
        titleRow.setSpacing(false);
        titleRow.setAlignItems(FlexComponent.Alignment.CENTER);
        titleRow.addClassName("consulting-phase-title-row");
        VerticalLayout label = new VerticalLayout(titleRow, copy);
        label.setPadding(false);
        label.setSpacing(false);
        label.setAlignItems(FlexComponent.Alignment.START);
        label.addClassName("consulting-phase-button-copy");

        Button button = new Button();
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        button.setPrefixComponent(number);
        button.getElement().appendChild(label.getElement());
        button.addClassName("consulting-phase-button");
        button.setWidthFull();
        button.bindEnabled(available);
        // Set only for locked phases and for a completed COMPARE phase; the null result in every
        // other case leaves the attribute off.
        button.getElement().bindAttribute("aria-description", Signal.computed(() -> {
            UIContext.localeSignal().get();
            if (!phase.isAvailable(state.selectedCaseSignal().get())) {
                return lockedReason(phase);
            }
            return phase == ConsultingPlanningPhase.COMPARE
                    && phase.isComplete(state.selectedCaseSignal().get())
                    ? text("phase.compare.complete") : null;
        }));
        button.bindClassName("consulting-phase-complete", state.selectedCaseSignal().map(phase::isComplete));
        // The active class and aria-current="step" follow the active phase, so only the matching
        // button carries them.
        button.bindClassName("consulting-phase-active", state.activePhaseSignal().map(active -> active == phase));
        button.getElement().bindAttribute("aria-current", state.activePhaseSignal()
                .map(active -> active == phase ? "step" : null));
        // Reads e.g. as the localized label with parameters 3 and the phase title for the third
        // phase.
        button.getElement().bindAttribute("aria-label", UIContext.localeSignal().map(locale ->
                text("phase.navigation.label", phase.ordinal() + 1, phaseText(phase, "title"))));
        button.addClickListener(event -> state.selectPhase(phase));
        phaseButtons.put(phase, button);
        return button;
    }

    /**
     * Rebuilds both dynamic areas from the values the effect passed in, not by rereading signals.
     */
    private void render(ConsultingCockpitCase item, ConsultingWorkflowStep step,
            boolean overview, Locale locale) {
        // A different case reference or locale invalidates every cached detail; the same case in
        // the same locale keeps them, so moving between steps reuses components.
        if (renderedCase != item || !Objects.equals(renderedLocale, locale)) {
            detailCache.clear();
            renderedCase = item;
            renderedLocale = locale;
        }
        // Cleared first so a null case leaves both areas empty after the early return.
        contextRow.removeAll();
        content.removeAll();
        if (item == null) {
            return;
        }
        // The phase is derived from the active step, so selecting a step also decides which rail
        // button is active.
        ConsultingPlanningPhase phase = ConsultingPlanningPhase.forStep(step);

        Span name = new Span(item.financialPlanName());
        name.addClassName("consulting-phase-case-name");
        Span label = new Span(text("phase.case.context"));
        label.addClassName("consulting-phase-case-label");
        VerticalLayout identity = new VerticalLayout(label, name);
        identity.setPadding(false);
        identity.setSpacing(false);
        identity.setAlignItems(FlexComponent.Alignment.START);
        identity.addClassName("consulting-phase-case-identity");
        com.vaadin.flow.component.icon.Icon icon = VaadinIcon.BRIEFCASE.create();
        icon.addClassName("consulting-phase-case-icon");
        contextRow.add(icon, identity);
        contextRow.expand(identity);

        // Gap count with singular or plural key, e.g. 1 gives "1 " plus the "grid.gap" text and 3
        // gives "3 " plus "grid.gaps"; error styling if any gap is blocking. The unchecked badge
        // appears only when there are no gaps, a projection is active and no snapshot exists.
        if (item.dataGapCount() > 0) {
            contextRow.add(badge(item.dataGapCount() + " " + text(item.dataGapCount() == 1
                    ? "grid.gap" : "grid.gaps"),
                    item.blockingDataGapCount() > 0 ? BadgeVariant.ERROR : BadgeVariant.WARNING));
        } else if (item.hasActiveProjection() && item.snapshot() == null) {
            contextRow.add(badge(text("grid.unchecked"), BadgeVariant.CONTRAST));
        }
        // Independent of the badge above: a snapshot gap on the regulatory parameter set adds an
        // error badge even when other gaps are counted too.
        if (item.snapshot() != null && item.snapshot().dataGaps().stream()
                .anyMatch(gap -> "RegulatoryParameterSet".equals(gap.entityType()))) {
            contextRow.add(badge(text("data-gaps.system.blocked"), BadgeVariant.ERROR));
        }
        // CASE, CALCULATE and COMPARE always show their overview card; other phases show the step
        // detail unless the overview flag is set.
        if (!overview && phase != ConsultingPlanningPhase.CASE
                && phase != ConsultingPlanningPhase.CALCULATE
                && phase != ConsultingPlanningPhase.COMPARE) {
            Button back = new Button(text("phase.back.overview"),
                    VaadinIcon.ARROW_LEFT.create(), event -> {
                        // Selects the current phase again, then puts keyboard focus on its rail
                        // button.
                        state.selectPhase(phase);
                        phaseButtons.get(phase).focus();
                    });
            back.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            // The position text receives the 1-based phase number and the phase count, e.g. 2 and
            // the number of enum values.
            HorizontalLayout heading = new HorizontalLayout(back,
                    new Span(text("phase.position", phase.ordinal() + 1,
                            ConsultingPlanningPhase.values().length)));
            heading.addClassName("consulting-phase-detail-heading");
            heading.setAlignItems(FlexComponent.Alignment.CENTER);
            // Reuses the cached detail for this step, so component state survives switching steps
            // within the same case and locale.
            content.add(heading,
                    detailCache.computeIfAbsent(step,
                            target -> detailFactory.apply(target, item)));
        } else {
            content.add(overview(item, phase));
        }
    }

    /**
     * Builds the overview card: introduction with optional action, notices, case details, topic
     * rows, comparison, result notices and the previous/next footer, in that order.
     */
    private Component overview(ConsultingCockpitCase item, ConsultingPlanningPhase phase) {
        Div body = new Div();
        body.addClassName("consulting-phase-body");
        // A variant is active when the active projection id differs from the baseline id;
        // Objects.equals treats two null ids as equal, so that case is not a variant.
        boolean variantBasics = phase == ConsultingPlanningPhase.BASELINE
                && item.hasActiveProjection()
                && !Objects.equals(item.activeProjectionId(), item.baselineProjectionId());
        boolean variantCalculation = phase == ConsultingPlanningPhase.CALCULATE
                && item.hasActiveProjection()
                && !Objects.equals(item.activeProjectionId(), item.baselineProjectionId());
        Paragraph copy = new Paragraph(variantBasics ? text("planning.variant.copy")
                : (variantCalculation ? text("phase.calculate.variant-copy")
                : phaseText(phase, "copy")));
        copy.addClassName("consulting-phase-description");
        Div introduction = new Div(copy);
        introduction.addClassName("consulting-phase-introduction");
        body.add(introduction);
        // Every phase except CASE warns that a baseline is required while the case has no active
        // projection.
        if (!item.hasActiveProjection() && phase != ConsultingPlanningPhase.CASE) {
            Paragraph prerequisite = new Paragraph(text("phase.baseline.required"));
            prerequisite.addClassName("consulting-phase-notice");
            body.add(prerequisite);
        }

        if (phase == ConsultingPlanningPhase.CASE) {
            body.add(readonlyRow("phase.case.name", item.financialPlanName()));
            if (item.financialPlanDescription() != null && !item.financialPlanDescription().isBlank()) {
                body.add(readonlyRow("phase.case.notes", item.financialPlanDescription()));
            }
            if (!item.hasActiveProjection()) {
                body.add(new Paragraph(text("phase.case.prepare")));
            }
        }

        // Built here but added to the body only after the calculate and compare blocks, so topics
        // appear below any last-calculation row.
        Div topics = new Div();
        topics.addClassName("consulting-phase-topics");
        for (ConsultingWorkflowStep topic : phase.topics()) {
            topics.add(topicRow(item, topic));
        }
        if (phase == ConsultingPlanningPhase.CALCULATE) {
            // A demo result takes precedence over a real one; without a timestamp a fallback text
            // replaces the formatted date, which uses the component's locale.
            if (item.hasDemoResult()) {
                body.add(notice("demo.result-ready"));
            } else if (item.hasSimulationResult()) {
                body.add(readonlyRow("phase.result.last-calculation",
                        item.lastSimulationAt() != null
                                ? FormatUtil.formatDateTime(item.lastSimulationAt(), getLocale())
                                : text("phase.result.time-unknown")));
            }
            // The action goes into the introduction, beside the description, not into the body.
            introduction.add(phaseAction(item, phase, "calculate", VaadinIcon.REFRESH,
                    ConsultingActionType.START_SIMULATION));
        }
        if (phase == ConsultingPlanningPhase.COMPARE) {
            introduction.add(phaseAction(item, phase, "variant", VaadinIcon.COPY,
                    ConsultingActionType.CREATE_PROPOSAL));
        }
        // Phases without topics get no empty topics container.
        if (topics.getComponentCount() > 0) {
            body.add(topics);
        }
        if (phase == ConsultingPlanningPhase.COMPARE && !item.proposalVariants().isEmpty()) {
            // Cached under COMPARISON so the comparison is built once per case and locale, sharing
            // the map with step details.
            body.add(detailCache.computeIfAbsent(ConsultingWorkflowStep.COMPARISON,
                    ignored -> variantsFactory.apply(item)));
        }
        // Result notices apply only with an active projection: pending when no result exists,
        // otherwise stale when the result is outdated, and nothing for a current result.
        if ((phase == ConsultingPlanningPhase.RESULTS
                || phase == ConsultingPlanningPhase.CALCULATE
                || phase == ConsultingPlanningPhase.COMPARE)
                && item.hasActiveProjection()) {
            if (!item.hasSimulationResult()) {
                body.add(notice("phase.result.pending"));
            } else if (item.simulationStale()) {
                body.add(notice("phase.result.stale"));
            }
        }
        // CHECK states whether the case is ready for simulation or blocked.
        if (phase == ConsultingPlanningPhase.CHECK && item.hasActiveProjection()) {
            body.add(notice(item.readyForSimulation() ? "phase.check.ready"
                    : "phase.check.blocked"));
        }
        body.add(footer(item, phase));

        WorkbenchSupportingSection section = new WorkbenchSupportingSection(body);
        section.setTitle(variantBasics ? text("planning.variant.heading") : phaseText(phase, "heading"));
        section.addClassName("consulting-phase-card");
        // The card's id comes from the phase's entry step.
        section.setId(phase.entryStep().elementId());
        Span position = new Span(text("phase.position", phase.ordinal() + 1,
                ConsultingPlanningPhase.values().length));
        position.addClassName("consulting-phase-position");
        // Inserted at index 0 so the position label comes before the body.
        section.addComponentAtIndex(0, position);
        return section;
    }

    private Component readonlyRow(String label, String value) {
        Div row = new Div(new Span(text(label)), new Paragraph(value));
        row.addClassName("consulting-phase-readonly-row");
        return row;
    }

    /**
     * The text key comes from the lower-cased step name, e.g. REAL_ESTATE gives
     * "phase.topic.real_estate", followed by ".title" or ".copy".
     */
    private Component topicRow(ConsultingCockpitCase item, ConsultingWorkflowStep step) {
        String key = "phase.topic." + step.name().toLowerCase(Locale.ROOT);
        Button open = new Button(text("phase.open"), VaadinIcon.ANGLE_RIGHT.create());
        open.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        open.setAriaLabel(text("phase.open.topic", text(key + ".title")));
        // Without an active projection only the BASELINE topic can be opened.
        open.setEnabled(item.hasActiveProjection() || step == ConsultingWorkflowStep.BASELINE);
        open.addClickListener(event -> state.setActiveStep(step));
        Component row = row(icon(step), text(key + ".title"), text(key + ".copy"), open);
        String summary = topicSummary(item, step);
        if (summary != null) {
            Span linked = new Span(summary);
            linked.addClassName("consulting-phase-linked-summary");
            // The linked summary is appended inside the text column that row() marks with the
            // topic-copy class, below title and description.
            row.getChildren().filter(component -> component.hasClassName("consulting-phase-topic-copy"))
                    .findFirst()
                    .ifPresent(component -> component.getElement().appendChild(linked.getElement()));
        }
        return row;
    }

    /**
     * Returns a short count for linked data, or null when no projection is active or the step has
     * no summary.
     */
    private String topicSummary(ConsultingCockpitCase item, ConsultingWorkflowStep step) {
        if (!item.hasActiveProjection()) {
            return null;
        }
        return switch (step) {
            case PERSONAS -> text("phase.linked.personas", item.involvedPersonas().size());
            case ASSETS -> text("phase.linked.assets", item.portfolioMembers().size());
            case REAL_ESTATE -> item.realEstateMembers().isEmpty()
                    ? text("phase.linked.real-estate.empty")
                    : text("phase.linked.real-estate", item.realEstateMembers().size());
            // An unknown cashflow count gives no summary; zero uses the empty key and any other
            // count is passed as the parameter.
            case CASHFLOWS -> item.cashflowEntryCount() == null ? null
                    : text(item.cashflowEntryCount() == 0
                            ? "phase.linked.cashflows.empty" : "phase.linked.cashflows",
                            item.cashflowEntryCount());
            default -> null;
        };
    }

    /**
     * Wraps one action button in the shared action bar, with its label chosen by type and demo
     * state.
     */
    private Component phaseAction(ConsultingCockpitCase item, ConsultingPlanningPhase phase,
            String key, VaadinIcon icon, ConsultingActionType type) {
        Button action = WorkbenchContextActions.action(icon, () -> execute.accept(type));
        // START_SIMULATION with a demo result reads "demo.show-result"; otherwise e.g. key
        // "calculate" gives "phase.action.calculate.button" and CREATE_PROPOSAL uses ".title"
        // instead.
        action.setText(text(type == ConsultingActionType.START_SIMULATION && item.hasDemoResult()
                ? "demo.show-result" : "phase.action." + key
                + (type == ConsultingActionType.CREATE_PROPOSAL ? ".title" : ".button")));
        action.setEnabled(actionEnabled(item, type));
        WorkbenchContextActions actions = new WorkbenchContextActions(action);
        actions.setAccessibleLabel(phaseText(phase, "title"));
        actions.alignStart();
        actions.useSecondaryButtons();
        // Only the simulation action is styled as primary.
        if (type == ConsultingActionType.START_SIMULATION) {
            action.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        }
        return actions;
    }

    /**
     * Lays out one topic: icon, a title and description column that takes the spare width, then
     * the action button.
     */
    private Component row(VaadinIcon icon, String title, String copy, Button action) {
        Div label = new Div(new com.vaadin.flow.component.html.H3(title),
                new Paragraph(copy));
        label.addClassName("consulting-phase-topic-copy");
        HorizontalLayout row = new HorizontalLayout(icon.create(), label, action);
        row.addClassName("consulting-phase-topic");
        row.setPadding(false);
        row.setSpacing(true);
        row.setWidthFull();
        row.setAlignItems(FlexComponent.Alignment.CENTER);
        row.expand(label);
        return row;
    }

    /**
     * Builds previous/next navigation; the next button's meaning depends on projection state and
     * phase.
     */
    private Component footer(ConsultingCockpitCase item, ConsultingPlanningPhase phase) {
        Button previous = new Button(text("phase.previous"), VaadinIcon.ARROW_LEFT.create());
        previous.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Disabled on the first phase, where previous() returns null.
        previous.setEnabled(phase.previous() != null);
        previous.addClickListener(event -> state.selectPhase(phase.previous()));
        Button next = new Button();
        next.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Without an active projection every phase offers creating the baseline instead of moving
        // on.
        if (!item.hasActiveProjection()) {
            configureAction(next, item, ConsultingActionType.CREATE_BASELINE,
                    text("action.create-baseline"));
        } else if (phase == ConsultingPlanningPhase.CHECK) {
            // A ready CHECK phase moves straight to CALCULATE; otherwise the button opens the data
            // check step.
            if (item.readyForSimulation()) {
                next.setText(phaseText(phase, "next"));
                next.setSuffixComponent(VaadinIcon.ARROW_RIGHT.create());
                next.addClickListener(event -> state.selectPhase(ConsultingPlanningPhase.CALCULATE));
            } else {
                next.setText(text("phase.check.open"));
                next.addClickListener(event -> state.setActiveStep(ConsultingWorkflowStep.DATA_CHECK));
            }
        } else if (phase == ConsultingPlanningPhase.RESULTS) {
            configureAction(next, item, ConsultingActionType.VIEW_REPORT, text("action.view-report"));
        } else {
            next.setText(phaseText(phase, "next"));
            next.setSuffixComponent(VaadinIcon.ARROW_RIGHT.create());
            // Enabled only if the following phase is available for this case.
            next.setEnabled(phase.next().isAvailable(item));
            next.addClickListener(event -> state.selectPhase(phase.next()));
        }
        HorizontalLayout footer = new HorizontalLayout(previous, next);
        footer.addClassName("consulting-phase-footer");
        footer.setPadding(false);
        footer.setSpacing(true);
        footer.setWidthFull();
        footer.setAlignItems(FlexComponent.Alignment.CENTER);
        footer.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        return footer;
    }

    /**
     * Sets label, enabled state and a click that forwards the type to the caller's consumer.
     */
    private void configureAction(Button button, ConsultingCockpitCase item,
            ConsultingActionType type, String label) {
        button.setText(label);
        button.setEnabled(actionEnabled(item, type));
        button.addClickListener(event -> execute.accept(type));
    }

    /**
     * Write actions are disabled in demo mode; beyond that the case must list an action of this
     * type marked enabled. An empty action list disables every type.
     */
    static boolean actionEnabled(ConsultingCockpitCase item, ConsultingActionType type) {
        boolean mutation = type.requiresWriteAccess();
        return (!mutation || !DemoAccess.isDemo()) && item.actions().stream()
                .anyMatch(action -> action.type() == type && action.enabled());
    }

    private Badge badge(String label, BadgeVariant variant) {
        Badge badge = new Badge(label);
        badge.addThemeVariants(variant, BadgeVariant.SMALL);
        return badge;
    }

    private Paragraph notice(String key) {
        Paragraph paragraph = new Paragraph(text(key));
        paragraph.addClassName("consulting-phase-notice");
        return paragraph;
    }

    /**
     * Steps without their own icon fall back to the briefcase.
     */
    private VaadinIcon icon(ConsultingWorkflowStep step) {
        return switch (step) {
            case PERSONAS -> VaadinIcon.USERS;
            case ASSETS -> VaadinIcon.PIE_CHART;
            case REAL_ESTATE -> VaadinIcon.HOME;
            case CASHFLOWS -> VaadinIcon.MONEY_EXCHANGE;
            case SCENARIO, BASELINE -> VaadinIcon.CHART;
            case TARGET_ALLOCATION -> VaadinIcon.BULLSEYE;
            case DATA_CHECK -> VaadinIcon.CLIPBOARD_CHECK;
            case ADVISOR -> VaadinIcon.LIGHTBULB;
            case TASKS -> VaadinIcon.CLIPBOARD_CHECK;
            default -> VaadinIcon.BRIEFCASE;
        };
    }

    /**
     * RESULTS gets its own lock reason; every other phase uses the check lock reason.
     */
    private String lockedReason(ConsultingPlanningPhase phase) {
        return text(phase == ConsultingPlanningPhase.RESULTS
                ? "phase.lock.result" : "phase.lock.check");
    }

    /**
     * Builds keys such as "phase." plus the phase key plus ".title".
     */
    private String phaseText(ConsultingPlanningPhase phase, String suffix) {
        return text("phase." + phase.key() + "." + suffix);
    }

    /**
     * Creates a fresh builder on each call, resolving the key under PREFIX with the given
     * parameters.
     */
    private String text(String key, Object... parameters) {
        return new I18nBuilder(this, PREFIX).key(key).params(parameters).get();
    }
}
