/*
 * Holds one analysis group's label, direction, totals and entries; the constructor copies entries
 * into an unmodifiable list and rejects null elements.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.model.budget.BudgetDirection;

import java.math.BigDecimal;
import java.util.List;

public record BudgetAnalysisRow(String label, BudgetDirection direction, BigDecimal annual,
                                BigDecimal monthly, int unknownCount, List<BudgetEntry> entries) {

    public BudgetAnalysisRow {
        entries = List.copyOf(entries);
    }
}
