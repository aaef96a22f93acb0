/*
 * Shows a busy indicator that the user cannot dismiss: an indeterminate progress bar above a
 * message, in a narrow dialog. The static open creates and shows one in a single call and returns
 * it, so the caller can update the title or message and close it later.
 */
package ch.horizon.ui.base.dialog;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;

/**
 * Busy indicator dialog with an indeterminate progress bar and a message.
 */
public class BusyDialog extends BaseDialog {

	private final Span messageSpan = new Span();

	public BusyDialog(String title, String message) {
		initialize(title, message);
	}

	public static BusyDialog open(String title, String message) {
		BusyDialog dialog = new BusyDialog(title, message);
		dialog.open();
		return dialog;
	}

	public void setBusyTitle(String title) {
		setHeaderTitle(title);
	}

	public void setMessage(String message) {
		messageSpan.setText(message);
	}

	private void initialize(String title, String message) {
		setModality(ModalityMode.VISUAL);
		DialogThemeSupport.applySharedChrome(this);
		addClassName("busy-dialog");
		setHeaderTitle(title);
		// Esc and outside clicks cannot close the dialog, so only code that holds the instance can
		// close it.
		setCloseOnEsc(false);
		setCloseOnOutsideClick(false);
		// The width is fixed at 360px but is capped at the viewport width minus 2rem on small
		// screens.
		setWidth("360px");
		setMaxWidth("calc(100vw - 2rem)");

		ProgressBar progressBar = new ProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setWidthFull();
		progressBar.addClassName("busy-dialog__progress");

		messageSpan.setText(message);
		messageSpan.addClassName("busy-dialog__message");

		// Padding and spacing are off and items stretch, so the bar spans the full width above the
		// message.
		VerticalLayout content = new VerticalLayout(progressBar, messageSpan);
		content.addClassName("busy-dialog__content");
		content.setPadding(false);
		content.setSpacing(false);
		content.setAlignItems(FlexComponent.Alignment.STRETCH);
		content.setWidthFull();

		add(content);
	}

	@Override
	public String getI18nPrefix() {
		return I18N_PREFIX_GLOBAL + "dialog.busy.";
	}
}
