package ch.horizon.ui.base.form;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.workbench.WorkbenchEditorHeader;
import ch.horizon.ui.base.workbench.WorkbenchEditorLayout;
import ch.horizon.ui.base.workbench.WorkbenchRequiredFieldsLegend;
import ch.horizon.ui.base.workbench.WorkbenchValidationSummary;
import ch.horizon.ui.util.I18nBuilder;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ScrollIntoViewOption;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.binder.BeanValidationBinder;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.shared.Registration;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.validation.ConstraintViolationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.OptimisticLockingFailureException;

/**
 * Base class for entity forms providing standard bean validations.
 *
 * @param <Entity> Entity class
 * @see BeanValidationBinder
 */

public class BaseEntityForm<Entity extends BaseEntity> extends BaseForm {
	private static final String I18N_PREFIX_ERROR = "error.global.";
	private static final String I18N_PREFIX_GLOBAL = "global.";

	protected final Logger LOG = LoggerFactory.getLogger(getClass());

	private Class<Entity> entityClass;
	private Binder<Entity> binder;
	protected Entity entity;
	@Getter
	private final FormState<Entity> state = new FormState<>();
	private final ValueSignal<Boolean> dialogWriteAllowed = new ValueSignal<>(true);
	private boolean readingBean;
	private boolean refreshingValidationSummary;
	private WorkbenchEditorHeader workbenchEditorHeader;
	private WorkbenchEditorLayout referenceEditor;
	private WorkbenchValidationSummary validationSummary;
	private Paragraph requiredFieldsNote;
	private final ValueSignal<Boolean> workbenchSubmitValidation = new ValueSignal<>(false);
	private ShortcutRegistration saveShortcut;
	private ShortcutRegistration cancelShortcut;

	private Button save = new Button(VaadinIcon.CHECK.create());
	private Button delete = new Button(VaadinIcon.TRASH.create());
	private Button cancel = new Button(VaadinIcon.BAN.create());
	private HorizontalLayout headerToolbar = new HorizontalLayout();
	private boolean insertMode;
	private List<Component> listComponentNotVisibleInsert = new ArrayList<>();
	private List<Button> listButtonNotVisibleAlways = new ArrayList<>();

	public BaseEntityForm(Class<Entity> entityClass) {
		this.entityClass = entityClass;

		this.addClassName("entity-form");
		headerToolbar.addClassNames("header-toolbar", "entity-form-header-actions");
		headerToolbar.setSpacing(true);
		headerToolbar.setPadding(false);
		headerToolbar.setWidthFull();
		headerToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
	}

	public Class<Entity> getEntityClass() {
		return entityClass;
	}

	/**
	 * Adds one or more components to the toolbar.
	 * Components can be buttons, other components or grouping containers.
	 * Components are distributed evenly across the available width (flex-grow=1).
	 * The toolbar is hidden in insert mode (like the delete button).
	 */
	protected void addHeaderAction(Component... components) {
		for (var component : components) {
			headerToolbar.add(component);
			headerToolbar.setFlexGrow(1, component);
		}
	}

	/**
	 * Initializes the form by running {@link #configureForm()}.
	 */
	protected void initialize() {
		configureForm();
	}

	/**
	 * Override this method to configure the form after initialization.
	 */
	protected void configureForm() {
		// Override in subclasses
	}

	/**
	 * Returns the default I18n prefix using entity class name.
	 * For example, for a Project entity: "project.form."
	 *
	 * @return I18n prefix in the form of {entityClassName}.form.
	 */
	@Override
	public String getI18nPrefix() {
		// The whole simple name is lowercased, e.g. "ProjectTask" becomes "projecttask.form.".
		return entityClass.getSimpleName().toLowerCase() + ".form.";
	}

	protected void addComponentNotVisibleInsert(Component c) {
		listComponentNotVisibleInsert.add(c);
	}

	protected void addButtonNotVisibleInsert(Button button) {
		addComponentNotVisibleInsert(button);
	}

	protected void addButtonNotVisibleAlways(Button button) {
		listButtonNotVisibleAlways.add(button);
	}

