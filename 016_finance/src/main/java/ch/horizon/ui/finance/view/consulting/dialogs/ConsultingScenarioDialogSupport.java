/*
 * Builds and opens the dialog that edits a projection's scenario: prefilled assumption fields, an
 * editable grid with one parameter row per asset class, and a submit button that passes every
 * value to an injected updater. Handler holds the loaders, label resolvers and callbacks, so
 * callers pass only a case and a scenario. Its openScenarioDialog loads the stored parameters and
 * creates the dialog, then delegates to the static openScenarioDialog, which builds fields, rows,
 * grid, form and button in that order before opening the dialog and setting focus. The grid cells
 * and the submit listener share one list of row objects, so cell edits are what submit sends.
 * openCorrection picks the baseline step, a baseline dialog or the scenario dialog, depending on
 * what the active projection holds.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.simulation.ScenarioCategory;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Holds only static builders plus the Handler wiring object; the private constructor keeps it from
 * being instantiated.
 */
public final class ConsultingScenarioDialogSupport {
    private ConsultingScenarioDialogSupport() {
    }

    /**
     * Adapts a Chrome into the dialog factory and footer configurer through method references,
     * then builds the same Handler as the overload below.
     */
    public static Handler handler(
            ConsultingDialogChromeSupport.Chrome chrome,
            Function<Long, Projection> projectionLoader,
            Function<Long, List<ScenarioAssetParameter>> parametersLoader,
            Function<String, String> labelResolver,
            Function<ScenarioCategory, String> categoryLabelResolver,
            Function<Currency, String> currencyLabelResolver,
            Function<AssetClass, String> assetClassLabelResolver,
            ScenarioUpdater updateAction,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
            Consumer<ConsultingWorkflowStep> stepScroller,
            TriConsumer<ConsultingCockpitCase, Projection, String> baselineDialogOpener) {
        return handler(
                chrome::dialog, chrome::addFooter, projectionLoader, parametersLoader, labelResolver,
                categoryLabelResolver, currencyLabelResolver, assetClassLabelResolver, updateAction,
                saveCompletion, stepScroller, baselineDialogOpener);
    }

    /**
     * Only stores the collaborators; no loader or resolver is called until a dialog is opened
     * through the returned Handler.
     */
    public static Handler handler(
            ConsultingCaseDialogSupport.DialogFactory dialogFactory,
            ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
            Function<Long, Projection> projectionLoader,
            Function<Long, List<ScenarioAssetParameter>> parametersLoader,
            Function<String, String> labelResolver,
            Function<ScenarioCategory, String> categoryLabelResolver,
            Function<Currency, String> currencyLabelResolver,
            Function<AssetClass, String> assetClassLabelResolver,
            ScenarioUpdater updateAction,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
            Consumer<ConsultingWorkflowStep> stepScroller,
            TriConsumer<ConsultingCockpitCase, Projection, String> baselineDialogOpener) {
        return new Handler(dialogFactory, footerConfigurer, projectionLoader, parametersLoader,
                labelResolver, categoryLabelResolver, currencyLabelResolver,
                assetClassLabelResolver, updateAction, saveCompletion, stepScroller,
                baselineDialogOpener);
    }

    /**
     * Creates the input components prefilled from the scenario; a null name or description becomes
     * an empty string, while null category, currency or rates leave those fields empty.
     */
    public static ScenarioFields createFields(
            Scenario scenario, Function<String, String> labelResolver,
            Function<ScenarioCategory, String> categoryLabelResolver,
            Function<Currency, String> currencyLabelResolver) {
        TextField name = new TextField(labelResolver.apply("scenario.form.name"));
        name.setRequiredIndicatorVisible(true);
        name.setValue(scenario.getName() != null ? scenario.getName() : "");
        name.setWidthFull();

        TextArea description = new TextArea(labelResolver.apply("scenario.form.description"));
        description.setValue(scenario.getDescription() != null ? scenario.getDescription() : "");
        description.setWidthFull();
        description.setMinHeight("5rem");

        ComboBox<ScenarioCategory> category = new ComboBox(
                labelResolver.apply("scenario.form.category"));
        // Every ScenarioCategory constant is offered, and the resolver turns each into its display
        // label.
        category.setItems(ScenarioCategory.values());
        category.setItemLabelGenerator(categoryLabelResolver::apply);
        category.setValue(scenario.getCategory());
        category.setWidthFull();

        ComboBox<Currency> currency = new ComboBox(labelResolver.apply("scenario.form.currency"));
        currency.setItems(Currency.values());
        currency.setItemLabelGenerator(currencyLabelResolver::apply);
        currency.setValue(scenario.getCurrency());
        currency.setWidthFull();

        Checkbox baseCase = new Checkbox(labelResolver.apply("scenario.form.base-case"));
        baseCase.setValue(scenario.isBaseCase());

        return new ScenarioFields(
                name, description, category, currency, baseCase,
                percentField(labelResolver.apply("scenario.form.global-inflation"),
                        scenario.getGlobalInflationRate()),
                percentField(labelResolver.apply("scenario.form.cash-interest"),
                        scenario.getCashInterestRate()),
                percentField(labelResolver.apply("scenario.form.debit-interest"),
                        scenario.getDebitInterestRate()),
                percentField(labelResolver.apply("scenario.form.fx-spread"),
                        scenario.getFxSpread()));
    }

