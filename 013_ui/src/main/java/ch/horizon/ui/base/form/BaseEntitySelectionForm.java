/*
 * Form for an entity that also holds a selection object; when an entity is set while a selection
 * is present, both are passed to an overridable hook.
 */
package ch.horizon.ui.base.form;

import ch.horizon.core.data.base.model.BaseEntity;

public class BaseEntitySelectionForm<Entity extends BaseEntity, EntitySelection extends BaseEntity>
        extends BaseEntityForm<Entity> {

    EntitySelection entitySelection;

    public BaseEntitySelectionForm(Class<Entity> entityClass) {
        super(entityClass);
    }

    /**
     * Only stores the selection and calls no hook, so the selection must be set before the entity
     * for setEntitySelection(entity, selection) to run.
     */
    public void setEntitySelection(EntitySelection entitySelection) {
        this.entitySelection = entitySelection;
    }

    @Override
    protected void afterSetEntity(Entity entity) {
        if (entity != null && entitySelection != null) {
            setEntitySelection(entity, entitySelection);
        }
    }

    protected void setEntitySelection(Entity entity, EntitySelection entitySelection) {
        // Default implementation does nothing
    }
}
