/*
 * Immutable node for one budget category; parentId lets callers rebuild the category tree, and the
 * six-argument constructor leaves icon null.
 */
package ch.horizon.finance.dto.budget;

import ch.horizon.finance.model.budget.BudgetCategoryUsage;
import ch.horizon.finance.model.budget.BudgetIcon;

public record BudgetCategoryNode(Long id, int version, String label, BudgetCategoryUsage usage, Long parentId, boolean archived, BudgetIcon icon) {
    public BudgetCategoryNode(Long id, int version, String label, BudgetCategoryUsage usage, Long parentId, boolean archived) {
        this(id, version, label, usage, parentId, archived, null);
    }
}