    /**
     * Merges stored parameters into exactly one row per AssetClass, in enum declaration order.
     * With three asset classes and stored rows for only the first and third, the result is stored
     * row, new zero default, stored row. The stored objects themselves are returned, so grid edits
     * change them in place.
     */
    public static List<ScenarioAssetParameter> parameterRows(
            Scenario scenario, List<ScenarioAssetParameter> existingParameters) {
        Map<AssetClass, ScenarioAssetParameter> byAssetClass =
                new EnumMap<>(AssetClass.class);
        existingParameters.forEach(parameter -> {
            // Rows without an asset class are dropped, since an EnumMap rejects null keys. If two
            // rows share a class, the later one overwrites the earlier.
            if (parameter.getAssetClass() != null) {
                byAssetClass.put(parameter.getAssetClass(), parameter);
            }
        });
        // Missing classes get a default row, and computeIfAbsent also puts that row into the map,
        // so each class yields a single object.
        return Arrays.stream(AssetClass.values())
                .map(assetClass -> byAssetClass.computeIfAbsent(
                        assetClass, key -> defaultParameter(scenario, key)))
                .toList();
    }

    /**
     * Shows the asset-class label plus three numeric columns. Each cell is a BigDecimalField wired
     * to that row's setter, so a change lands in the row object at once, before submit, with no
     * binder buffering it.
     */
    public static Grid<ScenarioAssetParameter> parameterGrid(
            List<ScenarioAssetParameter> parameters,
            Function<AssetClass, String> assetClassLabelResolver,
            Function<String, String> labelResolver) {
        Grid<ScenarioAssetParameter> parameterGrid = new Grid<>();
        parameterGrid.addThemeVariants(
                GridVariant.LUMO_NO_BORDER, GridVariant.LUMO_ROW_STRIPES);
        parameterGrid.setHeight("24rem");
        // The intersection cast with Serializable makes the lambda serializable like the rest of
        // the component state; a row without an asset class renders as empty text.
        parameterGrid.addColumn((ValueProvider<ScenarioAssetParameter, String> & Serializable) row ->
                        row.getAssetClass() != null
                                ? assetClassLabelResolver.apply(row.getAssetClass())
                                : "")
                .setHeader(labelResolver.apply("scenario.parameter.asset-class"))
                .setFlexGrow(1);
        // Each render creates a new field seeded from the getter, whose writer is the row's own
        // setter.
        parameterGrid.addComponentColumn((ValueProvider<ScenarioAssetParameter, BigDecimalField> & Serializable) row ->
                        parameterField(row.getExpectedReturn(), row::setExpectedReturn))
                .setHeader(labelResolver.apply("scenario.parameter.return"))
                .setFlexGrow(0)
                .setWidth("10rem");
        parameterGrid.addComponentColumn((ValueProvider<ScenarioAssetParameter, BigDecimalField> & Serializable) row ->
                        parameterField(row.getVolatility(), row::setVolatility))
                .setHeader(labelResolver.apply("scenario.parameter.volatility"))
                .setFlexGrow(0)
                .setWidth("10rem");
        parameterGrid.addComponentColumn((ValueProvider<ScenarioAssetParameter, BigDecimalField> & Serializable) row ->
                        parameterField(row.getDividendYield(), row::setDividendYield))
                .setHeader(labelResolver.apply("scenario.parameter.dividend"))
                .setFlexGrow(0)
                .setWidth("10rem");
        // The grid receives the caller's list itself, which is the same list submit later sends.
        parameterGrid.setItems(parameters);
        return parameterGrid;
    }

