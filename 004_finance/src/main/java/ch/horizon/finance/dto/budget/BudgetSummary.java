package ch.horizon.finance.dto.budget;

import java.util.Map;

/**
 * Lightweight budget overview data.
 *
 * @param id budget identifier.
 * @param name budget name.
 * @param referenceYear reference year.
 * @param archived archive status.
 * @param personas persona names by identifier.
 */
public record BudgetSummary(Long id, String name, int referenceYear, boolean archived, Map<Long, String> personas) {
    public BudgetSummary {
        // Immutable copy; a null map throws, so omit personas with the shorter constructor.
        personas = Map.copyOf(personas);
    }

    public BudgetSummary(Long id, String name, int referenceYear, boolean archived) {
        this(id, name, referenceYear, archived, Map.of());
    }
}