	protected Button getSaveButton() {
		return save;
	}

	protected Button getDeleteButton() {
		return delete;
	}

	protected Button getCancelButton() {
		return cancel;
	}

	protected void initializeForm(Component... components) {
		binder = new BeanValidationBinder<>(entityClass);

		configureBinder(binder);
		// Fields bound in configureBinder() are already bound, so bindInstanceFields() leaves them
		// as they are.
		binder.bindInstanceFields(this);
		binder.addStatusChangeListener(e -> updateValidationState());
		binder.addValueChangeListener(e -> {
			// Only user edits mark the form dirty. Values pushed by readBean or set from server
			// code are ignored, and dirty mirrors binder.hasChanges(), so reverting an edit clears
			// it again.
			if (!readingBean && e.isFromClient()) {
				state.setDirty(binder.hasChanges());
			}
		});
		// Save is enabled only while dialog writes are allowed, and then either in
		// submit-validation mode or while the binder is valid. The explicit get() on the workbench
		// signal makes this recompute when that mode switches on. useSubmitValidation() only
		// peeks, so it alone would not trigger a recompute.
		save.bindEnabled(Signal.computed(() -> dialogWriteAllowed.get() && (workbenchSubmitValidation.get() ||
				useSubmitValidation() || state.validSignal().get())));

		// Reference editors show persistent validation content above the form.
		if (useReferenceEditor()) {
			validationSummary = new WorkbenchValidationSummary();
			requiredFieldsNote = new Paragraph();
			requiredFieldsNote.addClassName("flow-reference-required-note");
			add(validationSummary);
			setColspan(validationSummary, 2);
		}
		add(headerToolbar);
		setColspan(headerToolbar, 2);
		// The toolbar joins the components hidden in insert mode.
		addComponentNotVisibleInsert(headerToolbar);

		add(components);
		createButtonLayout();
		translateForm(binder);
	}

	/**
	 * Override this method to configure the binder before bindInstanceFields().
	 * Useful for adding custom validators.
	 * For example: binder.forField(field).withValidator(...).bind(...)
	 */
	protected void configureBinder(Binder<Entity> binder) {
		// Override in subclasses
	}

	/**
	 * Whether validation feedback is only shown after the user submits the form.
	 * Reference editors keep immediate feedback but expose it in a summary above the form.
	 */
	protected boolean useSubmitValidation() {
		return workbenchSubmitValidation.peek();
	}

	protected boolean preferInlineValidationFeedback() {
		return useReferenceEditor();
	}

	protected String getValidationSummaryHeading() {
		return i18n(useReferenceEditor() ? "form.validation-summary.reference" : "form.validation-summary")
				.prefix(I18N_PREFIX_GLOBAL).get();
	}

	protected String getRequiredFieldsNote() {
		return i18n(useReferenceEditor() ? "form.required-note.reference" : "form.required-note")
				.prefix(I18N_PREFIX_GLOBAL).get();
	}

	protected boolean useReferenceEditor() {
		return false;
	}

	/**
	 * Returns the editor component to render inside a reference workbench detail pane.
	 * Reference forms return their layout wrapper; compact forms return the form itself.
	 */
	public final Component getEditorComponent() {
		// The form itself is returned until configureWorkbenchEditor() has built a reference
		// layout.
		return referenceEditor == null ? this : referenceEditor;
	}

	/**
	 * Scrolls the reference editor back to its top edge.
	 */
	public final void resetEditorScrollPosition() {
		// This only scrolls when the form is wrapped in a reference editor.
		if (referenceEditor != null) {
			getElement().scrollIntoView(ScrollIntoViewOption.Behavior.AUTO,
					ScrollIntoViewOption.Block.START,
					ScrollIntoViewOption.Inline.NEAREST);
		}
	}

