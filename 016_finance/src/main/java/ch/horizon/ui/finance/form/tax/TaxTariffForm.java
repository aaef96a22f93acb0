/*
 * Edits a TaxTariff: the regulatory parameter set it belongs to, a type from the TaxTariffType
 * enum, a jurisdiction code and a name. Parameter sets come from a String-filtered DataProvider
 * supplied by the caller. Tariff types are the fixed enum constants, shown with translated labels.
 * configureBinder requires all four values, and translateForm labels the components and the two
 * section leads.
 */
package ch.horizon.ui.finance.form.tax;

import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.TaxTariff;
import ch.horizon.finance.model.tax.TaxTariffType;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;

public class TaxTariffForm extends FlowWorkbenchEntityForm<TaxTariff> {
    private ComboBox<RegulatoryParameterSet> parameterSet;
    private ComboBox<TaxTariffType> tariffType;
    private TextField jurisdictionCode;
    private TextField name;
    private Div sectionParameterSet;
    private Div sectionTariff;

    /**
     * Read only in configureForm, where it becomes the item source of the parameter-set combo box.
     */
    private final DataProvider<RegulatoryParameterSet, String> parameterSetDataProvider;

    public TaxTariffForm(DataProvider<RegulatoryParameterSet, String> parameterSetDataProvider) {
        super(TaxTariff.class, "taxtariff");
        // Set before initialize(), so it is available if initialization runs configureForm.
        this.parameterSetDataProvider = parameterSetDataProvider;
        initialize();
    }

    protected void configureForm() {
        parameterSet = new ComboBox<>();
        // Typed text is handed to this provider as the filter, and the matching sets are labelled
        // by the null-safe label method.
        parameterSet.setItems(parameterSetDataProvider);
        parameterSet.setItemLabelGenerator((ItemLabelGenerator<RegulatoryParameterSet> & Serializable)
                TaxTariffForm::label);
        parameterSet.setWidthFull();

        tariffType = new ComboBox<>();
        // Offers every TaxTariffType constant; unlike the parameter sets, this list is fixed and
        // not filtered through a provider.
        tariffType.setItems(TaxTariffType.values());
        // Labels use the lower-cased constant name under the taxtariff.type. prefix, so a constant
        // FOO_BAR looks up taxtariff.type.foo_bar.
        tariffType.setItemLabelGenerator((ItemLabelGenerator<TaxTariffType> & Serializable) itemType ->
                i18n(itemType.name().toLowerCase()).prefix("taxtariff.type.").get());
        jurisdictionCode = new TextField();
        // Same 16-character cap as the jurisdiction code in RegulatoryParameterSetForm; nothing in
        // this form ties the two values together.
        jurisdictionCode.setMaxLength(16);
        name = new TextField();
        configureWorkbenchLayout();
        sectionParameterSet = createSectionLead("section.parameterSet");
        sectionTariff = createSectionLead("section.tariff");

        // Each section lead is listed directly before its components: the set picker under the
        // first, and type, code and name under the second.
        initializeForm(sectionParameterSet, parameterSet, sectionTariff, tariffType, jurisdictionCode, name);
        configureVisualStructure();
    }

    public String getI18nPrefix() {
        return "taxtariff.form.";
    }

    @Override
    protected void translateForm(Binder<TaxTariff> binder) {
        super.translateForm(binder);
        parameterSet.setLabel(i18n("parameterSet").get());
        tariffType.setLabel(i18n("tariffType").get());
        jurisdictionCode.setLabel(i18n("jurisdictionCode").get());
        name.setLabel(i18n("name").get());
        translateSectionLead(sectionParameterSet, "section.parameterSet");
        translateSectionLead(sectionTariff, "section.tariff");
    }

    @Override
    protected void configureBinder(Binder<TaxTariff> binder) {
        // All four bindings use asRequired(), so the binder flags any empty component as a
        // validation error.
        binder.forField(parameterSet).asRequired().bind(
                (ValueProvider<TaxTariff, RegulatoryParameterSet> & Serializable) TaxTariff::getParameterSet,
                (Setter<TaxTariff, RegulatoryParameterSet> & Serializable) TaxTariff::setParameterSet);
        binder.forField(tariffType).asRequired().bind(
                (ValueProvider<TaxTariff, TaxTariffType> & Serializable) TaxTariff::getTariffType,
                (Setter<TaxTariff, TaxTariffType> & Serializable) TaxTariff::setTariffType);
        binder.forField(jurisdictionCode).asRequired().bind(
                (ValueProvider<TaxTariff, String> & Serializable) TaxTariff::getJurisdictionCode,
                (Setter<TaxTariff, String> & Serializable) TaxTariff::setJurisdictionCode);
        binder.forField(name).asRequired().bind(
                (ValueProvider<TaxTariff, String> & Serializable) TaxTariff::getName,
                (Setter<TaxTariff, String> & Serializable) TaxTariff::setName);
    }

    /**
     * Returns an empty string for a null set instead of calling getLabel().
     */
    private static String label(RegulatoryParameterSet item) {
        return item == null ? "" : item.getLabel();
    }

    /**
     * parameterSet and name are the primary, span-2 components, tariffType and jurisdictionCode
     * share the plain field class, and the action bar is configured after all classes.
     */
    private void configureVisualStructure() {
        configureSection(sectionParameterSet);
        configureSection(sectionTariff);
        addPrimaryFieldClass(parameterSet);
        addSpan2Class(parameterSet);
        addFieldClass(tariffType);
        addFieldClass(jurisdictionCode);
        addPrimaryFieldClass(name);
        addSpan2Class(name);
        configureWorkbenchActionBar();
    }
}
