package ch.horizon.ui.base.dialog;

import com.vaadin.flow.component.dialog.Dialog;

import java.util.Objects;

/**
 * Applies shared dialog chrome without changing Vaadin's underlying dialog behavior.
 */
public final class DialogThemeSupport {

	public static final String SHARED_CLASS_NAME = "horizon-dialog";

	private DialogThemeSupport() {
	}

	/**
	 * Only adds the shared CSS class and throws NullPointerException for a null dialog. Adding it
	 * twice leaves one class.
	 */
	public static void applySharedChrome(Dialog dialog) {
		Objects.requireNonNull(dialog, "dialog must not be null");
		dialog.addClassName(SHARED_CLASS_NAME);
	}

}
