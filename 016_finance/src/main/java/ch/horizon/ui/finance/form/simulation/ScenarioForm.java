/*
 * Builds and localizes a Vaadin edit form for a Scenario, switching between a plain layout and a
 * reference-editor layout through one constructor flag. configureForm creates the fields, groups
 * them under two section leads and passes them to the workbench base class. configureBinder adds
 * required, length, range and precision rules only in reference mode. translateForm sets labels
 * and helper texts and re-sorts both combo boxes by their translated labels. The same flag answers
 * the base-class hooks for entity context, submit validation and the required-fields note, and
 * afterSetEntity collapses the market guidance panel whenever another scenario is shown.
 */
package ch.horizon.ui.finance.form.simulation;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioCategory;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;
import ch.horizon.ui.base.workbench.WorkbenchDecimalField;
import ch.horizon.ui.base.workbench.WorkbenchFieldHelp;
import ch.horizon.ui.finance.form.support.PercentageRatioConverter;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ErrorMessageProvider;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

/**
 * Finance-scoped scenario form.
 *
 */
public class ScenarioForm extends FlowWorkbenchEntityForm<Scenario> {

    TextField name;

    TextArea description;

    ComboBox<ScenarioCategory> category;
    ComboBox<Currency> currency;

    Checkbox baseCase;

    BigDecimalField globalInflationRate;

    BigDecimalField cashInterestRate;

    BigDecimalField debitInterestRate;

    BigDecimalField fxSpread;

    /**
     * Fixed for the form's lifetime; it decides field types, layout, validation and label keys.
     */
    private final boolean referenceEditor;
    private Div sectionBasics;
    private Div sectionRates;
    /**
     * marketHelp and baseCaseHelp are created only in reference mode and stay null otherwise,
     * which is why later code null-checks them instead of reading the flag.
     */
    private WorkbenchFieldHelp marketHelp;
    private Paragraph baseCaseHelp;

    public ScenarioForm() {
        this(false);
    }

    /**
     * The flag is assigned before initialize() so that every overridden hook reading
     * referenceEditor already sees the chosen mode.
     */
    public ScenarioForm(boolean referenceEditor) {
        super(Scenario.class, "scenario");
        this.referenceEditor = referenceEditor;
        initialize();
    }

    @Override
    protected void configureForm() {
        name = new TextField();
        description = new TextArea();

        category = new ComboBox<>();
        category.setItems(ScenarioCategory.values());
        // The label key is the enum constant name lowercased under the "scenariocategory." prefix;
        // the intersection cast with Serializable makes the lambda serializable along with the
        // component.
        category.setItemLabelGenerator((ItemLabelGenerator<ScenarioCategory> & Serializable) item ->
                i18n(item.name().toLowerCase()).prefix("scenariocategory.").get());

        currency = new ComboBox<>();
        currency.setItems(Currency.values());
        currency.setItemLabelGenerator((ItemLabelGenerator<Currency> & Serializable) item ->
                i18n(item.name().toLowerCase()).prefix("global.currency.").get());

        baseCase = new Checkbox();

        // Reference mode uses the workbench decimal field, which can still be held and bound as a
        // BigDecimalField.
        globalInflationRate = referenceEditor ? new WorkbenchDecimalField() : new BigDecimalField();
        globalInflationRate.setSuffixComponent(new Span("%"));

        cashInterestRate = referenceEditor ? new WorkbenchDecimalField() : new BigDecimalField();
        cashInterestRate.setSuffixComponent(new Span("%"));

        debitInterestRate = referenceEditor ? new WorkbenchDecimalField() : new BigDecimalField();
        debitInterestRate.setSuffixComponent(new Span("%"));

        fxSpread = referenceEditor ? new WorkbenchDecimalField() : new BigDecimalField();
        fxSpread.setSuffixComponent(new Span("%"));

        // The percent suffixes above are set for both modes and removed here, so only the plain
        // form keeps them.
        if (referenceEditor) {
            // The reference editor shows no unit suffixes.
            for (BigDecimalField field : new BigDecimalField[] {
                    globalInflationRate, cashInterestRate, debitInterestRate, fxSpread }) {
                field.setSuffixComponent(null);
            }
        }

        // Layout
        configureWorkbenchLayout();

        sectionBasics = createSectionLead("section.basics");
        sectionRates = createSectionLead("section.rates");

        if (referenceEditor) {
            baseCaseHelp = new Paragraph();
            baseCaseHelp.addClassName("flow-entity-workbench-form-section-copy");
            // A random suffix keeps the id unique per form instance, so aria-describedby points at
            // this checkbox's own help text even if several forms are on one page.
            String helpId = "scenario-base-case-help-" + UUID.randomUUID();
            baseCaseHelp.setId(helpId);
            baseCase.getElement().setAttribute("aria-describedby", helpId);
            // Wrapping the checkbox and its help paragraph in one Div places them together as a
            // single form item.
            Div baseCaseGroup = new Div(baseCase, baseCaseHelp);
            marketHelp = new WorkbenchFieldHelp();
            initializeForm(sectionBasics, name, category, currency,
                    baseCaseGroup, description, sectionRates, globalInflationRate,
                    cashInterestRate, debitInterestRate, fxSpread, marketHelp);
            // Lets the guidance panel span two columns below the rate fields.
            setColspan(marketHelp, 2);
        } else {
            initializeForm(
                    sectionBasics, name, category, currency,
                    baseCase, description, sectionRates,
                    globalInflationRate, cashInterestRate, debitInterestRate,
                    fxSpread);
        }

        configureVisualStructure();
    }

