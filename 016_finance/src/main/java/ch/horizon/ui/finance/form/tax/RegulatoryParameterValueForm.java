/*
 * Edits a RegulatoryParameterValue: the parameter set it belongs to, a key, a decimal value and an
 * optional description. The parameter-set choices come from a String-filtered DataProvider handed
 * to the constructor. configureForm attaches that provider to a combo box and labels its items
 * through the null-safe label helper. configureBinder binds all four components and requires every
 * one except description. translateForm sets their labels and the text of the two section leads.
 */
package ch.horizon.ui.finance.form.tax;

import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.RegulatoryParameterValue;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;

public class RegulatoryParameterValueForm extends FlowWorkbenchEntityForm<RegulatoryParameterValue> {
    private ComboBox<RegulatoryParameterSet> parameterSet;
    private TextField parameterKey;
    private BigDecimalField parameterValue;
    private TextArea description;
    private Div sectionParameterSet;
    private Div sectionValue;

    /**
     * Supplied by the caller and only read here; the form neither builds nor changes the list of
     * available parameter sets.
     */
    private final DataProvider<RegulatoryParameterSet, String> parameterSetDataProvider;

    public RegulatoryParameterValueForm(DataProvider<RegulatoryParameterSet, String> parameterSetDataProvider) {
        super(RegulatoryParameterValue.class, "regulatoryparametervalue");
        // Assigned before initialize(), so the provider is already set if initialization reaches
        // configureForm, which reads it.
        this.parameterSetDataProvider = parameterSetDataProvider;
        initialize();
    }

    protected void configureForm() {
        parameterSet = new ComboBox<>();
        // With a String-filtered DataProvider, the combo box passes the text the user types as the
        // filter, so which sets match depends on the provider's own query.
        parameterSet.setItems(parameterSetDataProvider);
        // Items are shown by their getLabel() text through the static label method.
        parameterSet.setItemLabelGenerator((ItemLabelGenerator<RegulatoryParameterSet> & Serializable)
                RegulatoryParameterValueForm::label);
        parameterSet.setWidthFull();

        parameterKey = new TextField();
        // Caps keys at 128 characters in the browser.
        parameterKey.setMaxLength(128);

        parameterValue = new BigDecimalField();
        // Decimal input is parsed and formatted with the locale FormatUtil returns, so separators
        // follow that locale rather than the browser's.
        parameterValue.setLocale(FormatUtil.getSwissLocale());

        description = new TextArea();
        description.setMaxLength(500);
        configureWorkbenchLayout();
        sectionParameterSet = createSectionLead("section.parameterSet");
        sectionValue = createSectionLead("section.value");

        // Only two section leads here: the set picker sits alone under the first, and key, value
        // and description come under the second.
        initializeForm(sectionParameterSet, parameterSet, sectionValue, parameterKey, parameterValue, description);
        configureVisualStructure();
    }

    public String getI18nPrefix() {
        return "regulatoryparametervalue.form.";
    }

    @Override
    protected void translateForm(Binder<RegulatoryParameterValue> binder) {
        super.translateForm(binder);
        parameterSet.setLabel(i18n("parameterSet").get());
        parameterKey.setLabel(i18n("parameterKey").get());
        parameterValue.setLabel(i18n("parameterValue").get());
        description.setLabel(i18n("description").get());
        translateSectionLead(sectionParameterSet, "section.parameterSet");
        translateSectionLead(sectionValue, "section.value");
    }

    @Override
    protected void configureBinder(Binder<RegulatoryParameterValue> binder) {
        // The parameter set, key and value are required; description stays optional, so an empty
        // text area passes validation.
        binder.forField(parameterSet).asRequired().bind(
                (ValueProvider<RegulatoryParameterValue, RegulatoryParameterSet> & Serializable)
                        RegulatoryParameterValue::getParameterSet,
                (Setter<RegulatoryParameterValue, RegulatoryParameterSet> & Serializable)
                        RegulatoryParameterValue::setParameterSet);
        binder.forField(parameterKey).asRequired().bind(
                (ValueProvider<RegulatoryParameterValue, String> & Serializable) RegulatoryParameterValue::getParameterKey,
                (Setter<RegulatoryParameterValue, String> & Serializable) RegulatoryParameterValue::setParameterKey);
        binder.forField(parameterValue).asRequired().bind(
                (ValueProvider<RegulatoryParameterValue, BigDecimal> & Serializable) RegulatoryParameterValue::getParameterValue,
                (Setter<RegulatoryParameterValue, BigDecimal> & Serializable) RegulatoryParameterValue::setParameterValue);
        binder.forField(description).bind(
                (ValueProvider<RegulatoryParameterValue, String> & Serializable) RegulatoryParameterValue::getDescription,
                (Setter<RegulatoryParameterValue, String> & Serializable) RegulatoryParameterValue::setDescription);
    }

    /**
     * Returns an empty string for a null item, so getLabel() is never called on null.
     */
    private static String label(RegulatoryParameterSet item) {
        return item == null ? "" : item.getLabel();
    }

    /**
     * parameterSet and description are the primary, span-2 components, while key and value take
     * the plain field class.
     */
    private void configureVisualStructure() {
        configureSection(sectionParameterSet);
        configureSection(sectionValue);
        addPrimaryFieldClass(parameterSet);
        addSpan2Class(parameterSet);
        addFieldClass(parameterKey);
        addFieldClass(parameterValue);
        addPrimaryFieldClass(description);
        addSpan2Class(description);
        configureWorkbenchActionBar();
    }
}
