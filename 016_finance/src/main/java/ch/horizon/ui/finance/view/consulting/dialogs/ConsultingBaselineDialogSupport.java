/*
 * Builds, prefills, validates and saves the Vaadin dialog for creating a baseline projection or
 * editing an existing projection of a consulting case. A Handler, obtained through the static
 * handler factories, keeps the injected collaborators. Each open call picks a title, resolves
 * texts and hands everything to the static openBaselineDialog. That method chains createFields,
 * form and submit, then adds the form, configures the footer, opens the dialog and sets focus.
 * Throughout, a non-null projection means edit mode. On click, the button validates the fields,
 * calls the updater or the creator, and passes the returned case with a notification key to the
 * save completion.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.projection.WithdrawalStrategyParameters;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.strategy.WithdrawalStrategy;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Holds only static helpers and nested types; the private constructor below keeps it from being
 * instantiated.
 */
public final class ConsultingBaselineDialogSupport {
    private ConsultingBaselineDialogSupport() {
    }

    /**
     * Convenience overload that adapts a Chrome object to the two functional interfaces by method
     * reference: chrome::dialog becomes the DialogFactory and chrome::addFooter the
     * FooterConfigurer, while every other argument passes through unchanged to the overload below.
     */
    public static Handler handler(ConsultingDialogChromeSupport.Chrome chrome,
                                  Supplier<List<Scenario>> scenariosSupplier,
                                  Function<Long, Projection> projectionLoader,
                                  Function<String, String> textResolver,
                                  Function<ProjectionType, String> projectionTypeLabelResolver,
                                  Function<Currency, String> currencyLabelResolver,
                                  Function<WithdrawalStrategy, String> withdrawalStrategyLabelResolver,
                                  BaselineUpdater updateAction,
                                  BaselineCreator createAction,
                                  ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                                  Predicate<ConsultingCockpitCase> activeProjectionGuard) {
        return handler(chrome::dialog,
                chrome::addFooter,
                scenariosSupplier,
                projectionLoader,
                textResolver,
                projectionTypeLabelResolver,
                currencyLabelResolver,
                withdrawalStrategyLabelResolver,
                updateAction,
                createAction,
                saveCompletion,
                activeProjectionGuard);
    }

    /**
     * The only public way to get a Handler, since its constructor is private. The arguments are
     * stored as given, with no null checks, and are used each time a dialog opens.
     */
    public static Handler handler(ConsultingCaseDialogSupport.DialogFactory dialogFactory,
                                  ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
                                  Supplier<List<Scenario>> scenariosSupplier,
                                  Function<Long, Projection> projectionLoader,
                                  Function<String, String> textResolver,
                                  Function<ProjectionType, String> projectionTypeLabelResolver,
                                  Function<Currency, String> currencyLabelResolver,
                                  Function<WithdrawalStrategy, String> withdrawalStrategyLabelResolver,
                                  BaselineUpdater updateAction,
                                  BaselineCreator createAction,
                                  ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                                  Predicate<ConsultingCockpitCase> activeProjectionGuard) {
        return new Handler(dialogFactory,
                footerConfigurer,
                scenariosSupplier,
                projectionLoader,
                textResolver,
                projectionTypeLabelResolver,
                currencyLabelResolver,
                withdrawalStrategyLabelResolver,
                updateAction,
                createAction,
                saveCompletion,
                activeProjectionGuard);
    }

    /**
     * Orders all enum constants by their resolved label rather than by declaration order, so the
     * combo box lists them alphabetically in the displayed language. The label provider is called
     * during sorting, once per key comparison.
     */
    public static List<ProjectionType> sortedProjectionTypes(Function<ProjectionType, String> labelProvider) {
        return Arrays.stream(ProjectionType.values())
                .sorted(Comparator.comparing(labelProvider))
                .toList();
    }

    /**
     * Same label-based ordering as sortedProjectionTypes, applied to every WithdrawalStrategy
     * constant.
     */
    public static List<WithdrawalStrategy> sortedWithdrawalStrategies(Function<WithdrawalStrategy, String> labelProvider) {
        return Arrays.stream(WithdrawalStrategy.values())
                .sorted(Comparator.comparing(labelProvider))
                .toList();
    }

