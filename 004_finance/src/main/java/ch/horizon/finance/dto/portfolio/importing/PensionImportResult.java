/*
 * Counts of created, updated and unchanged values from one import, plus the affected portfolio
 * ids.
 */
package ch.horizon.finance.dto.portfolio.importing;

import java.util.List;

public record PensionImportResult(
        int createdValues,
        int updatedValues,
        int unchangedValues,
        List<Long> portfolioIds
) {
    public PensionImportResult {
        // The id list is copied unmodifiable, and a null list throws.
        portfolioIds = List.copyOf(portfolioIds);
    }
}
