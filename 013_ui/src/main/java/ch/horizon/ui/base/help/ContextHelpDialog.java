/*
 * Shows help content in a dialog built from the given title and content, and adds a primary close
 * button to its footer that closes the dialog.
 */
package ch.horizon.ui.base.help;

import ch.horizon.ui.base.dialog.StandardDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;

public class ContextHelpDialog extends StandardDialog {

    public ContextHelpDialog(String title, Component content) {
        super(title, content);

        // The button label is looked up under the shared global button key prefix, not under this
        // dialog's own prefix returned below.
        var closeButton = new Button(i18n("close").prefix("global.button.").get(), VaadinIcon.CLOSE.create(), e -> close());
        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        getFooter().add(closeButton);
    }

    @Override
    public String getI18nPrefix() {
        return "context.help.dialog.";
    }
}