    /**
     * Stacks name, description, a category and currency row, the base-case checkbox, a row of the
     * four rate fields, the parameter heading and the grid, in that order.
     */
    public static VerticalLayout form(
            ScenarioFields fields, String parameterTitle, Component parameterGrid) {
        HorizontalLayout classificationRow = formRow(fields.category(), fields.currency());
        HorizontalLayout rateRow = formRow(
                fields.globalInflationRate(), fields.cashInterestRate(),
                fields.debitInterestRate(), fields.fxSpread());

        VerticalLayout form = new VerticalLayout(
                fields.name(), fields.description(), classificationRow,
                fields.baseCase(), rateRow, new H4(parameterTitle), parameterGrid);
        form.setPadding(false);
        form.setSpacing(true);
        form.setWidthFull();
        return form;
    }

    /**
     * Maps the focus keys callers may pass to their components; description and the base-case
     * checkbox have no key, and Map.of yields an immutable map.
     */
    public static Map<String, Component> focusFields(ScenarioFields fields) {
        return Map.of(
                "name", fields.name(),
                "category", fields.category(),
                "currency", fields.currency(),
                "globalInflationRate", fields.globalInflationRate(),
                "cashInterestRate", fields.cashInterestRate(),
                "debitInterestRate", fields.debitInterestRate(),
                "fxSpread", fields.fxSpread());
    }

    /**
     * Only the name is checked here, so empty category, currency or rate fields reach the updater
     * as null values.
     */
    public static boolean validate(ScenarioFields fields, Function<String, String> messageResolver) {
        return ConsultingDialogValidationSupport.requireValue(
                fields.name(), "scenario.validation.name-required", messageResolver);
    }

