/*
 * Builds the scenario panel of the consulting cockpit for a case with an active projection. It
 * loads that projection and the list of all scenarios, shows them in a combo box with the
 * projection's current scenario preselected, and shows that scenario's rates and up to six
 * asset-class parameters. Apply hands the projection id and the chosen scenario id to an updater
 * callback, passes the returned case to a handler and shows a success message. Edit opens the
 * scenario that was current when the panel was drawn. All loading, saving and editing goes through
 * callbacks in the Bindings record given to the constructor.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Draws the scenario section and applies the selected scenario to the active projection.
 */
public final class ConsultingCockpitScenarioSection {

    /**
     * Loader and updater callbacks work with ids: the projection loader takes a projection id, the
     * parameter loader a scenario id, and the updater takes projection id then scenario id.
     */
    private final Function<String, String> text;
    private final BiFunction<String, String, String> prefixedText;
    private final Function<BigDecimal, String> percentFormatter;
    private final Function<Long, Projection> projectionLoader;
    private final Supplier<List<Scenario>> scenariosLoader;
    private final Function<Long, List<ScenarioAssetParameter>> assetParametersLoader;
    private final BiFunction<Long, Long, ConsultingCockpitCase> scenarioUpdater;
    private final BiConsumer<ConsultingCockpitCase, Scenario> scenarioEditor;
    private final Consumer<ConsultingCockpitCase> savedCaseHandler;
    private final Consumer<String> successNotifier;

    /**
     * Copies each entry of the record into a final field; no loading happens until scenarioSection
     * is called.
     */
    public ConsultingCockpitScenarioSection(Bindings bindings) {
        this.text = bindings.text();
        this.prefixedText = bindings.prefixedText();
        this.percentFormatter = bindings.percentFormatter();
        this.projectionLoader = bindings.projectionLoader();
        this.scenariosLoader = bindings.scenariosLoader();
        this.assetParametersLoader = bindings.assetParametersLoader();
        this.scenarioUpdater = bindings.scenarioUpdater();
        this.scenarioEditor = bindings.scenarioEditor();
        this.savedCaseHandler = bindings.savedCaseHandler();
        this.successNotifier = bindings.successNotifier();
    }

    /**
     * Positional factory; the argument order matches the Bindings components, so both must change
     * together.
     */
    public static Bindings bindings(
            Function<String, String> text,
            BiFunction<String, String, String> prefixedText,
            Function<BigDecimal, String> percentFormatter,
            Function<Long, Projection> projectionLoader,
            Supplier<List<Scenario>> scenariosLoader,
            Function<Long, List<ScenarioAssetParameter>> assetParametersLoader,
            BiFunction<Long, Long, ConsultingCockpitCase> scenarioUpdater,
            BiConsumer<ConsultingCockpitCase, Scenario> scenarioEditor,
            Consumer<ConsultingCockpitCase> savedCaseHandler,
            Consumer<String> successNotifier) {
        return new Bindings(text, prefixedText, percentFormatter, projectionLoader,
                scenariosLoader, assetParametersLoader, scenarioUpdater, scenarioEditor,
                savedCaseHandler, successNotifier);
    }

