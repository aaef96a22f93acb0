/*
 * Read model of a stored budget: its draft and computed summary, id-keyed lookup maps for
 * accounts, categories and personas, and display preferences.
 */
package ch.horizon.finance.dto.budget;

import ch.horizon.finance.model.budget.BudgetPreferences;

import java.util.Map;

public record BudgetSnapshot(Long id, int version, boolean archived, BudgetDraft draft, BudgetPlanningSummary summary,
                             Map<Long, BudgetOption> accounts, Map<Long, BudgetOption> categories, Map<Long, String> personas,
                             BudgetPreferences preferences) {
    public BudgetSnapshot {
        // Null preferences become BudgetPreferences.empty(); the maps are copied and must not be
        // null or hold null keys or values.
        preferences = preferences == null ? BudgetPreferences.empty() : preferences;
        accounts = Map.copyOf(accounts);
        categories = Map.copyOf(categories);
        personas = Map.copyOf(personas);
    }

    /**
     * Defaults preferences to BudgetPreferences.empty().
     */
    public BudgetSnapshot(Long id, int version, boolean archived, BudgetDraft draft, BudgetPlanningSummary summary,
                          Map<Long, BudgetOption> accounts, Map<Long, BudgetOption> categories, Map<Long, String> personas) {
        this(id, version, archived, draft, summary, accounts, categories, personas, BudgetPreferences.empty());
    }

    /**
     * Defaults personas to an empty map, then preferences through the constructor above.
     */
    public BudgetSnapshot(Long id, int version, boolean archived, BudgetDraft draft, BudgetPlanningSummary summary,
                          Map<Long, BudgetOption> accounts, Map<Long, BudgetOption> categories) {
        this(id, version, archived, draft, summary, accounts, categories, Map.of());
    }
}
