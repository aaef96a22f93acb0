/*
 * Base class for workbench relation edit forms. It fixes the size at 40rem and forwards its
 * CSS-class and section helpers to a FlowWorkbenchFormHelper built with the workbench name and
 * this form's i18n lookup. Compared with the plain entity form, it adds a numeric-row builder and
 * has no optional-fields block. configureWorkbenchLayout passes useReferenceEditor through to the
 * helper.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.ui.base.form.BaseEntityRelationForm;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;

public abstract class FlowWorkbenchEntityRelationForm<Entity extends BaseEntity, EntityRelation extends BaseEntity>
        extends BaseEntityRelationForm<Entity, EntityRelation> {

    private final FlowWorkbenchFormHelper workbenchFormHelper;

    protected FlowWorkbenchEntityRelationForm(Class<Entity> entityClass, String workbenchName) {
        super(entityClass);
        // The helper receives a lambda, so each translation goes through this form's i18n at the
        // time it is needed.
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
        // The reference-editor flag is read when this method is called, not when the form is
        // constructed.
        workbenchFormHelper.configureWorkbenchLayout(useReferenceEditor());
    }

    /**
     * The helper decides the row's layout. Subclasses only pass the components that belong
     * together.
     */
    protected FormLayout createNumericRow(Component... components) {
        return workbenchFormHelper.createNumericRow(components);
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