    /**
     * Builds the prefilled name for a new baseline as plan name, a spaced dash and the suffix; a
     * null or blank plan name is replaced by fallbackName. For example plan name Plan A with
     * suffix Baseline gives Plan A - Baseline, while a blank plan name with fallback Plan gives
     * Plan - Baseline.
     */
    public static String defaultBaselineName(ConsultingCockpitCase consultingCase,
                                             String fallbackName,
                                             String suffix) {
        String caseName = consultingCase.financialPlanName() == null || consultingCase.financialPlanName().isBlank()
                ? fallbackName
                : consultingCase.financialPlanName();
        return caseName + " - " + suffix;
    }

    /**
     * Same pattern as defaultBaselineName, but based on the case's active projection name, so the
     * result reads active projection name, dash, suffix; a null or blank name again falls back to
     * fallbackName.
     */
    public static String defaultProposalName(ConsultingCockpitCase consultingCase,
                                             String fallbackName,
                                             String suffix) {
        String projectionName = consultingCase.activeProjectionName() == null
                || consultingCase.activeProjectionName().isBlank()
                ? fallbackName
                : consultingCase.activeProjectionName();
        return projectionName + " - " + suffix;
    }

    /**
     * Builds all fourteen input components and prefills them. With editMode true, each value comes
     * from projection where it is set, otherwise from fixed defaults. editMode true requires a
     * non-null projection, because the prefill reads it directly; the callers in this class derive
     * editMode from projection being non-null. consultingCase is not read here.
     */
    public static BaselineFields createFields(ConsultingCockpitCase consultingCase,
                                              Projection projection,
                                              boolean editMode,
                                              List<Scenario> scenarios,
                                              String defaultBaselineName,
                                              Function<String, String> labelResolver,
                                              Function<ProjectionType, String> projectionTypeLabelResolver,
                                              Function<Currency, String> currencyLabelResolver,
                                              Function<WithdrawalStrategy, String> withdrawalStrategyLabelResolver) {
        TextField name = new TextField(labelResolver.apply("planning.name"));
        name.setRequiredIndicatorVisible(true);
        name.setWidthFull();
        // In edit mode, a projection without a name is still prefilled with defaultBaselineName.
        name.setValue(editMode && projection.getName() != null ? projection.getName() : defaultBaselineName);

        TextArea description = new TextArea(labelResolver.apply("baseline.description"));
        description.setWidthFull();
        description.setMinHeight("5rem");
        // New baselines leave the description at the component's empty default.
        if (editMode && projection.getDescription() != null) {
            description.setValue(projection.getDescription());
        }

        ComboBox<ProjectionType> type = new ComboBox<>(labelResolver.apply("baseline.type"));
        type.setRequiredIndicatorVisible(true);
        type.setItems(sortedProjectionTypes(projectionTypeLabelResolver));
        type.setItemLabelGenerator(projectionTypeLabelResolver::apply);
        // New baselines default to RETIREMENT; an edited projection keeps its stored type unless
        // it is null, in which case it also falls back to RETIREMENT.
        type.setValue(editMode && projection.getType() != null ? projection.getType() : ProjectionType.RETIREMENT);
        type.setWidthFull();

        DatePicker simulationStart = new DatePicker(labelResolver.apply("baseline.simulation-start"));
        simulationStart.setRequiredIndicatorVisible(true);
        // The default is today's date in the server's default time zone.
        simulationStart.setValue(editMode && projection.getSimulationStart() != null
                ? projection.getSimulationStart()
                : LocalDate.now());
        simulationStart.setWidthFull();

        IntegerField targetYear = new IntegerField(labelResolver.apply("baseline.target-year"));
        targetYear.setRequiredIndicatorVisible(true);
        // The default target is thirty years after the current year: a current year Y gives Y +
        // 30.
        targetYear.setValue(editMode && projection.getTargetYear() != null
                ? projection.getTargetYear()
                : LocalDate.now().getYear() + 30);
        // The minimum is the current year, not the simulation start year; the comparison with the
        // start year happens in validateBaselineDialog. An edited projection whose stored target
        // year has already passed is still prefilled below this minimum.
        targetYear.setMin(LocalDate.now().getYear());
        targetYear.setWidthFull();

        ComboBox<Currency> baseCurrency = new ComboBox<>(labelResolver.apply("baseline.base-currency"));
        baseCurrency.setRequiredIndicatorVisible(true);
        // Currencies keep their declaration order, unlike the two label-sorted combo boxes.
        baseCurrency.setItems(Currency.values());
        baseCurrency.setItemLabelGenerator(currencyLabelResolver::apply);
        // CHF is the default base currency for new baselines and for edited projections without a
        // stored currency.
        baseCurrency.setValue(editMode && projection.getBaseCurrency() != null ? projection.getBaseCurrency() : Currency.CHF);
        baseCurrency.setWidthFull();

        ComboBox<Scenario> scenario = new ComboBox<>(labelResolver.apply("baseline.scenario"));
        scenario.setRequiredIndicatorVisible(true);
        // The scenario list is shown in the order the caller supplied.
        scenario.setItems(scenarios);
        // The intersection cast makes the method reference Serializable, so the component stays
        // serializable together with the Vaadin session; a plain method reference would not be.
        scenario.setItemLabelGenerator((ItemLabelGenerator<Scenario> & Serializable) Scenario::getName);
        scenario.setWidthFull();
        // Matches by id rather than by instance, because the scenario held by the projection need
        // not be one of the supplied list objects. List entries with a null id never match, and an
        // unmatched id leaves the value empty for the fallback below.
        if (editMode && projection.getScenario() != null) {
            scenarios.stream()
                    .filter(item -> item.getId() != null && item.getId().equals(projection.getScenario().getId()))
                    .findFirst()
                    .ifPresent(scenario::setValue);
        }
        // Fall back to the base case scenario, otherwise to the first available one
        if (scenario.getValue() == null) {
            // With an empty list no value is set at all, so the required-field check in
            // validateBaselineDialog is what stops submission.
            scenarios.stream()
                    .filter(Scenario::isBaseCase)
                    .findFirst()
                    .or(() -> scenarios.stream().findFirst())
                    .ifPresent(scenario::setValue);
        }

        IntegerField lifeExpectancy = new IntegerField(labelResolver.apply("baseline.life-expectancy"));
        lifeExpectancy.setRequiredIndicatorVisible(true);
        // The 60 to 130 bounds are repeated in validateBaselineDialog; changing only one of the
        // two lets the field constraint and the save check disagree.
        lifeExpectancy.setMin(60);
        lifeExpectancy.setMax(130);
        // New baselines assume 95; in edit mode the stored value is used without a fallback,
        // unlike the fields above.
        lifeExpectancy.setValue(editMode ? projection.getLifeExpectancy() : 95);
        lifeExpectancy.setWidthFull();

        Checkbox inflationAdjustedOutput = new Checkbox(labelResolver.apply("baseline.inflation-adjusted-output"));
        // Unchecked for new baselines; in edit mode it mirrors the projection's flag.
        inflationAdjustedOutput.setValue(editMode && projection.isInflationAdjustedOutput());

        // In create mode, parameters is a freshly constructed object and never null, so the
        // strategy and the four values below come from its own defaults. The literal defaults
        // (MANUAL_PRIORITY, 0.0400, zero, true, 0.0500) apply only when an edited projection has
        // no parameters. Individual null getters are not replaced, except for the strategy.
        WithdrawalStrategyParameters parameters = editMode
                ? projection.getWithdrawalParameters()
                : new WithdrawalStrategyParameters();
        ComboBox<WithdrawalStrategy> withdrawalStrategy = new ComboBox<>(labelResolver.apply("baseline.withdrawal-strategy"));
        withdrawalStrategy.setItems(sortedWithdrawalStrategies(withdrawalStrategyLabelResolver));
        withdrawalStrategy.setItemLabelGenerator(withdrawalStrategyLabelResolver::apply);
        withdrawalStrategy.setValue(parameters == null || parameters.getStrategy() == null
                ? WithdrawalStrategy.MANUAL_PRIORITY
                : parameters.getStrategy());
        withdrawalStrategy.setWidthFull();

        // The rate is set as given; percentField only adds a "%" suffix and does no scaling. The
        // tolerance is stored as a fraction and shown in percent.
        BigDecimalField targetSwrRate = percentField(labelResolver.apply("baseline.target-swr-rate"),
                parameters == null ? new BigDecimal("0.0400") : parameters.getTargetSwrRate());
        // The buffer is shown and returned without scaling, formatted with the Swiss locale by
        // moneyField.
        BigDecimalField minimumCashBuffer = moneyField(labelResolver.apply("baseline.minimum-cash-buffer"),
                parameters == null ? BigDecimal.ZERO : parameters.getMinimumCashBuffer());
        Checkbox investSurplus = new Checkbox(labelResolver.apply("baseline.invest-surplus"));
        investSurplus.setValue(parameters == null || parameters.isInvestSurplus());
        // Example: a stored 0.0500 becomes 5.00 in the field, and submit turns 5.00 back into
        // 0.0500 through fromPercent; a null tolerance stays null in both directions.
        BigDecimalField rebalancingTolerance = percentField(labelResolver.apply("baseline.rebalancing-tolerance"),
                toPercent(parameters == null ? new BigDecimal("0.0500") : parameters.getRebalancingTolerance()));

        return new BaselineFields(name,
                description,
                type,
                simulationStart,
                targetYear,
                baseCurrency,
                scenario,
                lifeExpectancy,
                inflationAdjustedOutput,
                withdrawalStrategy,
                targetSwrRate,
                minimumCashBuffer,
                investSurplus,
                rebalancingTolerance);
    }

