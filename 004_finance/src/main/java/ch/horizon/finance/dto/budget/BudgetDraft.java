/*
 * Editable content of a budget (name, reference year, currency, entries and linked persona ids),
 * held in unmodifiable copies.
 */
package ch.horizon.finance.dto.budget;

import ch.horizon.core.model.Currency;

import java.util.List;
import java.util.Set;

public record BudgetDraft(String name, int referenceYear, Currency currency, List<BudgetEntry> entries, Set<Long> personaIds) {
    public BudgetDraft(String name, int referenceYear, Currency currency, List<BudgetEntry> entries) {
        this(name, referenceYear, currency, entries, Set.of());
    }

    /**
     * List.copyOf and Set.copyOf throw on a null collection or null element, so both entries and
     * personaIds must be non-null.
     */
    public BudgetDraft {
        entries = List.copyOf(entries);
        personaIds = Set.copyOf(personaIds);
    }
}
