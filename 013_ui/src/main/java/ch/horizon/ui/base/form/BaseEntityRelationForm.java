package ch.horizon.ui.base.form;

import ch.horizon.core.data.base.model.BaseEntity;

public class BaseEntityRelationForm<Entity extends BaseEntity, EntityRelation extends BaseEntity>
        extends BaseEntityForm<Entity> {

    protected EntityRelation entityRelation;

    public BaseEntityRelationForm(Class<Entity> entityClass) {
        super(entityClass);
    }

    public void setEntityRelation(EntityRelation entityRelation) {
        this.entityRelation = entityRelation;
        afterSetEntityRelation(entityRelation);
    }

    /**
     * Hook called after {@link #setEntityRelation(BaseEntity)}, and again from
     * {@link #afterSetEntity(BaseEntity)} when an entity is set while a relation
     * is present. The two calls cover both attach orders.
     */
    protected void afterSetEntityRelation(EntityRelation entityRelation) {
        // Default implementation does nothing
    }

    @Override
    protected void afterSetEntity(Entity entity) {
        super.afterSetEntity(entity);
        // Replays the relation hook when the entity arrives after the relation. A null entity or a
        // missing relation skips it here, but setEntityRelation calls the hook without checking
        // the entity.
        if (entity != null && entityRelation != null) {
            afterSetEntityRelation(entityRelation);
        }
    }
}