    /**
     * Lays out the fields in a fixed order: basics heading, name, description, classification row
     * (type, currency, scenario), timing row (start, target year, life expectancy), inflation
     * checkbox, strategy heading, the four withdrawal inputs and the surplus checkbox. A Vaadin
     * component has a single parent, so calling form twice with the same fields moves them into
     * the newer layout.
     */
    public static VerticalLayout form(BaselineFields fields,
                                      String basicsTitle,
                                      String strategyTitle) {
        HorizontalLayout timingRow = formRow(fields.simulationStart(), fields.targetYear(), fields.lifeExpectancy());
        HorizontalLayout classificationRow = formRow(fields.type(), fields.baseCurrency(), fields.scenario());
        HorizontalLayout withdrawalRow = formRow(fields.withdrawalStrategy(),
                fields.targetSwrRate(),
                fields.minimumCashBuffer(),
                fields.rebalancingTolerance());

        VerticalLayout form = new VerticalLayout(
                new H4(basicsTitle),
                fields.name(),
                fields.description(),
                classificationRow,
                timingRow,
                fields.inflationAdjustedOutput(),
                new H4(strategyTitle),
                withdrawalRow,
                fields.investSurplus());
        form.setPadding(false);
        form.setSpacing(true);
        form.setWidthFull();
        return form;
    }

