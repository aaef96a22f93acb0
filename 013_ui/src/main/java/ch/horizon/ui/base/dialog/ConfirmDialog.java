/*
 * Asks the user to confirm or cancel an action and runs exactly one of two callbacks for each
 * opening. By default the confirm button is styled as destructive, with a trash icon and error
 * colour; withNonDestructiveConfirmation restyles it afterwards. A completed flag, shared by both
 * button handlers and the opened-change listener, makes dismissing the dialog without a button
 * count as cancel.
 */
package ch.horizon.ui.base.dialog;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;

public class ConfirmDialog extends BaseDialog {

	private final String title;
	private final String message;
	private final String confirmText;
	private final String cancelText;
	private final Runnable onConfirm;
	private final Runnable onCancel;
	/**
	 * True once a callback has run for the current opening; reset to false whenever the dialog
	 * opens.
	 */
	private boolean completed;
	/**
	 * Kept so withNonDestructiveConfirmation can restyle the button after construction.
	 */
	private Button confirmAction;

	/**
	 * Without an explicit cancel callback, cancelling does nothing.
	 */
	public ConfirmDialog(String title, String message, String confirmText, String cancelText, Runnable onConfirm) {
		this(title, message, confirmText, cancelText, onConfirm, () -> {});
	}

	public ConfirmDialog(String title, String message, String confirmText, String cancelText,
	                     Runnable onConfirm, Runnable onCancel) {
		this.title = title;
		this.message = message;
		this.confirmText = confirmText;
		this.cancelText = cancelText;
		this.onConfirm = onConfirm;
		this.onCancel = onCancel;

		initialize();
	}

	public static ConfirmDialog createDelete(String title, String message, String confirmText, String cancelText, Runnable onConfirm) {
		return new ConfirmDialog(title, message, confirmText, cancelText, onConfirm);
	}

	public ConfirmDialog withBalancedChrome(boolean enabled) {
		setClassName("confirm-dialog--balanced", enabled);
		return this;
	}

	public ConfirmDialog withNonDestructiveConfirmation() {
		confirmAction.setIcon(VaadinIcon.CHECK.create());
		confirmAction.removeThemeVariants(ButtonVariant.LUMO_ERROR);
		return this;
	}

	private void initialize() {
		setModality(ModalityMode.STRICT);
		DialogThemeSupport.applySharedChrome(this);
		addClassName("confirm-dialog");
		setWidth("min(46rem, calc(100vw - 2rem))");
		setMaxWidth("calc(100vw - 2rem)");
		this.setHeaderTitle(title);
		Div content = new Div();
		content.addClassName("confirm-dialog__content");
		Paragraph messageCopy = new Paragraph(message);
		messageCopy.addClassName("confirm-dialog__assessment-copy");

		Button confirmButton = new Button(confirmText, VaadinIcon.TRASH.create());
		this.confirmAction = confirmButton;
		confirmButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
		confirmButton.addClassName("confirm-dialog__confirm");
		// completed is set before close(), so the closing event that follows does not also run
		// onCancel.
		confirmButton.addClickListener(e -> {
			completed = true;
			onConfirm.run();
			close();
		});

		Button cancelButton = new Button(cancelText, VaadinIcon.BAN.create());
		cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		cancelButton.addClassName("confirm-dialog__cancel");
		cancelButton.addClickListener(e -> {
			completed = true;
			onCancel.run();
			close();
		});
		// Closing the dialog without choosing an action counts as cancel
		addOpenedChangeListener(event -> {
			if (event.isOpened()) {
				completed = false;
			} else if (!event.isOpened() && !completed) {
				completed = true;
				onCancel.run();
			}
		});

		content.add(messageCopy);
		this.add(content);
		// Cancel is added before confirm, so it comes first in the footer.
		getFooter().add(cancelButton, confirmButton);
	}

	@Override
	public String getI18nPrefix() {
		return I18N_PREFIX_GLOBAL + "dialog.confirm.";
	}
}
