/*
 * Shows a changelog in a workbench dialog. It has two modes: a plain view, or a view with a
 * primary acknowledge button in the footer that runs a callback and then closes the dialog.
 */
package ch.horizon.system.ui.dialog;

import ch.horizon.ui.base.dialog.WorkbenchDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;

public class ChangelogDialog extends WorkbenchDialog {

	/**
	 * View-only variant, so no footer button is added.
	 */
	public ChangelogDialog(String title, Component content) {
		this(title, content, null, false);
	}

	public ChangelogDialog(String title, Component content, Runnable onAcknowledge) {
		this(title, content, onAcknowledge, true);
	}

	private ChangelogDialog(String title, Component content, Runnable onAcknowledge, boolean acknowledgeMode) {
		super(title, content);
		addClassName("changelog-dialog");
		// Only dialogs that require acknowledgement get the confirm button in the footer
		if (acknowledgeMode) {
			// The callback runs before close(). A null callback still produces a button, and that
			// button only closes the dialog.
			Button acknowledgeButton = new Button(i18n("button.acknowledge").get(), VaadinIcon.CHECK.create(), event -> {
				if (onAcknowledge != null) {
					onAcknowledge.run();
				}
				close();
			});
			acknowledgeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			acknowledgeButton.addClassName("changelog-dialog__acknowledge");
			getFooter().add(acknowledgeButton);
		}
	}

	@Override
	public String getI18nPrefix() {
		return "system.changelog.dialog.";
	}
}
