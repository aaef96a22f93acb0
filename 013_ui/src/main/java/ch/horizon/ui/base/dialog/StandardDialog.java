package ch.horizon.ui.base.dialog;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.Arrays;

/**
 * Base class for dialogs with a header close button, wrapped content and footer actions, to align all Dialogs
 * with the same behaviour and appearance.<p>
 *   Usage in Component
 * <pre>
 * var dialog = new MyEditDialog();
 * dialog.open()
 * </pre>
 * <pre>
 *     public class MyEditDialog extends StandardDialog {
 *         public MyEditDialog() {
 *             super(
 *                     "Dialog Title",
 *                     form or layout or markdown component,
 *                     new Button("My Action",(e) -> {
 *                         // process custom action.
 *                     }));
 *         }
 *     }
 * </pre>
 */
public abstract class StandardDialog extends BaseDialog {

	private final Button headerCloseButton;

	/**
	 * Do not use this class as is, create your own Dialog in derived class
	 *
	 * @param title         the dialog header title
	 * @param content       the content which should be contained in the dialog
	 * @param footerActions list of buttons to be added to the footer (right-side)
	 */
	public StandardDialog(String title, Component content, Button ... footerActions) {
		// Visual modality, unlike the strict modality of the entity and confirm dialogs.
		setModality(ModalityMode.VISUAL);
		DialogThemeSupport.applySharedChrome(this);
		addClassName("standard-dialog");
		this.setHeaderTitle(title);
		headerCloseButton = new Button(VaadinIcon.CLOSE.create(),
				(ComponentEventListener<ClickEvent<Button>>) event -> close());
		headerCloseButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
		headerCloseButton.addClassName("standard-dialog__header-close");
		this.getHeader().add(headerCloseButton);
		// Translated at construction because the locale effect runs only from first attach.
		translateHeaderCloseButton();
		VerticalLayout contentLayout = new VerticalLayout(content);	// wrap the given content in a vertical layout
		contentLayout.setPadding(false);
		contentLayout.setSpacing(true);
		contentLayout.setSizeFull();
		add(contentLayout);
		// A null varargs array is tolerated; null entries inside it are still passed to the
		// footer.
		if (footerActions != null) {
			Arrays.stream(footerActions).forEach(button -> this.getFooter().add(button));
		}
		// 600px wide but never over 90% of the viewport; max height leaves 1rem above and below.
		setWidth("600px");
		setMaxWidth("90vw");
		setMaxHeight("calc(100dvh - 2rem)");
		setResizable(true);
		setDraggable(true);
	}

	/** Enables or disables the close button in the dialog header. */
	protected void setHeaderCloseButtonEnabled(boolean enabled) {
		// Only the button is affected; Esc and outside clicks keep their own settings.
		headerCloseButton.setEnabled(enabled);
	}

	@Override
	protected void onLocaleChanged() {
		// Keeps the base locale handling before retranslating the close button.
		super.onLocaleChanged();
		translateHeaderCloseButton();
	}

	private void translateHeaderCloseButton() {
		String closeLabel = this.i18n("button.close").prefix("global.").get();
		headerCloseButton.setTooltipText(closeLabel);
		headerCloseButton.setAriaLabel(closeLabel);
	}
}