    /**
     * Builds the primary button whose click validates the fields and then saves. If validation
     * fails, the listener returns and nothing is saved or completed. The label resolver also
     * serves as the validation message resolver.
     */
    public static Button submit(
            ConsultingCockpitCase consultingCase, Scenario scenario, ScenarioFields fields,
            List<ScenarioAssetParameter> parameters, ScenarioUpdater updateAction,
            Function<String, String> labelResolver,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
        Button submit = ConsultingDialogChromeSupport.primaryButton(
                "scenario.edit.submit", VaadinIcon.CHECK, labelResolver);
        submit.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (!validate(fields, labelResolver)) {
                return;
            }
            // The projection id comes from the case captured when the button was built. The
            // parameter list is the one the grid edits, so the values the user typed into cells
            // are sent.
            ConsultingCockpitCase savedCase = updateAction.update(
                    consultingCase.activeProjectionId(), scenario.getId(),
                    fields.name().getValue(), fields.description().getValue(),
                    fields.category().getValue(), fields.currency().getValue(),
                    fields.baseCase().getValue(),
                    fields.globalInflationRate().getValue(),
                    fields.cashInterestRate().getValue(),
                    fields.debitInterestRate().getValue(),
                    fields.fxSpread().getValue(),
                    parameters);
            // The updater's returned case, not the original one, goes to the completion callback,
            // together with the notification key.
            saveCompletion.accept(savedCase, "scenario.notification.updated");
        });
        return submit;
    }

    /**
     * Builds the rows before the grid and the submit button so that both hold the same list. The
     * form is added to the dialog before the footer gets the button. Focus is requested only after
     * open, passing the name field together with the key map from focusFields.
     */
    public static void openScenarioDialog(
            ConsultingCockpitCase consultingCase, Scenario scenario, Dialog dialog,
            String focusField, List<ScenarioAssetParameter> existingParameters,
            String parameterTitle, Function<String, String> labelResolver,
            Function<ScenarioCategory, String> categoryLabelResolver,
            Function<Currency, String> currencyLabelResolver,
            Function<AssetClass, String> assetClassLabelResolver,
            ScenarioUpdater updateAction,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion,
            Consumer<Button> footerConfigurer) {
        ScenarioFields fields = createFields(scenario, labelResolver, categoryLabelResolver,
                currencyLabelResolver);
        List<ScenarioAssetParameter> parameters = parameterRows(scenario, existingParameters);
        Grid<ScenarioAssetParameter> parameterGrid = parameterGrid(
                parameters, assetClassLabelResolver, labelResolver);
        VerticalLayout form = form(fields, parameterTitle, parameterGrid);
        ConsultingDialogLifecycleSupport.showSharedDataScope(form, labelResolver);
        Button submit = submit(consultingCase, scenario, fields, parameters, updateAction,
                labelResolver, saveCompletion);
        dialog.add(form);
        footerConfigurer.accept(submit);
        dialog.open();
        ConsultingDialogLifecycleSupport.focusField(focusField, fields.name(), focusFields(fields));
    }

    /**
     * Routes a correction request. With no active projection id, or when the loader returns null,
     * it scrolls to the BASELINE step. When the projection has no scenario, it opens the baseline
     * dialog with focus key "scenario". Otherwise it opens the scenario dialog with the caller's
     * focusField.
     */
    public static void openCorrection(
            ConsultingCockpitCase item, String focusField,
            Function<Long, Projection> projectionLoader,
            Consumer<ConsultingWorkflowStep> stepScroller,
            TriConsumer<ConsultingCockpitCase, Projection, String> baselineDialogOpener,
            TriConsumer<ConsultingCockpitCase, Scenario, String> scenarioDialogOpener) {
        // The loader is not called at all when the case has no active projection id.
        Projection projection = item.activeProjectionId() != null
                ? projectionLoader.apply(item.activeProjectionId()) : null;
        if (projection == null) {
            stepScroller.accept(ConsultingWorkflowStep.BASELINE);
            return;
        }
        if (projection.getScenario() == null) {
            baselineDialogOpener.accept(item, projection, "scenario");
            return;
        }
        scenarioDialogOpener.accept(item, projection.getScenario(), focusField);
    }

    /**
     * Parses and formats with the Swiss locale. The "%" suffix is only a visual marker: a value of
     * 2.5 is shown and stored as 2.5, with no scaling by 100.
     */
    private static BigDecimalField percentField(String label, BigDecimal value) {
        BigDecimalField field = new BigDecimalField(label);
        field.setLocale(FormatUtil.getSwissLocale());
        field.setSuffixComponent(new Span("%"));
        field.setValue(value);
        field.setWidthFull();
        return field;
    }

    /**
     * Works like percentField but without a label, for grid cells. Every value change, including
     * null when the cell is cleared, is written straight into the row through the writer.
     */
    private static BigDecimalField parameterField(BigDecimal value, Consumer<BigDecimal> valueWriter) {
        BigDecimalField field = new BigDecimalField();
        field.setLocale(FormatUtil.getSwissLocale());
        field.setSuffixComponent(new Span("%"));
        field.setValue(value);
        field.setWidthFull();
        // The listener is made serializable the same way as the grid column lambdas.
        field.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<BigDecimalField, BigDecimal>> & Serializable) event ->
                valueWriter.accept(event.getValue()));
        return field;
    }

    /**
     * Creates an unsaved row linked to the scenario, with zero return, volatility and dividend
     * yield, so a class without stored values still shows a row.
     */
    private static ScenarioAssetParameter defaultParameter(Scenario scenario, AssetClass assetClass) {
        ScenarioAssetParameter parameter = new ScenarioAssetParameter();
        parameter.setScenario(scenario);
        parameter.setAssetClass(assetClass);
        parameter.setExpectedReturn(BigDecimal.ZERO);
        parameter.setVolatility(BigDecimal.ZERO);
        parameter.setDividendYield(BigDecimal.ZERO);
        return parameter;
    }

    /**
     * The CSS class lets the row's fields wrap onto new lines when the dialog is narrow.
     */
    private static HorizontalLayout formRow(Component... components) {
        HorizontalLayout row = new HorizontalLayout(components);
        row.setWidthFull();
        row.setPadding(false);
        row.addClassName("consulting-flex-wrap");
        return row;
    }

    /**
     * Holds the component instances, so form layout, validation, focus and submit all read the
     * same fields.
     */
    public record ScenarioFields(
            TextField name,
            TextArea description,
            ComboBox<ScenarioCategory> category,
            ComboBox<Currency> currency,
            Checkbox baseCase,
            BigDecimalField globalInflationRate,
            BigDecimalField cashInterestRate,
            BigDecimalField debitInterestRate,
            BigDecimalField fxSpread) {
    }

    /**
     * Receives the ids plus every raw field value and the edited rows; baseCase is the boxed
     * checkbox value, and any rate may be null.
     */
    @FunctionalInterface
    public interface ScenarioUpdater {
        ConsultingCockpitCase update(
                Long projectionId, Long scenarioId, String name, String description,
                ScenarioCategory category, Currency currency, Boolean baseCase,
                BigDecimal globalInflationRate, BigDecimal cashInterestRate,
                BigDecimal debitInterestRate, BigDecimal fxSpread,
                List<ScenarioAssetParameter> parameters);
    }

    /**
     * Keeps the collaborators in final fields, so each dialog it opens uses the same loaders,
     * resolvers and callbacks.
     */
    public static final class Handler {
        private final ConsultingCaseDialogSupport.DialogFactory dialogFactory;
        private final ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer;
        private final Function<Long, Projection> projectionLoader;
        private final Function<Long, List<ScenarioAssetParameter>> parametersLoader;
        private final Function<String, String> labelResolver;
        private final Function<ScenarioCategory, String> categoryLabelResolver;
        private final Function<Currency, String> currencyLabelResolver;
        private final Function<AssetClass, String> assetClassLabelResolver;
        private final ScenarioUpdater updateAction;
        private final ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion;
        private final Consumer<ConsultingWorkflowStep> stepScroller;
        private final TriConsumer<ConsultingCockpitCase, Projection, String> baselineDialogOpener;

        private Handler(
                ConsultingCaseDialogSupport.DialogFactory dialogFactory,
                ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
                Function<Long, Projection> projectionLoader,
                Function<Long, List<ScenarioAssetParameter>> parametersLoader,
                Function<String, String> labelResolver,
                Function<ScenarioCategory, String> categoryLabelResolver,
                Function<Currency, String> currencyLabelResolver,
                Function<AssetClass, String> assetClassLabelResolver,
                ScenarioUpdater updateAction,
                ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                Consumer<ConsultingWorkflowStep> stepScroller,
                TriConsumer<ConsultingCockpitCase, Projection, String> baselineDialogOpener) {
            this.dialogFactory = dialogFactory;
            this.footerConfigurer = footerConfigurer;
            this.projectionLoader = projectionLoader;
            this.parametersLoader = parametersLoader;
            this.labelResolver = labelResolver;
            this.categoryLabelResolver = categoryLabelResolver;
            this.currencyLabelResolver = currencyLabelResolver;
            this.assetClassLabelResolver = assetClassLabelResolver;
            this.updateAction = updateAction;
            this.saveCompletion = saveCompletion;
            this.stepScroller = stepScroller;
            this.baselineDialogOpener = baselineDialogOpener;
        }

        /**
         * Opens without a focus key, passing null as focusField.
         */
        public void openScenarioDialog(ConsultingCockpitCase consultingCase, Scenario scenario) {
            openScenarioDialog(consultingCase, scenario, null);
        }

        /**
         * Parameters are loaded again by scenario id on every open, so scenario must not be null.
         * The completion and footer lambdas capture this dialog, so the shared callbacks act on
         * the right instance.
         */
        public void openScenarioDialog(
                ConsultingCockpitCase consultingCase, Scenario scenario, String focusField) {
            Dialog dialog = dialogFactory.create(
                    "scenario.edit.dialog.title", ConsultingDialogChromeSupport.Width.XL);
            ConsultingScenarioDialogSupport.openScenarioDialog(
                    consultingCase, scenario, dialog, focusField,
                    parametersLoader.apply(scenario.getId()),
                    labelResolver.apply("scenario.parameter.title"),
                    labelResolver, categoryLabelResolver, currencyLabelResolver,
                    assetClassLabelResolver, updateAction,
                    (savedCase, notificationKey) -> saveCompletion.complete(
                            dialog, savedCase, notificationKey),
                    submit -> footerConfigurer.configure(dialog, submit));
        }

        /**
         * Passes this::openScenarioDialog as the scenario opener, so the correction flow reuses
         * this Handler's loaders and callbacks.
         */
        public void openCorrection(ConsultingCockpitCase item, String focusField) {
            ConsultingScenarioDialogSupport.openCorrection(
                    item, focusField, projectionLoader, stepScroller,
                    baselineDialogOpener, this::openScenarioDialog);
        }
    }

    /**
     * A three-argument consumer, used here for the baseline and scenario dialog openers.
     */
    @FunctionalInterface
    public interface TriConsumer<A, B, C> {
        void accept(A first, B second, C third);
    }
}
