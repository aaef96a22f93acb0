/*
 * Gives cockpit sections stable element ids and data attributes so progress navigation and alerts
 * can target them, and wires each workflow step to the code that builds its section.
 * activeStepSectionFactories bundles suppliers of section services into a record with one builder
 * function per step. activeStepSectionFactory returns a function that reads and normalizes the
 * active step only when it runs. That function hands the step to activeStepSection, which calls
 * the matching builder and stamps the step's id onto the result. addDataGapAnchors separately tags
 * a component with space-separated gap anchors.
 */
package ch.horizon.ui.finance.view.consulting.workflow;

import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.sections.ConsultingCockpitCashflowSection;
import ch.horizon.ui.finance.view.consulting.sections.ConsultingCockpitDataSections;
import ch.horizon.ui.finance.view.consulting.sections.ConsultingCockpitDetailSections;
import ch.horizon.ui.finance.view.consulting.sections.ConsultingCockpitFlowSections;
import ch.horizon.ui.finance.view.consulting.sections.ConsultingCockpitScenarioSection;

import com.vaadin.flow.component.Component;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stellt stabile Ziele für Fortschrittsnavigation und Cockpit-Alerts bereit.
 */
public final class ConsultingSectionAnchorSupport {
    /**
     * Package-visible so code in this package can refer to the same attribute name.
     */
    static final String DATA_GAP_TARGET_ATTRIBUTE = "data-consulting-gap-target";


    private ConsultingSectionAnchorSupport() {
    }

    /**
     * Replaces any id the component already had. Two components built for the same step would end
     * up with the same id. Returns the same instance so calls can be chained.
     */
    public static Component withSectionId(Component component, ConsultingWorkflowStep step) {
        component.setId(step.elementId());
        return component;
    }

    /**
     * Kapselt nur die Verdrahtung; fachliche Inhalte bleiben in den vorhandenen Sektionsservices.
     */
    public static Component activeStepSection(ConsultingWorkflowStep step,
            ConsultingCockpitCase consultingCase,
            ActiveStepSectionFactories factories) {
        // Covers every step constant with no default, so a new step fails to compile until it gets
        // a builder here.
        Component section = switch (step) {
            case CASE -> factories.caseOverview().apply(consultingCase);
            case BASELINE -> factories.baseline().apply(consultingCase);
            case PERSONAS -> factories.personas().apply(consultingCase);
            case SCENARIO -> factories.scenario().apply(consultingCase);
            case ASSETS -> factories.assets().apply(consultingCase);
            case CASHFLOWS -> factories.cashflows().apply(consultingCase);
            case REAL_ESTATE -> factories.realEstate().apply(consultingCase);
            case TARGET_ALLOCATION -> factories.targetAllocation().apply(consultingCase);
            case ADVISOR -> factories.advisor().apply(consultingCase);
            case DATA_CHECK -> factories.dataCheck().apply(consultingCase);
            case TASKS -> factories.tasks().apply(consultingCase);
            case SIMULATION -> factories.simulation().apply(consultingCase);
            case COMPARISON -> factories.comparison().apply(consultingCase);
        };
        // The id is set after building, so builders need not know about anchors, and the id always
        // follows the step passed in.
        return withSectionId(section, step);
    }

    /**
     * Ermittelt den aktiven Schritt erst beim Aufruf und baut dann dessen Sektion.
     */
    public static Function<ConsultingCockpitCase, Component> activeStepSectionFactory(
            Supplier<ConsultingWorkflowStep> activeStep,
            ActiveStepSectionFactories factories) {
        // The supplier is read each time the returned function is applied, not when it is created,
        // so a later change of the active step takes effect on the next build.
        return consultingCase -> activeStepSection(
                ConsultingActiveStepResolver.normalize(activeStep.get()), consultingCase, factories);
    }

    public static ActiveStepSectionFactories activeStepSectionFactories(
            Supplier<ConsultingCockpitFlowSections> flowSections,
            Supplier<ConsultingCockpitDetailSections> detailSections,
            Supplier<ConsultingCockpitScenarioSection> scenarioSection,
            Supplier<ConsultingCockpitCashflowSection> cashflowSection,
            Supplier<ConsultingCockpitDataSections> dataSections) {
        // Each lambda calls its supplier's get() at build time, so section services are looked up
        // on every build rather than once here. Arguments are positional and all share one
        // function type, so swapping two lambdas still compiles; the order must follow the record
        // components.
        return new ActiveStepSectionFactories(
                consultingCase -> flowSections.get().caseOverviewSection(consultingCase),
                consultingCase -> flowSections.get().baselineSection(consultingCase),
                consultingCase -> detailSections.get().personaSection(consultingCase),
                consultingCase -> scenarioSection.get().scenarioSection(consultingCase),
                consultingCase -> detailSections.get().assetsSection(consultingCase),
                consultingCase -> cashflowSection.get().cashflowSection(consultingCase),
                consultingCase -> detailSections.get().realEstateSection(consultingCase),
                consultingCase -> detailSections.get().targetAllocationSection(consultingCase),
                consultingCase -> dataSections.get().advisorSection(consultingCase),
                consultingCase -> dataSections.get().dataGapSection(consultingCase),
                consultingCase -> dataSections.get().taskSection(consultingCase),
                consultingCase -> dataSections.get().dataGapSection(consultingCase),
                consultingCase -> dataSections.get().proposalVariantSection(consultingCase));
    }

    /**
     * Setzt alle eindeutigen, nicht leeren Anker leerzeichengetrennt als Datenlücken-Ziel der Komponente.
     */
    public static void addDataGapAnchors(Component component, String... anchors) {
        // Example: anchors "a", null, " ", "b" and "a" are reduced to "a", "b" by dropping null
        // and blank entries and then duplicates, keeping first-seen order; the join gives "a b".
        String joined = Arrays.stream(anchors)
                .filter(Objects::nonNull)
                .filter(anchor -> !anchor.isBlank())
                .distinct()
                .reduce((left, right) -> left + " " + right)
                .orElse(null);
        // When no usable anchor remains, for example with no arguments, the attribute is left
        // untouched, so any earlier value stays in place.
        if (joined != null) {
            component.getElement().setAttribute(DATA_GAP_TARGET_ATTRIBUTE, joined);
        }
    }

    /**
     * One builder function per workflow step, looked up by the switch in activeStepSection.
     */
    public record ActiveStepSectionFactories(
            Function<ConsultingCockpitCase, Component> caseOverview,
            Function<ConsultingCockpitCase, Component> baseline,
            Function<ConsultingCockpitCase, Component> personas,
            Function<ConsultingCockpitCase, Component> scenario,
            Function<ConsultingCockpitCase, Component> assets,
            Function<ConsultingCockpitCase, Component> cashflows,
            Function<ConsultingCockpitCase, Component> realEstate,
            Function<ConsultingCockpitCase, Component> targetAllocation,
            Function<ConsultingCockpitCase, Component> advisor,
            Function<ConsultingCockpitCase, Component> dataCheck,
            Function<ConsultingCockpitCase, Component> tasks,
            Function<ConsultingCockpitCase, Component> simulation,
            Function<ConsultingCockpitCase, Component> comparison) {
    }
}
