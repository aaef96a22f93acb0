/*
 * Selectable account or category option for budget forms. The shorter constructors chain down,
 * filling version, icon and parentId with null.
 */
package ch.horizon.finance.dto.budget;

import ch.horizon.finance.model.budget.BudgetCategoryUsage;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetIcon;

public record BudgetOption(Long id, String label, boolean archived, BudgetDirection direction, BudgetCategoryUsage usage, Long parentId, BudgetIcon icon, Integer version) {
    public BudgetOption(Long id, String label, boolean archived, BudgetDirection direction, BudgetCategoryUsage usage, Long parentId, BudgetIcon icon) {
        this(id, label, archived, direction, usage, parentId, icon, null);
    }

    public BudgetOption(Long id, String label, boolean archived, BudgetDirection direction, BudgetCategoryUsage usage, Long parentId) {
        this(id, label, archived, direction, usage, parentId, null);
    }

    /**
     * Derives usage from the given direction through BudgetCategoryUsage.of, so a direction-only
     * option still has a usage.
     */
    public BudgetOption(Long id, String label, boolean archived, BudgetDirection direction) {
        this(id, label, archived, direction, BudgetCategoryUsage.of(direction), null);
    }

    /**
     * Returns false when usage is null; otherwise the usage decides.
     */
    public boolean supports(BudgetDirection value) {
        return usage != null && usage.supports(value);
    }
}
