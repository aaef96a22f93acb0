/*
 * Edit form for a Discount, with name and code in an identity section and type, amount and active
 * flag in a discount section. configureBinder marks every field except the active checkbox as
 * required. translateForm relabels the fields and section leads for the current locale.
 */
package ch.horizon.ui.subscription.form;

import ch.horizon.subscription.model.Discount;
import ch.horizon.subscription.model.DiscountType;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Each bound field maps one-to-one onto a Discount property, and the bindings use no converters.
 */
public class DiscountForm extends FlowWorkbenchEntityForm<Discount> {
    private TextField name;
    private TextField discountCode;
    /**
     * Offers every DiscountType constant.
     */
    private ComboBox<DiscountType> type;
    /**
     * A BigDecimalField hands a BigDecimal straight to Discount.setValue, with no string
     * conversion.
     */
    private BigDecimalField value;
    private Checkbox active;
    private Div sectionIdentity;
    private Div sectionDiscount;

    /**
     * The workbench name "discount" and the Discount class go to the superclass before
     * initialize() runs.
     */
    public DiscountForm() {
        super(Discount.class, "discount");
        initialize();
    }

    /**
     * Builds the fields before initializeForm receives them; the order of the arguments there sets
     * the on-screen order, each section lead coming before its fields.
     */
    protected void configureForm() {
        // Create form fields
        name = new TextField();
        discountCode = new TextField();

        type = new ComboBox<>();
        type.setItems(DiscountType.values());
        // The label key is built as "type." plus the lowercase constant name and looked up with
        // the explicit "discount.view." prefix. For a constant named PERCENT, this gives
        // "type.percent".
        type.setItemLabelGenerator((ItemLabelGenerator<DiscountType> & Serializable) itemType -> i18n("type." + itemType.name().toLowerCase()).prefix("discount.view.").get());

        value = new BigDecimalField();

        active = new Checkbox();
        configureWorkbenchLayout();
        sectionIdentity = createSectionLead("section.identity");
        sectionDiscount = createSectionLead("section.discount");

        // Add fields to form in desired order
        initializeForm(sectionIdentity, name, discountCode, sectionDiscount, type, value, active);
        configureVisualStructure();
    }

    /**
     * Prefix for this form's translation keys.
     */
    public String getI18nPrefix() {
        return "discount.form.";
    }

    /**
     * Calls the superclass first, then sets each field label and section lead from the active
     * locale.
     */
    @Override
    protected void translateForm(Binder<Discount> binder) {
        super.translateForm(binder);
        name.setLabel(i18n("name").get());
        discountCode.setLabel(i18n("discountCode").get());
        type.setLabel(i18n("type").get());
        value.setLabel(i18n("value").get());
        active.setLabel(i18n("active").get());
        translateSectionLead(sectionIdentity, "section.identity");
        translateSectionLead(sectionDiscount, "section.discount");
    }

    /**
     * asRequired() is given no message here, unlike the feature binding in the entitlement form.
     */
    protected void configureBinder(Binder<Discount> binder) {
        binder.forField(name).asRequired()
                .bind((ValueProvider<Discount, String> & Serializable) Discount::getName,
                        (Setter<Discount, String> & Serializable) (discount, nameValue) -> discount.setName(nameValue));

        binder.forField(discountCode).asRequired()
                .bind((ValueProvider<Discount, String> & Serializable) Discount::getDiscountCode,
                        (Setter<Discount, String> & Serializable) (discount,
                                        discountCodeValue) -> discount.setDiscountCode(discountCodeValue));

        binder.forField(type).asRequired()
                .bind((ValueProvider<Discount, DiscountType> & Serializable) Discount::getType,
                        (Setter<Discount, DiscountType> & Serializable) (discount,
                                        typeValue) -> discount.setType(typeValue));

        binder.forField(value).asRequired()
                .bind((ValueProvider<Discount, BigDecimal> & Serializable) Discount::getValue,
                        (Setter<Discount, BigDecimal> & Serializable) (discount,
                                        valueValue) -> discount.setValue(valueValue));

        // The active flag has no required check, since a checkbox always carries a value.
        binder.forField(active).bind((ValueProvider<Discount, Boolean> & Serializable) Discount::isActive,
                (Setter<Discount, Boolean> & Serializable) (discount,
                                activeValue) -> discount.setActive(activeValue));
    }

    /**
     * Marks name and code as primary fields, while type and value get the ordinary field style.
     */
    private void configureVisualStructure() {
        configureSection(sectionIdentity);
        configureSection(sectionDiscount);
        addPrimaryFieldClass(name);
        addPrimaryFieldClass(discountCode);
        addFieldClass(type);
        addFieldClass(value);
        addCheckboxClass(active);
        configureWorkbenchActionBar();
    }
}
