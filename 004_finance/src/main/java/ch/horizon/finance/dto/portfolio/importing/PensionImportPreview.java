/*
 * Immutable preview of a pension import: targets, rows and portfolio version numbers keyed by
 * portfolio id.
 */
package ch.horizon.finance.dto.portfolio.importing;

import java.util.List;
import java.util.Map;

public record PensionImportPreview(
        List<PensionImportTarget> targets,
        List<PensionImportRow> rows,
        Map<Long, Integer> portfolioVersions
) {
    /**
     * List.copyOf and Map.copyOf give unmodifiable copies and throw on a null collection or a null
     * element.
     */
    public PensionImportPreview {
        targets = List.copyOf(targets);
        rows = List.copyOf(rows);
        portfolioVersions = Map.copyOf(portfolioVersions);
    }
}
