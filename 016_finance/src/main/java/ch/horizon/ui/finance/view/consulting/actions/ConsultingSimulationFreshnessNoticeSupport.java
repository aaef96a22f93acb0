/*
 * Builds a Vaadin notice that tells whether a consulting case's simulation results are stale. The
 * notice shows a status label, a detail line, the affected result areas, a hint and, when it
 * applies, an action button. `notice` assembles all of this, while `factory` and `Bindings`
 * capture the locale, the text lookups and the action executor so callers can render a notice for
 * any case. `bindings` builds the freshness-message lookup by putting a fixed prefix in front of
 * each key before translating it. The button appears only for a stale case with an executor, and
 * the case's readiness decides whether it reruns the simulation or asks for data to be completed.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.ui.finance.service.consulting.ConsultingActionType;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingSimulationFreshnessFormatter;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitTextSupport;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ConsultingSimulationFreshnessNoticeSupport {

    private ConsultingSimulationFreshnessNoticeSupport() {
    }

    /**
     * Each application of the returned function builds a new component from the captured
     * arguments.
     */
    public static Function<ConsultingCockpitCase, Component> factory(
            Locale locale,
            Function<String, String> text,
            Function<String, String> simulationFreshnessMessage,
            Consumer<ConsultingActionType> actionExecutor) {
        return item -> notice(
                item,
                locale,
                text,
                simulationFreshnessMessage,
                actionExecutor);
    }

    /**
     * Only the freshness-message lookup gets the prefix; `text`, which supplies the button labels,
     * is passed through unchanged.
     */
    public static Bindings bindings(
            Locale locale,
            String messagePrefix,
            Function<String, String> translation,
            Function<String, String> text,
            Consumer<ConsultingActionType> actionExecutor) {
        return new Bindings(
                locale,
                text,
                prefixedText(messagePrefix, translation),
                actionExecutor);
    }

    /**
     * Keys are joined with no separator: with a prefix of "cockpit." the key
     * "simulation.affected.heading" is translated as "cockpit.simulation.affected.heading", so the
     * prefix must include any trailing dot itself.
     */
    public static Function<String, String> prefixedText(String prefix, Function<String, String> translation) {
        return key -> translation.apply(prefix + key);
    }

    /**
     * Keeps the collaborators together so the label, the detail and the notice all read from the
     * same freshness lookup; `statusLabel` and `statusDetail` return the same strings the notice
     * displays.
     */
    public record Bindings(
            Locale locale,
            Function<String, String> text,
            Function<String, String> simulationFreshnessMessage,
            Consumer<ConsultingActionType> actionExecutor) {

        public String statusLabel(ConsultingCockpitCase item) {
            return ConsultingCockpitTextSupport.simulationStatusLabel(
                    item,
                    simulationFreshnessMessage);
        }

        public String statusDetail(ConsultingCockpitCase item) {
            return ConsultingCockpitTextSupport.simulationStatusDetail(
                    item,
                    locale,
                    simulationFreshnessMessage);
        }

        public Function<ConsultingCockpitCase, Component> noticeFactory() {
            return ConsultingSimulationFreshnessNoticeSupport.factory(
                    locale,
                    text,
                    simulationFreshnessMessage,
                    actionExecutor);
        }
    }

    public static Component notice(
            ConsultingCockpitCase item,
            Locale locale,
            Function<String, String> text,
            Function<String, String> simulationFreshnessMessage,
            Consumer<ConsultingActionType> actionExecutor) {
        // Freshness is derived once and shared by the areas, the hint and the stale flag, so these
        // three parts of the notice cannot disagree.
        ConsultingSimulationFreshnessFormatter.SimulationFreshness freshness = ConsultingSimulationFreshnessFormatter.fromCase(item);
        List<String> areas = ConsultingSimulationFreshnessFormatter.affectedResultAreas(
                freshness,
                simulationFreshnessMessage);
        String hint = ConsultingSimulationFreshnessFormatter.actionHint(
                freshness,
                simulationFreshnessMessage);

        // The last argument is null whenever `action` decides no button applies.
        return ConsultingCockpitComponents.simulationFreshnessNotice(
                ConsultingCockpitTextSupport.simulationStatusLabel(item, simulationFreshnessMessage),
                ConsultingCockpitTextSupport.simulationStatusDetail(
                        item,
                        locale,
                        simulationFreshnessMessage),
                freshness.stale(),
                simulationFreshnessMessage.apply("simulation.affected.heading"),
                areas,
                hint,
                action(item, text, actionExecutor));
    }

    /**
     * Returns null for a null case, a case that is not stale, or a missing executor. Otherwise
     * readiness picks three things together: a ready case gets START_SIMULATION,
     * "action.rerun-simulation" and a play icon; any other case gets COMPLETE_DATA,
     * "action.complete-data" and a clipboard icon.
     */
    private static Button action(
            ConsultingCockpitCase item,
            Function<String, String> text,
            Consumer<ConsultingActionType> actionExecutor) {
        if (item == null || !item.simulationStale() || actionExecutor == null) {
            return null;
        }
        // The action type is fixed here, so the click listener sends the value read when the
        // button was built, even if the case's readiness changes later.
        ConsultingActionType actionType = item.readyForSimulation()
                ? ConsultingActionType.START_SIMULATION
                : ConsultingActionType.COMPLETE_DATA;
        Button action = new Button(
                text.apply(item.readyForSimulation() ? "action.rerun-simulation" : "action.complete-data"),
                item.readyForSimulation() ? VaadinIcon.PLAY.create() : VaadinIcon.CLIPBOARD_CHECK.create());
        action.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        action.addClassName("consulting-notice-action");
        // The guard above ensures `actionExecutor` is non-null by the time this listener can fire.
        action.addClickListener(event -> actionExecutor.accept(actionType));
        return action;
    }
}
