/*
 * Base class for workbench selection edit forms. It fixes the size at 40rem and forwards the
 * CSS-class and section helpers to a FlowWorkbenchFormHelper built with the workbench name and
 * this form's i18n lookup. Unlike the entity and relation forms, configureWorkbenchLayout calls
 * the helper's no-argument overload and passes no reference-editor flag.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.ui.base.form.BaseEntitySelectionForm;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;

public abstract class FlowWorkbenchEntitySelectionForm<Entity extends BaseEntity, EntitySelection extends BaseEntity>
        extends BaseEntitySelectionForm<Entity, EntitySelection> {

    private final FlowWorkbenchFormHelper workbenchFormHelper;

    protected FlowWorkbenchEntitySelectionForm(Class<Entity> entityClass, String workbenchName) {
        super(entityClass);
        // The helper receives a lambda, so each translation is looked up through this form's i18n
        // when the helper needs it.
        this.workbenchFormHelper = new FlowWorkbenchFormHelper(this, workbenchName, key -> i18n(key).get());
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
        // Uses the helper's no-argument overload. What that overload applies is decided in the
        // helper.
        workbenchFormHelper.configureWorkbenchLayout();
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
