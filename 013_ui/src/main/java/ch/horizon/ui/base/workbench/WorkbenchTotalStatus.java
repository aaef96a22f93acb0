/*
 * Shows a status region with a total text and a status badge; setSummary replaces both at once and
 * hides the badge when its text is blank.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

public final class WorkbenchTotalStatus extends Div {
	private final Span total = new Span();
	private final WorkbenchStatusBadge state = new WorkbenchStatusBadge();

	public WorkbenchTotalStatus() {
		addClassName("flow-workbench-total-status");
		getElement().setAttribute("role", "status");
		addClassName("ref-workbench-total-status-surface");
		total.addClassName("ref-workbench-total-status-total");
		add(total, state);
	}

	public void setSummary(String totalText, String stateText, BadgeVariant variant) {
		total.setText(totalText);
		state.setText(stateText);
		// stateText must not be null, since isBlank is called on it.
		state.setVisible(!stateText.isBlank());
		state.setSemanticVariant(variant);
	}
}