    /**
     * Maps the keys a caller may pass as focusField to the matching components. Only these seven
     * required inputs can be targeted, and Map.of makes the map immutable and rejects null
     * components.
     */
    public static Map<String, Component> focusFields(BaselineFields fields) {
        return Map.of(
                "name", fields.name(),
                "type", fields.type(),
                "simulationStart", fields.simulationStart(),
                "targetYear", fields.targetYear(),
                "baseCurrency", fields.baseCurrency(),
                "scenario", fields.scenario(),
                "lifeExpectancy", fields.lifeExpectancy());
    }

    /**
     * Returns true only when every required input has a value, the target year is not before the
     * simulation start year, and the life expectancy lies between 60 and 130. messageResolver
     * turns the message keys into the texts set on the fields.
     */
    public static boolean validateBaselineDialog(TextField name,
                                                 ComboBox<ProjectionType> type,
                                                 DatePicker simulationStart,
                                                 IntegerField targetYear,
                                                 ComboBox<Currency> baseCurrency,
                                                 ComboBox<Scenario> scenario,
                                                 IntegerField lifeExpectancy,
                                                 Function<String, String> messageResolver) {
        boolean valid = true;
        // &= is used instead of && so that every requireValue call runs even after an earlier one
        // fails, and all required fields are checked in one pass.
        valid &= ConsultingDialogValidationSupport.requireValue(name,
                "create.validation.name-required",
                messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(type,
                "baseline.validation.type-required",
                messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(simulationStart,
                "baseline.validation.simulation-start-required",
                messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(targetYear,
                "baseline.validation.target-year-required",
                messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(baseCurrency,
                "baseline.validation.base-currency-required",
                messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(scenario,
                "baseline.validation.scenario-required",
                messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(lifeExpectancy,
                "baseline.validation.life-expectancy-required",
                messageResolver);
        // Compares years only: a start in the middle of year Y passes with target year Y and fails
        // with Y - 1. The check is skipped when either value is missing, since the required checks
        // above already cover that case.
        if (simulationStart.getValue() != null
                && targetYear.getValue() != null
                && targetYear.getValue() < simulationStart.getValue().getYear()) {
            targetYear.setInvalid(true);
            targetYear.setErrorMessage(messageResolver.apply("baseline.validation.target-year-invalid"));
            valid = false;
        }
        // The range is checked here as well as through setMin and setMax, so an out-of-range value
        // typed into the field makes this method return false.
        if (lifeExpectancy.getValue() != null
                && (lifeExpectancy.getValue() < 60 || lifeExpectancy.getValue() > 130)) {
            lifeExpectancy.setInvalid(true);
            lifeExpectancy.setErrorMessage(messageResolver.apply("baseline.validation.life-expectancy-invalid"));
            valid = false;
        }
        return valid;
    }

    /**
     * Unpacks the record for the component-level overload; the four withdrawal inputs and the two
     * checkboxes are not passed on for validation.
     */
    public static boolean validateBaselineDialog(BaselineFields fields,
                                                 Function<String, String> messageResolver) {
        return validateBaselineDialog(fields.name(),
                fields.type(),
                fields.simulationStart(),
                fields.targetYear(),
                fields.baseCurrency(),
                fields.scenario(),
                fields.lifeExpectancy(),
                messageResolver);
    }

    /**
     * Builds the primary button whose click validates and then saves. Edit mode is decided by
     * projection being non-null, which selects both the button label key and whether updateAction
     * or createAction runs. labelResolver also serves as the resolver for validation messages.
     */
    public static Button submit(ConsultingCockpitCase consultingCase,
                                Projection projection,
                                BaselineFields fields,
                                BaselineUpdater updateAction,
                                BaselineCreator createAction,
                                Function<String, String> labelResolver,
                                BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
        boolean editMode = projection != null;
        Button submit = ConsultingDialogChromeSupport.primaryButton(editMode
                        ? "baseline.edit.submit"
                        : "baseline.submit",
                VaadinIcon.CHECK,
                labelResolver);
        // Cast to Serializable for the same reason as the scenario label generator.
        submit.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // On failed validation, the listener returns without calling either action or
            // saveCompletion.
            if (!validateBaselineDialog(fields, labelResolver)) {
                return;
            }

            ConsultingCockpitCase savedCase;
            if (editMode) {
                // The parameter order differs from create: here description follows name, while
                // create takes it after scenario. projection.getVersion() is the version read when
                // the dialog was built, so the save sends that snapshot's version.
                savedCase = updateAction.update(projection.getId(),
                        fields.name().getValue(),
                        fields.description().getValue(),
                        fields.type().getValue(),
                        fields.simulationStart().getValue(),
                        fields.targetYear().getValue(),
                        fields.baseCurrency().getValue(),
                        fields.scenario().getValue(),
                        fields.lifeExpectancy().getValue(),
                        fields.inflationAdjustedOutput().getValue(),
                        fields.withdrawalStrategy().getValue(),
                        fields.targetSwrRate().getValue(),
                        fields.minimumCashBuffer().getValue(),
                        fields.investSurplus().getValue(),
                        fromPercent(fields.rebalancingTolerance().getValue()),
                        projection.getVersion());
            } else {
                // New baselines are attached to the case's financial plan id; projection is null
                // on this path, so nothing is read from it.
                savedCase = createAction.create(consultingCase.financialPlanId(),
                        fields.name().getValue(),
                        fields.type().getValue(),
                        fields.simulationStart().getValue(),
                        fields.targetYear().getValue(),
                        fields.baseCurrency().getValue(),
                        fields.scenario().getValue(),
                        fields.description().getValue(),
                        fields.lifeExpectancy().getValue(),
                        fields.inflationAdjustedOutput().getValue(),
                        fields.withdrawalStrategy().getValue(),
                        fields.targetSwrRate().getValue(),
                        fields.minimumCashBuffer().getValue(),
                        fields.investSurplus().getValue(),
                        fromPercent(fields.rebalancingTolerance().getValue()));
            }
            // Runs only after the action returns; if update or create throws, the exception leaves
            // the listener and saveCompletion is not called. The key selects the edit or create
            // success message.
            saveCompletion.accept(savedCase,
                    editMode ? "baseline.edit.notification.success" : "baseline.notification.success");
        });
        return submit;
    }

    /**
     * Assembles one dialog: it builds and prefills the fields, lays them out and builds the submit
     * button, then adds the form, hands the button to footerConfigurer, opens the dialog and
     * finally applies focus. Edit mode again follows from projection being non-null, so
     * createFields and submit agree on it.
     */
    public static void openBaselineDialog(ConsultingCockpitCase consultingCase,
                                          Projection projection,
                                          Dialog dialog,
                                          String focusField,
                                          List<Scenario> scenarios,
                                          String defaultBaselineName,
                                          String basicsTitle,
                                          String strategyTitle,
                                          Function<String, String> labelResolver,
                                          Function<ProjectionType, String> projectionTypeLabelResolver,
                                          Function<Currency, String> currencyLabelResolver,
                                          Function<WithdrawalStrategy, String> withdrawalStrategyLabelResolver,
                                          BaselineUpdater updateAction,
                                          BaselineCreator createAction,
                                          BiConsumer<ConsultingCockpitCase, String> saveCompletion,
                                          Consumer<Button> footerConfigurer) {
        boolean editMode = projection != null;
        BaselineFields fields = createFields(consultingCase,
                projection,
                editMode,
                scenarios,
                defaultBaselineName,
                labelResolver,
                projectionTypeLabelResolver,
                currencyLabelResolver,
                withdrawalStrategyLabelResolver);
        VerticalLayout form = form(fields, basicsTitle, strategyTitle);
        Button submit = submit(consultingCase,
                projection,
                fields,
                updateAction,
                createAction,
                labelResolver,
                saveCompletion);

        dialog.add(form);
        footerConfigurer.accept(submit);
        dialog.open();
        // Focus is requested only after open, once the form is inside the opened dialog.
        // focusField is resolved against the focusFields map, and the name field is passed
        // alongside it.
        ConsultingDialogLifecycleSupport.focusField(focusField, fields.name(), focusFields(fields));
    }

    /**
     * Wraps the components in a full-width row without padding, aligns them to the top edge
     * instead of stretching them, and adds the consulting-flex-wrap CSS class for styling.
     */
    private static HorizontalLayout formRow(Component... components) {
        HorizontalLayout row = new HorizontalLayout(components);
        row.setWidthFull();
        row.setPadding(false);
        row.setAlignItems(FlexComponent.Alignment.START);
        row.addClassName("consulting-flex-wrap");
        return row;
    }

    /**
     * Despite its name, this is the shared BigDecimalField factory: it sets the Swiss locale,
     * which governs how decimals are shown and parsed, then sets the value and full width.
     */
    private static BigDecimalField moneyField(String label, BigDecimal value) {
        BigDecimalField field = new BigDecimalField(label);
        field.setLocale(FormatUtil.getSwissLocale());
        field.setValue(value);
        field.setWidthFull();
        return field;
    }

    private static BigDecimalField percentField(String label, BigDecimal value) {
        BigDecimalField field = moneyField(label, value);
        field.setSuffixComponent(new Span("%"));
        return field;
    }

    /**
     * Scales a fraction to percent by shifting the decimal point two places while keeping the
     * digits: 0.0500 gives 5.00 and 0.035 gives 3.5; null stays null.
     */
    private static BigDecimal toPercent(BigDecimal fraction) {
        return fraction == null ? null : fraction.movePointRight(2);
    }

    /**
     * Inverse of toPercent: 5.00 gives 0.0500 and 12 gives 0.12. Null passes through, so an empty
     * field reaches the actions as null.
     */
    private static BigDecimal fromPercent(BigDecimal percent) {
        return percent == null ? null : percent.movePointLeft(2);
    }

    /**
     * Save callback for edit mode. It receives the projection id, the edited values in this order
     * and the version, with the rebalancing tolerance already converted back to a fraction. It
     * returns the case that submit passes to saveCompletion.
     */
    @FunctionalInterface
    public interface BaselineUpdater {
        ConsultingCockpitCase update(Long projectionId,
                                     String name,
                                     String description,
                                     ProjectionType type,
                                     LocalDate simulationStart,
                                     Integer targetYear,
                                     Currency baseCurrency,
                                     Scenario scenario,
                                     Integer lifeExpectancy,
                                     Boolean inflationAdjustedOutput,
                                     WithdrawalStrategy withdrawalStrategy,
                                     BigDecimal targetSwrRate,
                                     BigDecimal minimumCashBuffer,
                                     Boolean investSurplus,
                                     BigDecimal rebalancingTolerance,
                                     Integer version);
    }

    /**
     * Save callback for create mode. It gets the financial plan id instead of a projection id and
     * version, and description comes after scenario rather than after name.
     */
    @FunctionalInterface
    public interface BaselineCreator {
        ConsultingCockpitCase create(Long financialPlanId,
                                     String name,
                                     ProjectionType type,
                                     LocalDate simulationStart,
                                     Integer targetYear,
                                     Currency baseCurrency,
                                     Scenario scenario,
                                     String description,
                                     Integer lifeExpectancy,
                                     Boolean inflationAdjustedOutput,
                                     WithdrawalStrategy withdrawalStrategy,
                                     BigDecimal targetSwrRate,
                                     BigDecimal minimumCashBuffer,
                                     Boolean investSurplus,
                                     BigDecimal rebalancingTolerance);
    }

    /**
     * Groups the components built by createFields, so form, focusFields, validateBaselineDialog
     * and submit all work on the same instances; reading values through it at click time gives the
     * user's current input.
     */
    public record BaselineFields(TextField name,
                                 TextArea description,
                                 ComboBox<ProjectionType> type,
                                 DatePicker simulationStart,
                                 IntegerField targetYear,
                                 ComboBox<Currency> baseCurrency,
                                 ComboBox<Scenario> scenario,
                                 IntegerField lifeExpectancy,
                                 Checkbox inflationAdjustedOutput,
                                 ComboBox<WithdrawalStrategy> withdrawalStrategy,
                                 BigDecimalField targetSwrRate,
                                 BigDecimalField minimumCashBuffer,
                                 Checkbox investSurplus,
                                 BigDecimalField rebalancingTolerance) {
    }

    /**
     * Keeps the injected collaborators and turns a case, an optional projection and an optional
     * focus key into a fully wired dialog. Each open call creates a new dialog through
     * dialogFactory and reads the scenario list anew.
     */
    public static final class Handler {
        /**
         * All collaborators are final and set once by the private constructor; no other state is
         * kept between dialogs.
         */
        private final ConsultingCaseDialogSupport.DialogFactory dialogFactory;
        private final ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer;
        private final Supplier<List<Scenario>> scenariosSupplier;
        private final Function<Long, Projection> projectionLoader;
        private final Function<String, String> textResolver;
        private final Function<ProjectionType, String> projectionTypeLabelResolver;
        private final Function<Currency, String> currencyLabelResolver;
        private final Function<WithdrawalStrategy, String> withdrawalStrategyLabelResolver;
        private final BaselineUpdater updateAction;
        private final BaselineCreator createAction;
        private final ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion;
        private final Predicate<ConsultingCockpitCase> activeProjectionGuard;

        private Handler(ConsultingCaseDialogSupport.DialogFactory dialogFactory,
                        ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
                        Supplier<List<Scenario>> scenariosSupplier,
                        Function<Long, Projection> projectionLoader,
                        Function<String, String> textResolver,
                        Function<ProjectionType, String> projectionTypeLabelResolver,
                        Function<Currency, String> currencyLabelResolver,
                        Function<WithdrawalStrategy, String> withdrawalStrategyLabelResolver,
                        BaselineUpdater updateAction,
                        BaselineCreator createAction,
                        ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                        Predicate<ConsultingCockpitCase> activeProjectionGuard) {
            this.dialogFactory = dialogFactory;
            this.footerConfigurer = footerConfigurer;
            this.scenariosSupplier = scenariosSupplier;
            this.projectionLoader = projectionLoader;
            this.textResolver = textResolver;
            this.projectionTypeLabelResolver = projectionTypeLabelResolver;
            this.currencyLabelResolver = currencyLabelResolver;
            this.withdrawalStrategyLabelResolver = withdrawalStrategyLabelResolver;
            this.updateAction = updateAction;
            this.createAction = createAction;
            this.saveCompletion = saveCompletion;
            this.activeProjectionGuard = activeProjectionGuard;
        }

        /**
         * Create mode is expressed by passing a null projection, here with a null focus key as
         * well.
         */
        public void openCreateBaselineDialog(ConsultingCockpitCase consultingCase) {
            openCreateBaselineDialog(consultingCase, null);
        }

        public void openCreateBaselineDialog(ConsultingCockpitCase consultingCase,
                                             String focusField) {
            openBaselineDialog(consultingCase, null, focusField);
        }

        public void openEditBaselineDialog(ConsultingCockpitCase consultingCase) {
            openEditBaselineDialog(consultingCase, null);
        }

        /**
         * Does nothing when activeProjectionGuard rejects the case. Otherwise it loads the case's
         * active projection by id and opens the dialog with it, whether that projection is the
         * baseline or a variant.
         */
        public void openEditBaselineDialog(ConsultingCockpitCase consultingCase,
                                           String focusField) {
            if (!activeProjectionGuard.test(consultingCase)) {
                return;
            }
            openBaselineDialog(consultingCase,
                    projectionLoader.apply(consultingCase.activeProjectionId()),
                    focusField);
        }

        public void openBaselineDialog(ConsultingCockpitCase consultingCase,
                                       Projection projection) {
            openBaselineDialog(consultingCase, projection, null);
        }

        public void openBaselineDialog(ConsultingCockpitCase consultingCase,
                                       Projection projection,
                                       String focusField) {
            boolean editMode = projection != null;
            // Editing the baseline and editing a variant use different titles
            Dialog dialog = dialogFactory.create(editMode
                            ? Objects.equals(consultingCase.activeProjectionId(), consultingCase.baselineProjectionId())
                            ? "baseline.edit.dialog.title"
                            : "planning.variant.edit-title"
                            : "baseline.dialog.title",
                    ConsultingDialogChromeSupport.Width.MD);

            // Texts are resolved on every open, so the default name, headings and labels follow
            // the current resolver. The two lambdas capture this dialog, adapting the
            // three-argument DialogSaveCompletion and the FooterConfigurer to the BiConsumer and
            // Consumer the static method expects. The default name is computed in edit mode too,
            // where it only fills in for a projection without a name.
            ConsultingBaselineDialogSupport.openBaselineDialog(consultingCase,
                    projection,
                    dialog,
                    focusField,
                    scenariosSupplier.get(),
                    defaultBaselineName(consultingCase,
                            textResolver.apply("header"),
                            textResolver.apply("baseline.default-name-suffix")),
                    textResolver.apply("baseline.group.basics"),
                    textResolver.apply("baseline.group.strategy"),
                    textResolver,
                    projectionTypeLabelResolver,
                    currencyLabelResolver,
                    withdrawalStrategyLabelResolver,
                    updateAction,
                    createAction,
                    (savedCase, notificationKey) -> saveCompletion.complete(dialog, savedCase, notificationKey),
                    submit -> footerConfigurer.configure(dialog, submit));
        }
    }
}
