package ch.horizon.ui.finance.view.budget;

import ch.horizon.ui.base.dialog.WorkbenchDialog;

import com.vaadin.flow.component.Component;

/** Dialog on the shared workbench shell, labelled with the budget prefix. */
final class BudgetReferenceUsageDialog extends WorkbenchDialog {

    BudgetReferenceUsageDialog(String title, Component content) {
        super(title, content);
    }

    /**
     * Dialog texts resolve under the same "budget." prefix that the usage panel uses.
     */
    @Override
    public String getI18nPrefix() {
        return "budget.";
    }
}