	/**
	 * Configures the form for use as a workbench editor: switches to submit validation,
	 * removes the keyboard shortcuts, adds the editor header and, for reference editors,
	 * wraps the form in an editor layout.
	 */
	public final void configureWorkbenchEditor() {
		// Repeat calls do nothing, so the header and layout are added only once.
		if (workbenchEditorHeader != null) {
			return;
		}
		workbenchSubmitValidation.set(true);
		// Both shortcuts are registered together or not at all, so checking one is enough. Once
		// submit validation is on, createButtonLayout() registers none.
		if (saveShortcut != null) {
			saveShortcut.remove();
			cancelShortcut.remove();
		}
		workbenchEditorHeader = new WorkbenchEditorHeader(
				state.dirtySignal(),
				cancel::click,
				useReferenceEditor());
		addComponentAsFirst(workbenchEditorHeader);
		setColspan(workbenchEditorHeader, 2);
		addClassNames("flow-workbench", "flow-entity-workbench-form");
		// Marks the action row for workbench styling.
		getChildren()
				.filter(component -> component.hasClassName("entity-form-actions"))
				.forEach(component -> component.addClassName("flow-entity-workbench-form-actions"));
		// A single configured step is kept; otherwise one column below 560px and two above.
		if (getResponsiveSteps().size() != 1) {
			setResponsiveSteps(
					new FormLayout.ResponsiveStep("0", 1),
					new FormLayout.ResponsiveStep("560px", 2));
		}
		translateWorkbenchEditor();
		if (useReferenceEditor()) {
			// This needs initializeForm() to have run first. Otherwise there is no action row and
			// orElseThrow fails, and requiredFieldsNote is still null.
			var actions = getChildren()
					.filter(component -> component.hasClassName("entity-form-actions"))
					.findFirst()
					.orElseThrow();
			referenceEditor = new WorkbenchEditorLayout(workbenchEditorHeader, this, actions);
			getWorkbenchSupportingContent().ifPresent(referenceEditor::setSupportingContent);
			workbenchEditorHeader.configureReferenceHeading();
			workbenchEditorHeader.setShowEntityContext(showWorkbenchEntityContext());
			workbenchEditorHeader.addSupportingContent(requiredFieldsNote);
			// This runs a second time so the header, now configured for reference mode, gets its
			// texts and back label.
			translateWorkbenchEditor();
		}
	}

	/**
	 * Whether reference editors show entity context below the title.
	 */
	protected boolean showWorkbenchEntityContext() {
		return false;
	}

	/**
	 * Optional supporting content for the reference editor layout.
	 */
	protected Optional<Component> getWorkbenchSupportingContent() {
		return Optional.empty();
	}

	private void translateWorkbenchEditor() {
		if (workbenchEditorHeader != null) {
			workbenchEditorHeader.translate(entity,
					getWorkbenchEntityLabel(entity),
					key -> key.startsWith("#") ?
							i18n(key.substring(1)).prefix("").get() :
							getSafeTranslation(getI18nPrefix() + key));
			if (useReferenceEditor()) {
				workbenchEditorHeader.setBackLabel(getBackToListLabel());
			}
		}
	}

	protected String getBackToListLabel() {
		return i18n("form.back-to-list").prefix(I18N_PREFIX_GLOBAL).get();
	}

	/**
	 * Recomputes the reference editor's body-level validation summary.
	 */
	protected final void refreshValidationSummary() {
		// binder.validate() fires a status change that calls back into this method through
		// updateValidationState(). The flag stops that recursion. The summary is also skipped when
		// it is absent or hidden.
		if (refreshingValidationSummary || validationSummary == null || !validationSummary.isVisible()) {
			return;
		}
		refreshingValidationSummary = true;
		try {
			validationSummary.showErrors(getValidationSummaryHeading(),
					binder.validate().getFieldValidationErrors(),
					this::focusInvalidField);
		} finally {
			refreshingValidationSummary = false;
		}
	}

	/**
	 * Label used in the workbench header; empty for entities without an id.
	 */
	protected String getWorkbenchEntityLabel(Entity entity) {
		// An entity without an id counts as unsaved and gets an empty label.
		return entity == null || entity.getId() == null ? "" : entity.getLabel();
	}

	private void updateValidationState() {
		state.setValid(binder.isValid());
		// Loading an entity must not fill the summary with errors the user has not caused yet.
		if (!readingBean) {
			refreshValidationSummary();
		}
	}