    /**
     * Loads fresh data on each call: the projection for the active id, the full scenario list and,
     * when a scenario is set, its asset parameters.
     */
    public Component scenarioSection(ConsultingCockpitCase item) {
        Div section = ConsultingCockpitComponents.section(
                text.apply("section.scenario"), VaadinIcon.LINE_CHART);
        // Returns before any loader runs, so the loaders are never called for a case without an
        // active projection.
        if (!item.hasActiveProjection()) {
            section.add(ConsultingCockpitComponents.emptyMessage(
                    text.apply("scenario.no-baseline")));
            return section;
        }

        Projection projection = projectionLoader.apply(item.activeProjectionId());
        Scenario currentScenario = projection.getScenario();
        List<Scenario> scenarios = scenariosLoader.get();

        ComboBox<Scenario> scenario = new ComboBox<>(text.apply("scenario.select"));
        scenario.setItems(scenarios);
        scenario.setReadOnly(DemoAccess.isDemo());
        scenario.setItemLabelGenerator((ItemLabelGenerator<Scenario> & Serializable)
                Scenario::getName);
        scenario.setWidth("min(28rem, 100%)");
        // Preselection compares ids rather than objects, so the loaded list entry is chosen even
        // when the projection holds another instance. Entries with a null id never match, and if
        // none matches the box stays empty.
        if (currentScenario != null) {
            scenarios.stream()
                    .filter(value -> value.getId() != null && value.getId().equals(currentScenario.getId()))
                    .findFirst()
                    .ifPresent(scenario::setValue);
        }

        Button apply = new Button(text.apply("scenario.apply"), VaadinIcon.CHECK.create());
        apply.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Created after the preselection, so the signal starts with the current scenario, or null
        // when none matched; the two-way binding keeps it in step with the box.
        ValueSignal<Scenario> selectedScenario = new ValueSignal<>(scenario.getValue());
        scenario.bindValue(
                selectedScenario,
                (SerializableConsumer<Scenario>) value -> selectedScenario.set(value));
        // Apply is enabled only while a scenario is selected and the user is not in demo mode; the
        // null check means the click handler below always finds a value.
        apply.getElement().bindEnabled(
                Signal.computed(() -> selectedScenario.get() != null && !DemoAccess.isDemo()));
        // Saving goes through the updater, which returns the updated case; the handler receives
        // that case, not the one this panel was drawn for.
        apply.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            ConsultingCockpitCase savedCase = scenarioUpdater.apply(
                    item.activeProjectionId(),
                    scenario.getValue().getId());
            savedCaseHandler.accept(savedCase);
            successNotifier.accept(text.apply("scenario.notification.changed"));
        });
        Button edit = new Button(text.apply("scenario.edit"), VaadinIcon.EDIT.create());
        edit.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Edit works on the scenario stored on the projection when the panel was drawn, not on the
        // combo selection, and is disabled when there is none or in demo mode.
        edit.setEnabled(currentScenario != null && !DemoAccess.isDemo());
        edit.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                scenarioEditor.accept(item, currentScenario));

        HorizontalLayout controls = new HorizontalLayout(scenario, apply, edit);
        controls.setPadding(false);
        controls.setAlignItems(FlexComponent.Alignment.END);
        controls.addClassName("consulting-flex-wrap");
        section.add(controls);

        // With no current scenario the panel ends after the controls with an empty message, and no
        // parameters are loaded.
        if (currentScenario == null) {
            section.add(ConsultingCockpitComponents.emptyMessage(
                    text.apply("scenario.empty")));
            return section;
        }
        // Summary and parameters describe the saved scenario; choosing another in the box changes
        // nothing here until Apply is used.
        section.add(scenarioSummary(currentScenario));
        // Only the first six parameters returned by the loader are shown, in the loader's order.
        assetParametersLoader.apply(currentScenario.getId()).stream()
                .limit(6)
                .forEach(parameter -> section.add(scenarioParameter(parameter)));
        return section;
    }

    /**
     * Four metrics in a fixed order: inflation, cash interest, debit interest and FX spread, each
     * shown through the percent formatter.
     */
    private Component scenarioSummary(Scenario scenario) {
        return ConsultingCockpitComponents.statusStrip(
                ConsultingCockpitComponents.metric(text.apply("scenario.metric.inflation"),
                        percentFormatter.apply(scenario.getGlobalInflationRate())),
                ConsultingCockpitComponents.metric(text.apply("scenario.metric.cash"),
                        percentFormatter.apply(scenario.getCashInterestRate())),
                ConsultingCockpitComponents.metric(text.apply("scenario.metric.debit"),
                        percentFormatter.apply(scenario.getDebitInterestRate())),
                ConsultingCockpitComponents.metric(text.apply("scenario.metric.fx"),
                        percentFormatter.apply(scenario.getFxSpread())));
    }

    /**
     * A parameter without an asset class gets "-" as its label. Otherwise the label is the
     * "assetclass." text for the lowercase enum name, the same key style as the target allocation
     * fields.
     */
    private Component scenarioParameter(ScenarioAssetParameter parameter) {
        return ConsultingCockpitComponents.scenarioParameterRow(
                parameter.getAssetClass() != null
                        ? prefixedText.apply("assetclass.", parameter.getAssetClass().name().toLowerCase())
                        : "-",
                text.apply("scenario.parameter.return") + " "
                        + percentFormatter.apply(parameter.getExpectedReturn()),
                text.apply("scenario.parameter.volatility") + " "
                        + percentFormatter.apply(parameter.getVolatility()),
                text.apply("scenario.parameter.dividend") + " "
                        + percentFormatter.apply(parameter.getDividendYield()));
    }

    /**
     * Holds the text and percent functions, the loaders, the updater and editor, and the two
     * handlers the scenario section calls.
     */
    public record Bindings(
            Function<String, String> text,
            BiFunction<String, String, String> prefixedText,
            Function<BigDecimal, String> percentFormatter,
            Function<Long, Projection> projectionLoader,
            Supplier<List<Scenario>> scenariosLoader,
            Function<Long, List<ScenarioAssetParameter>> assetParametersLoader,
            BiFunction<Long, Long, ConsultingCockpitCase> scenarioUpdater,
            BiConsumer<ConsultingCockpitCase, Scenario> scenarioEditor,
            Consumer<ConsultingCockpitCase> savedCaseHandler,
            Consumer<String> successNotifier) {
    }
}
