/*
 * Checks that the keys of the positions and of their direct children are unique across the whole
 * list. It then summarizes the budget through BudgetCalculator from every position's leaves.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.finance.dto.budget.BudgetPlanningPosition;
import ch.horizon.finance.dto.budget.BudgetPlanningSummary;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BudgetPlanningValidator {

    private BudgetPlanningValidator() {
    }

    public static BudgetPlanningSummary summarize(List<BudgetPlanningPosition> positions) {
        var keys = new HashSet<String>();
        for (var position : positions) {
            register(keys, position.key());
            for (var child : position.children()) {
                register(keys, child.key());
            }
        }
        return BudgetCalculator.summarize(positions.stream()
                                                  .flatMap(position -> position.leaves().stream())
                                                  .toList());
    }

    /**
     * HashSet.add returns false for a key already seen, which aborts with the duplicate error; a
     * null key is registered once like any other value.
     */
    private static void register(Set<String> keys, String key) {
        if (!keys.add(key)) {
            throw new IllegalArgumentException("budget.validation.duplicate");
        }
    }
}