	public void translate() {
		translateForm(binder);
		refreshValidationSummary();
	}

	protected void translateForm(Binder<Entity> binder) {
		save.setText(i18n("button.save").prefix(I18N_PREFIX_GLOBAL).get());
		var deleteLabel = i18n("button.delete").prefix(I18N_PREFIX_GLOBAL).get();
		delete.setText(deleteLabel);
		delete.setAriaLabel(deleteLabel);
		delete.setTooltipText(deleteLabel);
		cancel.setText(i18n("button.cancel").prefix(I18N_PREFIX_GLOBAL).get());
		translateWorkbenchEditor();
		if (requiredFieldsNote != null) {
			WorkbenchRequiredFieldsLegend.setText(requiredFieldsNote, getRequiredFieldsNote());
		}
	}

	public String getSize() {
		// A workbench editor uses the narrower width.
		return workbenchEditorHeader == null ? "60em" : "40rem";
	}

	/**
	 * Order matters. beforeSetEntity still sees the previous this.entity, the header is translated
	 * against the new entity, and the fields are read last so validity reflects the loaded values.
	 */
	public void setEntity(Entity entity) {
		if (validationSummary != null) {
			validationSummary.clear();
		}
		beforeSetEntity(entity);
		this.entity = entity;
		state.setEntity(entity);
		state.setDirty(false);
		afterSetEntity(entity);
		translateWorkbenchEditor();
		readBeanWithoutDirtyTracking(entity);
		state.setValid(binder.isValid());
	}

	/**
	 * Loads a bean and immediately clears transient UI state produced while Binder
	 * converts the entity into field values.
	 */
	protected void readBeanWithoutDirtyTracking(Entity entity) {
		if (binder == null) {
			return;
		}
		readingBean = true;
		try {
			binder.readBean(entity);
		} finally {
			readingBean = false;
		}
		state.setDirty(false);
		state.setValid(binder.isValid());
	}

	protected void beforeSetEntity(Entity entity) {

	}

	protected void afterSetEntity(Entity entity) {

	}

	public void setMode(Boolean insert) {
		// A null argument counts as edit mode.
		this.insertMode = Boolean.TRUE.equals(insert);
		for (var c : listComponentNotVisibleInsert) {
			// The header toolbar stays hidden when no actions were added to it, even in edit mode.
			if (c == headerToolbar) {
				c.setVisible(!insertMode && headerToolbar.getComponentCount() > 0);
			} else {
				c.setVisible(!insertMode);
			}
		}

		setButtonVisibility(insertMode);

		// Always-hidden buttons override whatever setButtonVisibility() just set. Delete goes
		// through setDeleteActionVisible so the toolbar is re-evaluated.
		for (var b : listButtonNotVisibleAlways) {
			b.setVisible(false);
			if (b == delete) {
				setDeleteActionVisible(false);
			}
		}

		// Child visibility may have changed above, so toolbar visibility is recomputed last.
		updateHeaderToolbarVisibility();
	}

	public Entity getEntity() {
		return entity;
	}

	protected Binder<Entity> getBinder() {
		return binder;
	}

	public void clickSave() {
		actionValidateAndSave();
	}

