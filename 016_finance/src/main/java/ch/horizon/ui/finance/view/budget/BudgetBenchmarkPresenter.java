/*
 * Sums planned monthly amounts per benchmark area and pairs them with the catalog references for
 * the snapshot's household type. Only expense entries that are not groups are counted. Each
 * entry's area is resolved through explicit category mappings, inheriting from parent categories.
 * An entry whose category resolves to no area counts as unmapped, while entries mapped to EXCLUDED
 * or without an amount are skipped silently.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.model.budget.BudgetBenchmarkArea;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.service.budget.BudgetBenchmarkCatalog;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;

/** Maps non-group expenses to benchmark areas and compares only areas that have a reference. */
public final class BudgetBenchmarkPresenter {

    private BudgetBenchmarkPresenter() {
    }

    public record Comparison(BudgetBenchmarkCatalog.Reference reference, BigDecimal plannedMonthly) {
    }

    public record Result(int unmappedItems, List<Comparison> comparisons) {
    }

    public static Result present(BudgetSnapshot snapshot) {
        var planned = new EnumMap<BudgetBenchmarkArea, BigDecimal>(BudgetBenchmarkArea.class);
        var unmapped = 0;
        for (var entry : snapshot.draft().entries()) {
            // Group and income entries are ignored entirely, so they count neither as planned nor
            // as unmapped.
            if (entry.group() || entry.direction() != BudgetDirection.EXPENSE) {
                continue;
            }
            var area = area(snapshot, entry.categoryId());
            if (area == null) {
                unmapped++;
            } else if (area != BudgetBenchmarkArea.EXCLUDED && entry.amount() != null) {
                // Uses the summary's monthly amount for the entry key, and merge adds entries
                // sharing an area, so 300 and 120 in one area give 420.
                planned.merge(area, snapshot.summary().monthlyAmounts().get(entry.key()),
                        BigDecimal::add);
            }
        }
        // Keeps catalog order and drops references for areas with no planned amount, so an area
        // with planning but no reference yields no comparison.
        return new Result(unmapped, BudgetBenchmarkCatalog.references(
                snapshot.preferences().householdType()).stream()
                .filter(reference -> planned.containsKey(reference.area()))
                .map(reference -> new Comparison(reference, planned.get(reference.area())))
                .toList());
    }

    public static BudgetBenchmarkArea area(
            BudgetSnapshot snapshot,
            Long categoryId) {
        // Walks up the category parents until an explicit mapping is found; guards against cycles.
        var seen = new HashSet<Long>();
        // A null category, an unknown parent or a repeated id ends the walk with null. For
        // example, A pointing to B and B back to A, with neither mapped, returns null after two
        // steps.
        while (categoryId != null && seen.add(categoryId)) {
            var explicit = snapshot.preferences().categoryAreas().get(categoryId);
            if (explicit != null) {
                return explicit;
            }
            var category = snapshot.categories().get(categoryId);
            categoryId = category == null ? null : category.parentId();
        }
        return null;
    }
}
