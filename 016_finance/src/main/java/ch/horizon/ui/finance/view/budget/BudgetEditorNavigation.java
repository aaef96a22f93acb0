/*
 * Keeps a route change from silently losing edits in any open budget dialog found in the current
 * UI's component tree.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.finance.dialog.budget.BudgetDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.router.BeforeLeaveEvent;

import java.util.List;
import java.util.stream.Stream;

final class BudgetEditorNavigation {
	private BudgetEditorNavigation() { /* utility class */ }

	/// Postpones navigation while an open budget editor has unsaved changes and
	/// discards unchanged editors without issuing a confirmation.
	static void beforeLeave(Component owner, BeforeLeaveEvent event, String title, String body, String discard, String cancel) {
		// Collects every opened BudgetDialog below the UI. The list is empty when the owner is not
		// attached, because getUI() is then empty.
		List<BudgetDialog> editors = owner.getUI().stream().flatMap(BudgetEditorNavigation::editors).toList();
		// When nothing is unsaved, the editors are closed and navigation continues without a
		// prompt.
		if (editors.stream().noneMatch(BudgetDialog::hasUnsavedChanges)) { editors.forEach(BudgetDialog::discard); return; }
		// The navigation is held until the user confirms, and only confirming discards the editors
		// and resumes it. Cancelling leaves the page and its editors open.
		final BeforeLeaveEvent.ContinueNavigationAction continuation = event.postpone();
		new ConfirmDialog(title, body, discard, cancel, () -> { editors.forEach(BudgetDialog::discard); continuation.proceed(); }).open();
	}

	private static Stream<BudgetDialog> editors(Component component) {
		// The search is depth-first, and the children of a closed dialog are still searched.
		Stream<BudgetDialog> self = component instanceof BudgetDialog dialog && dialog.isOpened() ? Stream.of(dialog) : Stream.empty();
		return Stream.concat(self, component.getChildren().flatMap(BudgetEditorNavigation::editors));
	}
}