	public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType,
	                                                              ComponentEventListener<T> listener) {
		return getEventBus().addListener(eventType, listener);
	}

	private void createButtonLayout() {
		save.addClassName("entity-form-action-save");
		delete.addClassName("entity-form-action-delete");
		cancel.addClassName("entity-form-action-cancel");
		save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		delete.addThemeVariants(ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_TERTIARY);
		cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);


		save.addClickListener(event -> actionValidateAndSave());
		delete.addClickListener(event -> confirmDelete());
		cancel.addClickListener(event -> actionClose());

		// Enter saves and Escape cancels, but only when submit validation is off at this point.
		if (!useSubmitValidation()) {
			saveShortcut = save.addClickShortcut(Key.ENTER);
			cancelShortcut = cancel.addClickShortcut(Key.ESCAPE);
		}

		addButtonNotVisibleInsert(delete);


		HorizontalLayout primaryActions = new HorizontalLayout(cancel, save);
		primaryActions.setSpacing(false);
		primaryActions.addClassName("entity-form-primary-actions");

		HorizontalLayout buttonLayout = new HorizontalLayout(delete, primaryActions);
		buttonLayout.setSpacing(false);
		buttonLayout.addClassName("entity-form-actions");
		add(buttonLayout);
		setColspan(buttonLayout, 2);
	}

	private void confirmDelete() {
		requestDelete(entity);
	}

	/**
	 * Opens the canonical delete confirmation for the supplied entity.
	 * Callers may use this from alternate entry points, such as a row menu, without
	 * bypassing the confirmation step.
	 */
	public final void requestDelete(Entity entity) {
		var dialog = new ConfirmDialog(
				getDeleteConfirmationTitle(entity),
				getDeleteConfirmationMessage(entity),
				getDeleteConfirmationActionLabel(entity),
				i18n("button.cancel").prefix(I18N_PREFIX_GLOBAL).get(),
				() -> actionDelete(entity));
		// Reference editors use balanced dialog chrome.
		dialog.withBalancedChrome(referenceEditor != null).open();
	}

	protected String getDeleteConfirmationTitle(Entity entity) {
		return i18n("dialog.confirm.delete.title").prefix(I18N_PREFIX_GLOBAL).get();
	}


	protected String getDeleteConfirmationMessage(Entity entity) {
		return i18n("dialog.confirm.delete.message_single").prefix(I18N_PREFIX_GLOBAL).get();
	}

	protected String getDeleteConfirmationActionLabel(Entity entity) {
		return i18n("button.delete").prefix(I18N_PREFIX_GLOBAL).get();
	}


	/**
	 * Hook method to set button visibility.
	 * Base implementation sets all buttons to visible, except delete while dialog writes are not allowed.
	 *
	 * @param insert true for insert mode, false for edit mode
	 */
	protected void setButtonVisibility(Boolean insert) {
		setButtonsVisible(true, dialogWriteAllowed.peek(), true);
	}

	/**
	 * Adds the standard cancel and save actions to an external dialog footer
	 * and switches the form to submit validation.
	 */
	public final void configureDialogFooter(HasComponents footer) {
		configureDialogFooter(footer, false);
	}

	/**
	 * Adds standard dialog actions and optionally enters read-only mode.
	 */
	public final void configureDialogFooter(HasComponents footer, boolean readOnly) {
		// Read-only keeps the save button visible but disabled through the enabled signal. Delete
		// is hidden and validation switches to submit mode.
		dialogWriteAllowed.set(!readOnly);
		workbenchSubmitValidation.set(true);
		setButtonsVisible(true, false, true);
		cancel.setIcon(VaadinIcon.BAN.create());
		cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		save.setIcon(VaadinIcon.CHECK.create());
		save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		footer.add(cancel, save);
	}

	/**
	 * Applies button visibility for this entity form.
	 *
	 * @param visibleSave true shows the save action, including insert mode; false hides it
	 * @param visibleDelete true permits the delete action; insert mode and per-form delete
	 *                      constraints may hide it though
	 * @param visibleCancel true shows the cancel/close action
	 */
	protected void setButtonsVisible(boolean visibleSave, boolean visibleDelete, boolean visibleCancel) {
		save.setVisible(visibleSave);
		setDeleteActionVisible(visibleDelete);
		cancel.setVisible(visibleCancel);
	}

	private void setDeleteActionVisible(boolean visible) {
		// Delete shows only when requested, outside insert mode, and when it is not registered as
		// always hidden.
		delete.setVisible(visible && !insertMode && !listButtonNotVisibleAlways.contains(delete));
		updateHeaderToolbarVisibility();
	}

	private void updateHeaderToolbarVisibility() {
		// The toolbar is hidden when none of its children is visible, and always in insert mode.
		boolean hasVisibleAction = headerToolbar.getChildren().anyMatch(Component::isVisible);
		headerToolbar.setVisible(!insertMode && hasVisibleAction);
	}


	public static class BaseEntityFormEvent<Entity extends BaseEntity> extends ComponentEvent<BaseEntityForm<Entity>> {
		private Entity entity;

		protected BaseEntityFormEvent(BaseEntityForm<Entity> source, Entity entity) {
			// False marks these events as raised on the server, not from the client.
			super(source, false);
			this.entity = entity;
		}

		public Entity getEntity() {
			return entity;
		}
	}

	public static class SaveEvent extends BaseEntityFormEvent<BaseEntity> {
		SaveEvent(BaseEntityForm<BaseEntity> source, BaseEntity entity) {
			super(source, entity);
		}

	}

	public static class DeleteEvent extends BaseEntityFormEvent<BaseEntity> {
		DeleteEvent(BaseEntityForm<BaseEntity> source, BaseEntity entity) {
			super(source, entity);
		}

	}

	public static class CloseEvent extends BaseEntityFormEvent<BaseEntity> {
		CloseEvent(BaseEntityForm<BaseEntity> source) {
			super(source, null);
		}

	}

	/**
	 * SaveEvent is typed to BaseEntityForm<BaseEntity>. A BaseEntityForm<Entity> only converts to
	 * that through the raw type.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void actionValidateAndSave() {

		try {
			// beforeSave may adjust the entity before the binder writes it. A ValidationException
			// from writeBean skips the SaveEvent. Exceptions thrown by SaveEvent listeners land in
			// the catches below, so the success message appears only when every listener returns
			// normally.
			beforeSave(entity);
			binder.writeBean(entity);
			fireEvent(new SaveEvent((BaseEntityForm<BaseEntity>) (BaseEntityForm) this, entity));
			if (validationSummary != null) {
				validationSummary.clear();
			}
			showMessageSuccess(i18n("notification.save.success")
					.prefix(I18N_PREFIX_GLOBAL).get());
		} catch (ValidationException ve) {
			if (validationSummary != null) {
				validationSummary.showErrors(getValidationSummaryHeading(),
						binder.validate().getFieldValidationErrors(),
						this::focusInvalidField);
			}
			// In submit-validation mode, focus goes to the first invalid focusable field in
			// depth-first component order, parents before children.
			if (useSubmitValidation()) {
				List<?> invalidFields = binder.validate().getFieldValidationErrors().stream()
						.map(field -> field.getField())
						.toList();
				formComponents(this)
						.filter(invalidFields::contains)
						.filter(Focusable.class::isInstance)
						.findFirst()
						.ifPresent(this::focusInvalidField);
			}
			logValidationWarning("binder_validation", null);
			// A notification is shown unless inline feedback is preferred and a visible summary
			// already lists the errors.
			if (!preferInlineValidationFeedback() || validationSummary == null || !validationSummary.isVisible()) {
				showMessageError(i18n("notification.save.validation-error")
						.prefix(I18N_PREFIX_GLOBAL).get());
			}
		} catch (OptimisticLockingFailureException e) {
			logValidationWarning("optimistic_conflict", null);
			showMessageError(i18n("optimistic_lock")
					.prefix(I18N_PREFIX_ERROR).get());
		} catch (BusinessValidationException bve) {
			// Handle business validation errors
			logValidationWarning("business_validation", bve.getI18nKey());
			String errorMessage;
			// Keys starting with "#" are resolved with an empty prefix instead of the form's
			// module prefix.
			if (bve.getI18nKey() != null && bve.getI18nKey().startsWith("#")) {
				// Raw I18n key without module prefix
				errorMessage = new I18nBuilder(this, "")
						.key(bve.getI18nKey())
						.params(bve.getParams())
						.get();
			} else {
				// Standard I18n key with module prefix
				errorMessage = i18n(bve.getI18nKey())
						.params(bve.getParams())
						.get();
			}
			showMessageError(errorMessage);
		} catch (Exception e) {
			// Check for constraint violation in cause chain
			Throwable cause = e;
			// The whole cause chain is searched. A constraint violation at any depth is logged as
			// a validation warning, anything else as an error. The user sees the same message
			// either way.
			while (cause != null) {
				if (cause instanceof ConstraintViolationException) {
					logValidationWarning("constraint_violation", null);
					break;
				}
				cause = cause.getCause();
			}
			// cause is null here exactly when no constraint violation was found.
			if (cause == null || !(cause instanceof ConstraintViolationException)) {
				logUnexpectedFormError("save", e);
			}
			showMessageError(i18n("notification.save.error")
					.prefix(I18N_PREFIX_GLOBAL).get());
		}
	}

	private Stream<Component> formComponents(Component component) {
		return Stream.concat(
				Stream.of(component),
				component.getChildren().flatMap(this::formComponents));
	}

	private void focusInvalidField(Component field) {
		// Opens any enclosing Details so the field is visible, then focuses it.
		field.getParent().ifPresent(this::openValidationDetails);
		if (field instanceof Focusable<?> focusable) {
			focusable.focus();
		}
	}

	/**
	 * This walks up to the root and opens every Details on the way, so nested sections all expand.
	 */
	private void openValidationDetails(Component ancestor) {
		if (ancestor instanceof Details details) {
			details.setOpened(true);
		}
		ancestor.getParent().ifPresent(this::openValidationDetails);
	}

	/**
	 * Hook method called before saving the entity.
	 * Override in subclasses to adjust the entity before it is written.
	 *
	 * @param entity the entity to be saved
	 */
	protected void beforeSave(Entity entity) {
		// Override in subclasses
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void actionDelete(Entity entity) {
		try {
			fireEvent(new DeleteEvent((BaseEntityForm<BaseEntity>) (BaseEntityForm) this, entity));
			showMessageSuccess(i18n("notification.delete.success")
					.prefix(I18N_PREFIX_GLOBAL).get());
		} catch (Exception e) {
			String errorMessage;
			// On delete, business keys always take the form's own prefix; "#" keys get no special
			// handling here.
			if (e instanceof BusinessValidationException bve) {
				logValidationWarning("business_validation", bve.getI18nKey());
				errorMessage = i18n(bve.getI18nKey())
						.params(bve.getParams())
						.get();
			} else {
				logUnexpectedFormError("delete", e);
				errorMessage = i18n("notification.delete.error")
						.prefix(I18N_PREFIX_GLOBAL).get();
			}
			showMessageError(errorMessage);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void actionClose() {
		try {
			// Exceptions from CloseEvent listeners are shown to the user instead of propagating.
			fireEvent(new CloseEvent((BaseEntityForm<BaseEntity>) (BaseEntityForm) this));
		} catch (Exception e) {
			String errorMessage;
			if (e instanceof BusinessValidationException bve) {
				logValidationWarning("business_validation", bve.getI18nKey());
				errorMessage = i18n(bve.getI18nKey())
						.params(bve.getParams())
						.get();
			} else {
				logUnexpectedFormError("close", e);
				errorMessage = i18n("unexpected")
						.prefix(I18N_PREFIX_ERROR).get();
			}
			showMessageError(errorMessage);
		}
	}

	private void logValidationWarning(String validationCategory, String i18nKey) {
		StructuredLogEvent.operational("ENTITY_FORM_VALIDATION_FAILED", "validation")
				.with(StructuredLogField.ENTITY_TYPE, entityClass.getSimpleName())
				.with(StructuredLogField.VALIDATION_CATEGORY, validationCategory)
				.with(StructuredLogField.I18N_KEY, i18nKey)
				.logWarn(LOG, "Entity form validation failed");
	}

	private void logUnexpectedFormError(String action, Throwable throwable) {
		StructuredLogEvent.operational("ENTITY_FORM_ACTION_FAILED", "ui")
				.with(StructuredLogField.ENTITY_TYPE, entityClass.getSimpleName())
				.with(StructuredLogField.ACTION, action)
				.logError(LOG, "Entity form action failed", throwable);
	}

	protected void showMessageSuccess(String message) {
		NotificationUtil.showSuccess(message);
	}

	protected void showMessageError(String message) {
		NotificationUtil.showError(message);
	}
}
