/*
 * Opens a planning dialog for one entry in the budget's currency. On save it stores the entry
 * against the snapshot's id and the version it was opened with, then hands the snapshot returned
 * by the service to the caller.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.service.budget.BudgetCommandService;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.ui.finance.dialog.budget.BudgetDialog;

import java.util.function.Consumer;

final class BudgetEntryEditor {
	private BudgetEntryEditor() { /* utility class */ }

	static void open(String title, BudgetReferenceService references, BudgetCommandService commands,
			BudgetSnapshot snapshot, BudgetEntry entry, java.util.function.Consumer<BudgetSnapshot> saved) {
		BudgetItemFields fields = BudgetItemFields.planning(references, entry, snapshot.draft().currency());
		new BudgetDialog(title, fields, fields.binder(), () -> saved.accept(commands.saveEntry(snapshot.id(), snapshot.version(), fields.entry()))).open();
	}
}
