/*
 * Builds and binds an editing form for a RegulatoryParameterSet: a jurisdiction code, year, name,
 * status, validity dates and a free-text source. configureForm creates the components, groups them
 * under three section leads and adds layout classes. configureBinder connects each component to a
 * getter and setter pair on the entity, requiring all but source and validTo. translateForm sets
 * labels and section-lead text from i18n keys. Both of those methods dereference fields that only
 * configureForm assigns, so they depend on it having run first.
 */
package ch.horizon.ui.finance.form.tax;

import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.RegulatoryParameterSetStatus;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;

public class RegulatoryParameterSetForm extends FlowWorkbenchEntityForm<RegulatoryParameterSet> {
    private TextField jurisdictionCode;
    private IntegerField year;
    private TextField name;
    private TextArea source;
    private ComboBox<RegulatoryParameterSetStatus> status;
    private DatePicker validFrom;
    private DatePicker validTo;
    /**
     * Section leads are Div headers made from i18n keys; they are kept as fields so translateForm
     * can set their text again under the same keys.
     */
    private Div sectionIdentity;
    private Div sectionValidity;
    private Div sectionSource;

    /**
     * Nothing is assigned here before initialize(), because every component is created inside
     * configureForm.
     */
    public RegulatoryParameterSetForm() {
        super(RegulatoryParameterSet.class, "regulatoryparameterset");
        initialize();
    }

    protected void configureForm() {
        jurisdictionCode = new TextField();
        // Input is capped at 16 characters in the browser; the binder adds no length check of its
        // own.
        jurisdictionCode.setMaxLength(16);

        year = new IntegerField();
        // Shows the increment and decrement buttons, so the year can be stepped by one without
        // typing.
        year.setStepButtonsVisible(true);

        name = new TextField();

        source = new TextArea();
        // Caps the text at 500 characters; source is one of the two fields that configureBinder
        // leaves optional.
        source.setMaxLength(500);

        status = new ComboBox<>();
        // The choices are every RegulatoryParameterSetStatus constant, in the enum's declaration
        // order.
        status.setItems(RegulatoryParameterSetStatus.values());
        // Each constant's name is lower-cased and looked up under its own prefix, so a constant
        // named FOO_BAR reads the key regulatoryparameterset.status.foo_bar. The intersection cast
        // with Serializable makes the lambda serializable, so the generator can be serialized
        // along with the component.
        status.setItemLabelGenerator((ItemLabelGenerator<RegulatoryParameterSetStatus> & Serializable) item ->
                i18n(item.name().toLowerCase()).prefix("regulatoryparameterset.status.").get());

        validFrom = new DatePicker();
        validTo = new DatePicker();
        configureWorkbenchLayout();
        // translateForm passes these same keys to translateSectionLead, so renaming a key means
        // changing it in both places.
        sectionIdentity = createSectionLead("section.identity");
        sectionValidity = createSectionLead("section.validity");
        sectionSource = createSectionLead("section.source");

        // Order matters here: each section lead is listed directly before the components grouped
        // under it.
        initializeForm(
                sectionIdentity,
                jurisdictionCode,
                year,
                name,
                status,
                sectionValidity,
                validFrom,
                validTo,
                sectionSource,
                source);

        configureVisualStructure();
    }

    /**
     * Returns this form's key prefix, which differs from the one the status label generator passes
     * explicitly.
     */
    public String getI18nPrefix() {
        return "regulatoryparameterset.form.";
    }

    @Override
    protected void translateForm(Binder<RegulatoryParameterSet> binder) {
        // The superclass translation runs first, then each component label is set from its key;
        // calling this again sets every label the same way.
        super.translateForm(binder);
        jurisdictionCode.setLabel(i18n("jurisdictionCode").get());
        year.setLabel(i18n("year").get());
        name.setLabel(i18n("name").get());
        source.setLabel(i18n("source").get());
        status.setLabel(i18n("status").get());
        validFrom.setLabel(i18n("validFrom").get());
        validTo.setLabel(i18n("validTo").get());
        translateSectionLead(sectionIdentity, "section.identity");
        translateSectionLead(sectionValidity, "section.validity");
        translateSectionLead(sectionSource, "section.source");
    }

    @Override
    protected void configureBinder(Binder<RegulatoryParameterSet> binder) {
        // asRequired() makes the binder treat an empty jurisdiction code, year, name, status or
        // validFrom as a validation error. The Serializable casts on each getter and setter serve
        // the same purpose as on the status label generator.
        binder.forField(jurisdictionCode).asRequired().bind(
                (ValueProvider<RegulatoryParameterSet, String> & Serializable) RegulatoryParameterSet::getJurisdictionCode,
                (Setter<RegulatoryParameterSet, String> & Serializable) RegulatoryParameterSet::setJurisdictionCode);
        binder.forField(year).asRequired().bind(
                (ValueProvider<RegulatoryParameterSet, Integer> & Serializable) RegulatoryParameterSet::getYear,
                (Setter<RegulatoryParameterSet, Integer> & Serializable) RegulatoryParameterSet::setYear);
        binder.forField(name).asRequired().bind(
                (ValueProvider<RegulatoryParameterSet, String> & Serializable) RegulatoryParameterSet::getName,
                (Setter<RegulatoryParameterSet, String> & Serializable) RegulatoryParameterSet::setName);
        // source has no asRequired(), so leaving the text area empty passes validation.
        binder.forField(source).bind(
                (ValueProvider<RegulatoryParameterSet, String> & Serializable) RegulatoryParameterSet::getSource,
                (Setter<RegulatoryParameterSet, String> & Serializable) RegulatoryParameterSet::setSource);
        binder.forField(status).asRequired().bind(
                (ValueProvider<RegulatoryParameterSet, RegulatoryParameterSetStatus> & Serializable) RegulatoryParameterSet::getStatus,
                (Setter<RegulatoryParameterSet, RegulatoryParameterSetStatus> & Serializable) RegulatoryParameterSet::setStatus);
        // validFrom is mandatory, while validTo below may stay empty, which leaves the set's end
        // date null.
        binder.forField(validFrom).asRequired().bind(
                (ValueProvider<RegulatoryParameterSet, java.time.LocalDate> & Serializable) RegulatoryParameterSet::getValidFrom,
                (Setter<RegulatoryParameterSet, java.time.LocalDate> & Serializable) RegulatoryParameterSet::setValidFrom);
        binder.forField(validTo).bind(
                (ValueProvider<RegulatoryParameterSet, java.time.LocalDate> & Serializable) RegulatoryParameterSet::getValidTo,
                (Setter<RegulatoryParameterSet, java.time.LocalDate> & Serializable) RegulatoryParameterSet::setValidTo);
    }

    /**
     * Runs after initializeForm has received the components. name and source are marked primary
     * and given the span-2 class, the other inputs get the plain field class, and the action bar
     * is configured last.
     */
    private void configureVisualStructure() {
        configureSection(sectionIdentity);
        configureSection(sectionValidity);
        configureSection(sectionSource);
        addFieldClass(jurisdictionCode);
        addFieldClass(year);
        addPrimaryFieldClass(name);
        addSpan2Class(name);
        addFieldClass(status);
        addFieldClass(validFrom);
        addFieldClass(validTo);
        addPrimaryFieldClass(source);
        addSpan2Class(source);
        configureWorkbenchActionBar();
    }
}
