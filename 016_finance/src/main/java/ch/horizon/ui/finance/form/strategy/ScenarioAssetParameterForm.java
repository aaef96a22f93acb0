/*
 * Builds a Vaadin form for one ScenarioAssetParameter tied to a parent Scenario, with a plain
 * layout and a reference-editor layout chosen by a constructor flag. configureForm creates an
 * asset class combo box and three decimal fields using the Swiss locale; in reference mode the
 * numbers are laid out in one row. configureBinder adds a required asset class and a shared
 * percentage check only in reference mode, and translateForm localizes labels and re-sorts asset
 * classes by their translated names. afterSetEntityRelation links the edited parameter to its
 * scenario.
 */
package ch.horizon.ui.finance.form.strategy;

import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.simulation.ScenarioAssetParameterValidation;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ErrorMessageProvider;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Finance-scoped scenario asset parameter form.
 *
 */
public class ScenarioAssetParameterForm extends FlowWorkbenchEntityRelationForm<ScenarioAssetParameter, Scenario> {

    ComboBox<AssetClass> assetClass;

    BigDecimalField expectedReturn;

    BigDecimalField volatility;

    BigDecimalField dividendYield;

    /**
     * Fixed per instance; it selects layout, validation, suffixes and label keys.
     */
    private final boolean referenceEditor;
    private Div sectionAssetClass;
    private Div sectionAssumptions;

    public ScenarioAssetParameterForm() {
        this(false);
    }

    /**
     * The flag is set before initialize() so overridden hooks already see the chosen mode.
     */
    public ScenarioAssetParameterForm(boolean referenceEditor) {
        super(ScenarioAssetParameter.class, "scenarioassetparameter");
        this.referenceEditor = referenceEditor;
        initialize();
    }

    @Override
    protected void configureForm() {
        assetClass = new ComboBox<>();
        assetClass.setItems(Arrays.asList(AssetClass.values()));
        // The label key is the constant name lowercased under "assetclass.", and the Serializable
        // cast lets the lambda be serialized with the component.
        assetClass.setItemLabelGenerator((ItemLabelGenerator<AssetClass> & Serializable) item ->
                i18n(item.name().toLowerCase()).prefix("assetclass.").get());

        expectedReturn = new BigDecimalField();
        // The Swiss locale is set on every decimal field, so they parse and format numbers with
        // Swiss separators.
        expectedReturn.setLocale(FormatUtil.getSwissLocale());
        expectedReturn.setSuffixComponent(new Span("%"));

        // Volatility never gets a percent suffix, even in plain mode.
        volatility = new BigDecimalField();
        volatility.setLocale(FormatUtil.getSwissLocale());

        dividendYield = new BigDecimalField();
        dividendYield.setLocale(FormatUtil.getSwissLocale());
        dividendYield.setSuffixComponent(new Span("%"));
        // Suffixes are added for both modes and removed here, so only the plain form shows them.
        if (referenceEditor) {
            // The reference editor shows no unit suffixes.
            expectedReturn.setSuffixComponent(null);
            volatility.setSuffixComponent(null);
            dividendYield.setSuffixComponent(null);
        }

        // Layout
        configureWorkbenchLayout();

        sectionAssetClass = createSectionLead("section.asset-class");
        sectionAssumptions = createSectionLead("section.assumptions");
        if (referenceEditor) {
            // createNumericRow places the three decimal fields side by side in one row.
            initializeForm(sectionAssetClass, assetClass,
                    sectionAssumptions,
                    createNumericRow(expectedReturn, volatility, dividendYield));
        } else {
            initializeForm(sectionAssetClass, assetClass,
                    sectionAssumptions, expectedReturn, volatility, dividendYield);
        }

        configureVisualStructure();
    }

    @Override
    protected boolean useReferenceEditor() {
        return referenceEditor;
    }

    @Override
    protected boolean useSubmitValidation() {
        return referenceEditor;
    }

    @Override
    protected String getBackToListLabel() {
        return i18n("back-to-list").get();
    }