    @Override
    protected boolean showWorkbenchEntityContext() {
        return referenceEditor;
    }

    @Override
    protected void afterSetEntity(Scenario scenario) {
        // The base class handles the entity first; only then is the guidance panel reset.
        super.afterSetEntity(scenario);
        // Collapse the market guidance panel whenever a new entity is shown.
        if (marketHelp != null) {
            marketHelp.setOpened(false);
        }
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
    protected String getRequiredFieldsNote() {
        // Reference mode supplies its own note; the plain form keeps the base class text.
        return referenceEditor ? i18n("required-note").get() : super.getRequiredFieldsNote();
    }

    @Override
    protected String getBackToListLabel() {
        return i18n("back-to-list").get();
    }

    @Override
    protected void configureBinder(Binder<Scenario> binder) {
        super.configureBinder(binder);
        // In plain mode only the bindings made by super.configureBinder apply.
        if (referenceEditor) {
            // asRequired rejects an empty name, and the first validator also rejects
            // whitespace-only input such as "   " with the same message; names longer than 255
            // characters get the shared too-long message.
            binder.forField(name)
                    .asRequired((ErrorMessageProvider & Serializable) context ->
                            i18n("name.required").get())
                    .withValidator((SerializablePredicate<String> & Serializable) value ->
                                    value != null && !value.isBlank(),
                            (ErrorMessageProvider & Serializable) context ->
                                    i18n("name.required").get())
                    .withValidator((SerializablePredicate<String> & Serializable) value ->
                                    value.length() <= 255,
                            (ErrorMessageProvider & Serializable) context ->
                                    i18n("form.text.too-long").prefix("global.").params(255).get())
                    .bind("name");
            // Description is optional: null passes, and only lengths above 255 characters fail.
            binder.forField(description)
                    .withValidator((SerializablePredicate<String> & Serializable) value ->
                                    value == null || value.length() <= 255,
                            (ErrorMessageProvider & Serializable) context ->
                                    i18n("form.text.too-long").prefix("global.").params(255).get())
                    .bind("description");
            // Both validators check the value as entered, before PercentageRatioConverter is
            // applied: the absolute value must stay below 1000 and at most two decimals may remain
            // after trailing zeros are stripped, e.g. 12.340 becomes 12.34 with scale 2 and
            // passes, 12.345 fails, and -999.99 passes while 1000 fails.
            binder.forField(fxSpread)
                    .withValidator((SerializablePredicate<BigDecimal> & Serializable) value ->
                                    value == null || value.abs().compareTo(new BigDecimal("1000")) < 0,
                            (ErrorMessageProvider & Serializable) context ->
                                    i18n("fxSpread.range").get())
                    .withValidator((SerializablePredicate<BigDecimal> & Serializable) value ->
                                    value == null || value.stripTrailingZeros().scale() <= 2,
                            (ErrorMessageProvider & Serializable) context ->
                                    i18n("fxSpread.precision").get())
                    .withConverter(new PercentageRatioConverter())
                    .bind("fxSpread");
        }
    }

    @Override
    protected void translateForm(Binder<Scenario> binder) {
        // Base-class translation runs first so the labels set here are the ones that remain.
        super.translateForm(binder);
        name.setLabel(i18n("name").get());
        description.setLabel(i18n("description").get());
        category.setLabel(i18n("category").get());
        // Several labels use "reference." keys in reference mode; category, name and fxSpread
        // share one key across both modes.
        currency.setLabel(i18n(referenceEditor ? "reference.currency" : "currency").get());
        baseCase.setLabel(i18n("isBaseCase").get());
        globalInflationRate
                .setLabel(i18n(referenceEditor ? "reference.globalInflationRate" : "globalInflationRate").get());
        cashInterestRate.setLabel(i18n(referenceEditor ? "reference.cashInterestRate" : "cashInterestRate").get());
        debitInterestRate
                .setLabel(i18n(referenceEditor ? "reference.debitInterestRate" : "debitInterestRate").get());
        fxSpread.setLabel(i18n("fxSpread").get());
        globalInflationRate.setHelperText(i18n("globalInflationRate.help").get());
        cashInterestRate.setHelperText(i18n("cashInterestRate.help").get());
        debitInterestRate.setHelperText(i18n("debitInterestRate.help").get());
        fxSpread.setHelperText(i18n(referenceEditor ? "fxSpread.help" : "fxSpread.legacy-help").get());
        if (referenceEditor) {
            // Only reference mode replaces the bad-input message, for all four decimal fields,
            // with the shared global one.
            String numberMessage = i18n("form.number.invalid").prefix("global.").get();
            for (BigDecimalField field : new BigDecimalField[] {
                    globalInflationRate, cashInterestRate, debitInterestRate, fxSpread }) {
                field.setI18n(new BigDecimalField.BigDecimalFieldI18n()
                        .setBadInputErrorMessage(numberMessage));
            }
        }

        // The current selection is read before the items are replaced and set again afterwards, so
        // the user's choice survives re-sorting.
        ScenarioCategory selectedCategory = (ScenarioCategory) category.getValue();
        // Items are ordered by their translated labels, so the order follows the active language.
        category.setItems(Arrays.stream(ScenarioCategory.values())
                .sorted(Comparator.comparing(category.getItemLabelGenerator()::apply)).toList());
        category.setValue(selectedCategory);
        Currency selectedCurrency = (Currency) currency.getValue();
        currency.setItems(Arrays.stream(Currency.values())
                .sorted(Comparator.comparing(currency.getItemLabelGenerator()::apply)).toList());
        currency.setValue(selectedCurrency);

        // Help text exists only in reference mode.
        if (baseCaseHelp != null) {
            baseCaseHelp.setText(i18n("reference.base-case-help.copy").get());
        }
        translateSectionLead(sectionBasics, referenceEditor ? "reference.section.basics" : "section.basics");
        translateSectionLead(sectionRates, referenceEditor ? "reference.section.rates" : "section.rates");
        // This has to run after the helper texts are set above: in reference mode the three rate
        // helpers are cleared and their texts move into the guidance panel, while fxSpread keeps
        // its inline helper.
        if (marketHelp != null) {
            // The guidance panel shows the help texts instead of the inline helpers.
            globalInflationRate.setHelperText(null);
            cashInterestRate.setHelperText(null);
            debitInterestRate.setHelperText(null);
            marketHelp.setGuidance(
                    i18n("reference.market-help.title").get(),
                    i18n("globalInflationRate.help").get(),
                    i18n("cashInterestRate.help").get(),
                    i18n("debitInterestRate.help").get(),
                    i18n("fxSpread.help").get());
        }
    }

    /**
     * Runs at the end of configureForm, after initializeForm, and applies the section and field
     * style classes.
     */
    private void configureVisualStructure() {
        configureSection(sectionBasics);
        configureSection(sectionRates);

        addPrimaryFieldClass(name);
        addFieldClass(category);
        addFieldClass(currency);
        addCheckboxClass(baseCase);
        if (!referenceEditor) {
            // In reference mode the checkbox sits inside its group Div, so only the plain form
            // lets it span two columns.
            addSpan2Class(baseCase);
        }
        addPrimaryFieldClass(description);
        addSpan2Class(description);
        addFieldClass(globalInflationRate);
        addFieldClass(cashInterestRate);
        addFieldClass(debitInterestRate);
        addFieldClass(fxSpread);

        configureWorkbenchActionBar();
    }

}
