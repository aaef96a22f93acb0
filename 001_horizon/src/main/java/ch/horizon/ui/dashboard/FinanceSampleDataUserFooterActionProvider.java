/*
 * Supplies a single footer button that opens the sample-data dialog. The dialog receives a
 * callback that redraws the first dashboard found in the current UI. The label is translated
 * through the current UI and is the raw key when there is none. @Order(300) is the value Spring
 * uses when it sorts the providers of this type.
 */
package ch.horizon.ui.dashboard;

import ch.horizon.shell.layout.UserFooterActionProvider;
import ch.horizon.ui.dialog.FinanceSampleDataDialogFactory;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.Optional;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Adds a sample-data entry to the user footer that opens the sample-data dialog and refreshes the visible dashboard
 * afterwards.
 */
@Service
@Order(300)
public class FinanceSampleDataUserFooterActionProvider implements UserFooterActionProvider {

	private final FinanceSampleDataDialogFactory dialogFactory;

	public FinanceSampleDataUserFooterActionProvider(FinanceSampleDataDialogFactory dialogFactory) {
		this.dialogFactory = dialogFactory;
	}

	@Override
	public Optional<Component> createUserFooterAction() {
		final var icon = VaadinIcon.DATABASE.create();
		// One translated label serves as visible text, aria label and tooltip.
		final String label = translate("sample.data.menu");
		final var action = new Button(label, icon);
		action.setAriaLabel(label);
		action.setTooltipText(label);
		action.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
		action.addClassNames("user-footer-action", "user-footer-sample-data-action", "cursor-pointer");
		action.addClickListener(event ->
				dialogFactory.open(this::refreshDashboard));
		// Always returns a button; this provider never opts out.
		return Optional.of(action);
	}

	private void refreshDashboard() {
		final var ui = UI.getCurrent();
		// Does nothing when no UI is current at the time the callback runs.
		if (ui != null) {
			FinanceSampleDataUiSupport.refreshDashboard(ui);
		}
	}

	private String translate(String key) {
		final var ui = UI.getCurrent();
		// Returns the key itself when no UI is current.
		return ui != null ? ui.getTranslation(key) : key;
	}
}
