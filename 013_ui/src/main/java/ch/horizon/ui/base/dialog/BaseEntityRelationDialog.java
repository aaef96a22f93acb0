package ch.horizon.ui.base.dialog;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.base.form.BaseEntityRelationForm;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;

/**
 * Dialog which allows to edit an entity and a defined entity-relation by using a derived {@link BaseEntityRelationForm}.
 * <p>
 * The form's save and delete events are passed to the service; save, delete and close events can close the dialog.
 */
public class BaseEntityRelationDialog<
	Entity extends BaseEntity,
	Relation extends BaseEntity
> extends BaseEntityDialog<Entity> {

	protected final BaseEntityService<Entity, ?> service;
	protected final BaseEntityRelationForm<Entity, Relation> form;
	protected final Relation relation;
	private boolean closeAfterSave = true;
	private boolean closeAfterDelete = true;

	public BaseEntityRelationDialog(
		Class<Entity> entityClass,
		BaseEntityService<Entity, ?> service,
		BaseEntityRelationForm<Entity, Relation> form,
		Relation relation) {
		super(entityClass);
		this.service = service;
		this.form = form;
		this.relation = relation;
		// The relation is fixed at construction and given to the form before any edit.
		this.form.setEntityRelation(relation);
	}

	@Override
	protected void configureDialog() {
		// Order is save, afterSave hook, then optional close. A failing saveEntity skips the hook
		// and leaves the dialog open.
		form.addListener(BaseEntityForm.SaveEvent.class, e -> {
			// Unchecked cast; the event entity is assumed to be of this dialog's entity type.
			Entity entity = (Entity) e.getEntity();
			service.saveEntity(entity);
			afterSave(entity);
			if (closeAfterSave) {
				close();
			}
		});
		form.addListener(BaseEntityForm.DeleteEvent.class, e -> {
			Entity entity = (Entity) e.getEntity();
			// A null or never-saved entity skips the service but still runs afterDelete, possibly
			// with null, and closes.
			if (entity != null && entity.getId() != null) {
				service.deleteEntity(entity);
			}
			afterDelete(entity);
			if (closeAfterDelete) {
				close();
			}
		});
		form.addListener(BaseEntityForm.CloseEvent.class, e -> {
			close();
		});

		// Set form and handlers in the base Dialog for standard opening-closing of Dialog
		initializeDialog(dialogContent());
	}

	protected Component dialogContent() {
		return form;
	}

	/**
	 * Pass false to keep the dialog open after saving, for example to continue editing.
	 */
	protected void setCloseAfterSave(boolean closeAfterSave) {
		this.closeAfterSave = closeAfterSave;
	}

	protected void setCloseAfterDelete(boolean closeAfterDelete) {
		this.closeAfterDelete = closeAfterDelete;
	}

	protected void afterSave(Entity entity) {
	}

	protected void afterDelete(Entity entity) {
	}

	public void edit(Entity entity) {
		form.setEntity(entity);
		// The form gets true for a new entity, meaning one with a null id. A null entity throws
		// here.
		form.setMode(entity.getId() == null);
		open();
	}

	/**
	 * Extra listeners run in addition to the internal save handling, not instead of it.
	 */
	public void addSaveListener(ComponentEventListener<BaseEntityForm.SaveEvent> listener) {
		form.addListener(BaseEntityForm.SaveEvent.class, listener);
	}

	public void addDeleteListener(ComponentEventListener<BaseEntityForm.DeleteEvent> listener) {
		form.addListener(BaseEntityForm.DeleteEvent.class, listener);
	}

}
