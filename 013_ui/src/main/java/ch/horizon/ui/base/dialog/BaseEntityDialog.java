package ch.horizon.ui.base.dialog;

import ch.horizon.core.data.base.model.BaseEntity;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ModalityMode;

/**
 * Base class for modal dialogs that edit one entity.
 */
public abstract class BaseEntityDialog<Entity extends BaseEntity> extends BaseDialog {

	private final Class<Entity> entityClass;

	public BaseEntityDialog(Class<Entity> entityClass) {
		this.entityClass = entityClass;
		// Strict modality blocks server-side interaction with the rest of the UI while the entity
		// is edited.
		setModality(ModalityMode.STRICT);
		DialogThemeSupport.applySharedChrome(this);
		addClassName("standard-dialog");
	}

	/**
	 * The constructor does not call this, so subclass fields are set before configureDialog runs.
	 * Subclasses call it once; each call wires another set of listeners.
	 */
	protected void initialize() {
		configureDialog();
	}

	protected void configureDialog() {
		// Subclasses wire form listeners and call initializeDialog(...).
	}

	/**
	 * @param components the Components to be wrapped in the base Dialog layout
	 */
	protected void initializeDialog(Component... components) {
		setHeaderTitle(getHeaderText());
		add(components);
		translateDialog();
	}

	public String getHeaderText() {
		return this.i18n("title").get();
	}

	@Override
	protected void onLocaleChanged() {
		setHeaderTitle(getHeaderText());
		translateDialog();
	}

	protected void translateDialog() {
		// Subclasses translate their dialog-specific controls.
	}

	@Override
	public String getI18nPrefix() {
		// Example: entity class Customer gives prefix "customer.dialog.".
		return entityClass.getSimpleName().toLowerCase() + ".dialog.";
	}

}
