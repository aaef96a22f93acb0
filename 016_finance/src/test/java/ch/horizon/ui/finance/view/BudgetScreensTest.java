/*
 * Tests the budget screens for a customer with the budget feature who owns one budget, saved
 * through the service before each test. The budget, analysis and comparison screens are checked by
 * the BudgetSummary selected in a combo box, while accounts and categories use the shared open,
 * fill and save steps. Two tests go further: one creates a second budget through a dialog, the
 * other picks a category from a tree picker and reads the picker's accessible label.
 */
package ch.horizon.ui.finance.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.budget.BudgetDraft;
import ch.horizon.finance.dto.budget.BudgetOption;
import ch.horizon.finance.dto.budget.BudgetSummary;
import ch.horizon.finance.model.budget.BudgetCategoryUsage;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.finance.service.budget.BudgetService;
import ch.horizon.ui.base.workbench.WorkbenchTreePicker;
import ch.horizon.ui.finance.FinanceScreenTest;
import ch.horizon.ui.finance.view.budget.BudgetAccountView;
import ch.horizon.ui.finance.view.budget.BudgetAnalysisView;
import ch.horizon.ui.finance.view.budget.BudgetCategoryView;
import ch.horizon.ui.finance.view.budget.BudgetComparisonView;
import ch.horizon.ui.finance.view.budget.BudgetView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.treegrid.TreeGrid;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

/**
 * The budget screens, each opened by a customer with one budget of its own.
 */
class BudgetScreensTest extends FinanceScreenTest {

    @Autowired
    BudgetService budgets;
    @Autowired
    BudgetReferenceService references;

    @BeforeEach
    void signInWithBudget() {
        signIn("FINANCE_BUDGET");
        // Saved through the service rather than a screen, so every test starts with this one
        // budget and no accounts or categories.
        budgets.save(null, null, new BudgetDraft("Household", 2026, Currency.CHF, List.of()));
    }

    @Test
    void budgetsAreListedAndSaved() {
        navigate(BudgetView.class);
        // With one budget the screen already has it selected.
        assertEquals("Household", shownBudget().name());
        press("budget.createAnother");
        // press opened the dialog. single() requires it to be the only dialog open.
        Dialog dialog = $(Dialog.class).single();
        fill(dialog, "name", "Holiday");
        // The dialog's confirm action is the only button with the primary theme.
        test($(Button.class).from(dialog).withTheme("primary").single()).click();
        // Reads back through the service rather than the screen. Sorting makes the check
        // independent of the order the service returns.
        assertEquals(List.of("Holiday", "Household"), budgets.list("", false, PageRequest.of(0, 10)).stream()
                .map(BudgetSummary::name).sorted().toList());
    }

    @Test
    void analysisAndComparisonShowTheBudget() {
        navigate(BudgetAnalysisView.class);
        assertEquals("Household", shownBudget().name());
        navigate(BudgetComparisonView.class);
        assertEquals("Household", shownBudget().name());
    }

    @Test
    void accountsAreListedAndSaved() {
        open(BudgetAccountView.class, 0);
        fill("name", "Everyday");
        saveAndExpect(1);
    }

    @Test
    void categoriesAreListedAndSaved() {
        open(BudgetCategoryView.class, 0);
        fill("name", "Salary");
        fill("usage", BudgetCategoryUsage.INCOME);
        saveAndExpect(1);
    }

    @SuppressWarnings("unchecked")
    private BudgetSummary shownBudget() {
        // Finds the screen's budget picker as the single combo box whose value is a BudgetSummary.
        // This also fails when no budget is selected.
        return ((ComboBox<BudgetSummary>) $(ComboBox.class).withCondition(box -> box.getValue() instanceof BudgetSummary)
                .single()).getValue();
    }

    @Test
    void theCategoryPickerNamesTheChosenCategory() {
        // Created before navigation so the picker already has it when the screen loads; the test
        // expects it in the first row.
        BudgetOption rent = references.createCategory("Rent", BudgetDirection.EXPENSE);
        navigate(BudgetView.class);
        press("expense.add");
        WorkbenchTreePicker<?> picker = $(WorkbenchTreePicker.class).single();
        // A double click on the first row chooses that category.
        test($(TreeGrid.class).from(picker).single()).doubleClickRow(0);
        assertEquals(rent.id(), ((BudgetOption) picker.getValue()).id());
        // The toggle is told apart from the picker's other buttons by aria-haspopup="dialog". Its
        // accessible label must end with ": Rent", and the label itself serves as the failure
        // message.
        Button toggle = $(Button.class).from(picker)
                .withCondition(button -> "dialog".equals(button.getElement().getAttribute("aria-haspopup"))).single();
        assertTrue(toggle.getAriaLabel().orElseThrow().endsWith(": Rent"), toggle.getAriaLabel().orElseThrow());
    }
}
