/*
 * Immutable holder for a budget's surplus allocations, its household type and benchmark areas
 * keyed by Long id.
 */
package ch.horizon.finance.model.budget;

import java.util.List;
import java.util.Map;

public record BudgetPreferences(List<BudgetSurplusAllocation> allocations,
                                BudgetHouseholdType householdType,
                                Map<Long, BudgetBenchmarkArea> categoryAreas) {

    public BudgetPreferences(List<BudgetSurplusAllocation> allocations) {
        this(allocations, BudgetHouseholdType.UNSPECIFIED, Map.of());
    }

    /**
     * Replaces null arguments with an empty list, UNSPECIFIED or an empty map, and stores
     * unmodifiable copies so later changes to the passed collections do not leak in. List.copyOf
     * and Map.copyOf throw on null elements, keys or values.
     */
    public BudgetPreferences {
        allocations = allocations == null ? List.of() : List.copyOf(allocations);
        householdType = householdType == null ? BudgetHouseholdType.UNSPECIFIED : householdType;
        categoryAreas = categoryAreas == null ? Map.of() : Map.copyOf(categoryAreas);
    }

    public BudgetPreferences withAllocations(List<BudgetSurplusAllocation> values) {
        return new BudgetPreferences(values, householdType, categoryAreas);
    }

    public static BudgetPreferences empty() {
        return new BudgetPreferences(List.of());
    }
}