    @Override
    protected void configureBinder(Binder<ScenarioAssetParameter> binder) {
        super.configureBinder(binder);
        if (referenceEditor) {
            // In plain mode only the base-class bindings apply; reference mode requires an asset
            // class.
            binder.forField(assetClass)
                    .asRequired((ErrorMessageProvider & Serializable) context ->
                            i18n("assetClass.required").get())
                    .bind("assetClass");
            bindNumeric(binder, expectedReturn, "expectedReturn");
            bindNumeric(binder, volatility, "volatility");
            bindNumeric(binder, dividendYield, "dividendYield");
        }
    }

    /**
     * Binds by property name with no converter, so the entered BigDecimal is written to the model
     * as is once ScenarioAssetParameterValidation.fitsPercentage accepts it; a failure shows the
     * precision message.
     */
    private void bindNumeric(Binder<ScenarioAssetParameter> binder,
                             BigDecimalField field, String property) {
        binder.forField(field)
                .withValidator((SerializablePredicate<BigDecimal> & Serializable) value ->
                                ScenarioAssetParameterValidation.fitsPercentage(value),
                        (ErrorMessageProvider & Serializable) context ->
                                i18n("percentage.precision").get())
                .bind(property);
    }

    @Override
    protected void afterSetEntityRelation(Scenario relation) {
        // Needs both an edited entity and a parent; if either is null, nothing is linked.
        if (entity != null && relation != null) {
            entity.setScenario(relation);
        }
    }

    @Override
    protected void translateForm(Binder<ScenarioAssetParameter> binder) {
        super.translateForm(binder);
        // Shared labels come from the "scenarioassetparameter.view." keys; the reference block
        // below overrides three of them, so it has to run afterwards.
        assetClass.setLabel(i18n("assetClass").prefix("scenarioassetparameter.view.").get());
        expectedReturn.setLabel(i18n("expectedReturn").prefix("scenarioassetparameter.view.").get());
        volatility.setLabel(i18n("volatility").prefix("scenarioassetparameter.view.").get());
        volatility.setHelperText(i18n("duration.help").get());
        dividendYield.setLabel(i18n("dividendYield").prefix("scenarioassetparameter.view.").get());

        // The selection is kept across setItems and restored, while the items are sorted by
        // translated label.
        AssetClass selected = (AssetClass) assetClass.getValue();
        assetClass.setItems(Arrays.stream(AssetClass.values())
                .sorted(Comparator.comparing(assetClass.getItemLabelGenerator()::apply)).toList());
        assetClass.setValue(selected);
        if (referenceEditor) {
            expectedReturn.setLabel(i18n("reference.expectedReturn").get());
            expectedReturn.setHelperText(i18n("reference.annual-help").get());
            volatility.setLabel(i18n("reference.volatility").get());
            dividendYield.setLabel(i18n("reference.dividendYield").get());
            // Only reference mode swaps in the shared global bad-input message.
            String numberMessage = i18n("form.number.invalid").prefix("global.").get();
            for (BigDecimalField field : new BigDecimalField[] {
                    expectedReturn, volatility, dividendYield }) {
                field.setI18n(new BigDecimalField.BigDecimalFieldI18n()
                        .setBadInputErrorMessage(numberMessage));
            }
        }
        // The section lead keys are the same in both modes.
        translateSectionLead(sectionAssetClass, "section.asset-class");
        translateSectionLead(sectionAssumptions, "section.assumptions");
    }

    /**
     * Called at the end of configureForm to style the sections and fields, with the asset class
     * spanning two columns.
     */
    private void configureVisualStructure() {
        configureSection(sectionAssetClass);
        configureSection(sectionAssumptions);

        addPrimaryFieldClass(assetClass);
        addSpan2Class(assetClass);
        addFieldClass(expectedReturn);
        addFieldClass(volatility);
        addFieldClass(dividendYield);

        configureWorkbenchActionBar();
    }

}
