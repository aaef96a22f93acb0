/*
 * Workbench dialog for editing that asks for confirmation before it discards unsaved changes, and
 * switches to full screen in narrow windows. Every close path goes through one check of the
 * subclass's hasUnsavedChanges: the inherited close(), the dialog's own close action and
 * requestClose. Only closeWithoutConfirmation bypasses it. The unsaved badge follows a separate
 * dirty signal that subclasses set with setEditorDirty, independently of that check.
 */
package ch.horizon.ui.base.dialog;

import ch.horizon.ui.base.workbench.WorkbenchRequiredFieldsLegend;
import ch.horizon.ui.base.workbench.WorkbenchStatusBadge;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;

/**
 * Workbench dialog that guards unsaved reference-detail changes behind a local discard confirmation.
 */
public abstract class GuardedWorkbenchDialog extends WorkbenchDialog {

	/**
	 * Holds the discard prompt currently shown, so a second prompt is not stacked while one is
	 * open.
	 */
	private ConfirmDialog discardPrompt;

	private final Span requiredFieldsHint = new Span();
	/**
	 * Controls only the visibility of the unsaved badge.
	 */
	private final ValueSignal<Boolean> dirty = new ValueSignal<>(false);
	private final WorkbenchStatusBadge unsaved = new WorkbenchStatusBadge();

	/**
	 * Only styles the buttons and gives them icons; the caller attaches their click handlers.
	 */
	protected final void configureEditorActions(Button cancel, Button save) {
		cancel.addClassName("flow-reference-dialog-cancel");
		save.addClassName("flow-reference-dialog-save");
		cancel.setIcon(VaadinIcon.BAN.create());
		cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		save.setIcon(VaadinIcon.CHECK.create());
		save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
	}

	protected GuardedWorkbenchDialog(Component content) {
		this(content, "min(42rem, calc(100vw - 2rem))");
	}

	protected GuardedWorkbenchDialog(Component content, String desktopWidth) {
		super("", content);
		unsaved.addClassName("flow-reference-unsaved-status");
		unsaved.setSemanticVariant(BadgeVariant.WARNING);
		unsaved.addThemeVariants(BadgeVariant.SMALL);
		unsaved.bindVisible(dirty);
		unsaved.getElement().setAttribute("role", "status");
		unsaved.addClassName("ref-guarded-workbench-dialog-unsaved");
		getHeader().addComponentAsFirst(unsaved);
		translateStatus();
		setResizable(false);
		setDraggable(false);
		setCloseOnOutsideClick(false);
		// With a close-action listener registered, Esc no longer closes the dialog directly; it
		// calls the guarded close().
		addDialogCloseActionListener(e -> close());
		addClassName("workbench-dialog--responsive-editor");
		// Narrow windows get a full-screen editor
		Signal.effect(this, (EffectAction & Serializable) () -> {
			UI ui = getUI().orElse(UI.getCurrent());
			int width = ui == null ? 0 : ui.getPage().windowSizeSignal().get().width();
			boolean narrow = width > 0 && width <= 600;
			setWidth(narrow ? "100vw" : desktopWidth);
			setMaxWidth(narrow ? "100vw" : "calc(100vw - 2rem)");
			setHeight(narrow ? "100dvh" : null);
			setMaxHeight(narrow ? "100dvh" : "calc(100dvh - 2rem)");
		});
	}

	protected abstract boolean hasUnsavedChanges();

	public final boolean hasPendingChanges() {
		return hasUnsavedChanges();
	}

	protected final void setEditorDirty(boolean value) {
		dirty.set(value);
	}

	@Override
	protected void onLocaleChanged() {
		super.onLocaleChanged();
		translateStatus();
	}

	/**
	 * The same hint span is reused, so calling this again moves it into the new row.
	 */
	protected final Component createRequiredFieldsContext(Component context) {
		requiredFieldsHint.addClassName("workbench-dialog__required-note");
		VerticalLayout row = new VerticalLayout(requiredFieldsHint, context);
		row.setPadding(false);
		row.setSpacing(false);
		row.setAlignItems(FlexComponent.Alignment.START);
		row.setWidthFull();
		row.addClassName("ref-guarded-workbench-dialog-row");
		row.addClassName("workbench-dialog__context");
		return row;
	}

	private void translateStatus() {
		WorkbenchRequiredFieldsLegend.setText(requiredFieldsHint, this.i18n("form.required-note.reference").prefix("global.").get());
		requiredFieldsHint.getElement().setAttribute("aria-label", this.i18n("form.required-note").prefix("global.").get());
		unsaved.setText(this.i18n("form.unsaved.short").prefix("global.").get());
		unsaved.getElement().setAttribute("aria-label", this.i18n("form.unsaved").prefix("global.").get());
	}

	/**
	 * Routes the inherited Dialog.close() method through the guarded request so pending changes
	 * are confirmed before the dialog closes.
	 */
	@Override
	public void close() {
		requestClose(() -> {}, () -> {});
	}

	/**
	 * Asks the user before closing when the guarded editor has pending changes.
	 *
	 * @param closed followed only after the dialog has closed or after the user confirms discarding changes
	 * @param cancelled followed when the user keeps the changes or a discard prompt is already open
	 */
	public final void requestClose(Runnable closed, Runnable cancelled) {
		// A closed dialog, or one without changes, closes at once and runs closed.
		if (isOpened() && hasUnsavedChanges()) {
			// A second request while a prompt is open gets cancelled instead of another prompt.
			if (discardPrompt != null && discardPrompt.isOpened()) {
				cancelled.run();
				return;
			}
			// Discard closes through closeWithoutConfirmation, because plain close() would see the
			// unsaved changes again and prompt anew. Dismissing the prompt without a button also
			// runs cancelled, through the ConfirmDialog's opened-change listener.
			discardPrompt = new ConfirmDialog(
					this.i18n("dialog.confirm.unsaved.title").prefix("global.").get(),
					this.i18n("dialog.confirm.unsaved.message").prefix("global.").get(),
					this.i18n("button.discard").prefix("global.").get(),
					this.i18n("button.cancel").prefix("global.").get(),
					() -> { closeWithoutConfirmation(); closed.run(); },
					cancelled
			).withBalancedChrome(true);
			discardPrompt.open();
		} else {
			closeWithoutConfirmation();
			closed.run();
		}
	}

	/**
	 * Calls Dialog.close() directly, skipping the override and its check.
	 */
	protected final void closeWithoutConfirmation() {
		super.close();
	}
}
