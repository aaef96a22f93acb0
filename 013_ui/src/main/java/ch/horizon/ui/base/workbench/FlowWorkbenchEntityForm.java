/*
 * Base class for workbench entity edit forms. It fixes the form size at 40rem and builds a
 * collapsible block for optional fields. Its CSS-class and section helpers are forwarded to one
 * FlowWorkbenchFormHelper, created per form with the workbench name and a translation lookup.
 * Subclasses call these helpers while building their layout, and configureWorkbenchLayout passes
 * the form's useReferenceEditor flag through to the helper.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.ui.base.form.BaseEntityForm;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;

public abstract class FlowWorkbenchEntityForm<Entity extends BaseEntity> extends BaseEntityForm<Entity> {

    private final FlowWorkbenchFormHelper workbenchFormHelper;

    protected FlowWorkbenchEntityForm(Class<Entity> entityClass, String workbenchName) {
        super(entityClass);
        // The helper receives a lambda rather than fixed strings, so it looks texts up through
        // this form's i18n each time it translates.
        this.workbenchFormHelper = new FlowWorkbenchFormHelper(this, workbenchName, key -> i18n(key).get());
    }

    /**
     * Wraps the given fields in their own FormLayout inside a Details panel, so they can be
     * collapsed as one block within the form.
     */
    protected Details createOptionalFields(Component... fields) {
        FormLayout optionalFieldsLayout = new FormLayout(fields);
        // One column below 640px and two from 640px up. For example, a 500px-wide panel stacks the
        // fields, while a 700px one places them in pairs.
        optionalFieldsLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("640px", 2)
        );
        // The summary text starts empty and is not set in this method.
        Details optionalDetails = new Details("", optionalFieldsLayout);
        optionalDetails.addClassName("flow-entity-workbench-optional-fields");
        // A colspan of 2 lets the block span two columns of the enclosing form layout instead of
        // sitting in a single cell.
        setColspan(optionalDetails, 2);
        return optionalDetails;
    }

    @Override
    public String getSize() {
        return "40rem";
    }

    protected String workbenchClass(String suffix) {
        return workbenchFormHelper.workbenchClass(suffix);
    }

    protected String formClass(String suffix) {
        return workbenchFormHelper.formClass(suffix);
    }

    protected void configureWorkbenchLayout() {
        workbenchFormHelper.configureWorkbenchLayout(useReferenceEditor());
    }

    protected Div createSectionLead(String key) {
        return workbenchFormHelper.createSectionLead(key);
    }

    protected void configureSection(Div section) {
        workbenchFormHelper.configureSection(section);
    }

    protected void addPrimaryFieldClass(Component component) {
        workbenchFormHelper.addPrimaryFieldClass(component);
    }

    protected void addFieldClass(Component component) {
        workbenchFormHelper.addFieldClass(component);
    }

    protected void addCheckboxClass(Component component) {
        workbenchFormHelper.addCheckboxClass(component);
    }

    protected void addSpan2Class(Component component) {
        workbenchFormHelper.addSpan2Class(component);
    }

    protected void configureWorkbenchActionBar() {
        workbenchFormHelper.configureWorkbenchActionBar();
    }

    protected void translateSectionLead(Div section, String titleKey) {
        workbenchFormHelper.translateSectionLead(section, titleKey);
    }

}
