/*
 * Finds the first dashboard view in a component tree, depth-first, and calls its refresh.
 */
package ch.horizon.ui.dashboard;

import ch.horizon.ui.base.dashboard.AbstractDashboardView;

import com.vaadin.flow.component.Component;

public final class FinanceSampleDataUiSupport {

	private FinanceSampleDataUiSupport() {
	}

	/**
	 * Depth-first scans for the first dashboard, then calls its
	 * public redraw.
	 */
	public static void refreshDashboard(Component root) {
		refreshFirstDashboard(root);
	}

	private static boolean refreshFirstDashboard(Component component) {
		if (component instanceof AbstractDashboardView dashboardView) {
			dashboardView.refreshDashboard();
			return true;
		}
		// anyMatch stops at the first child subtree that returns true. Children of a found
		// dashboard are not searched, and the false returned when no dashboard exists is ignored
		// by refreshDashboard.
		return component.getChildren().anyMatch(FinanceSampleDataUiSupport::refreshFirstDashboard);
	}
}
