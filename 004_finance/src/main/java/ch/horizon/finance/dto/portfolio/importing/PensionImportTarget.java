/*
 * An import destination, given by a person, an existing portfolio or a new name, together with the
 * values to write.
 */
package ch.horizon.finance.dto.portfolio.importing;

import java.util.List;

public record PensionImportTarget(
        String key,
        Long personId,
        Long portfolioId,
        String newName,
        boolean linkPerson,
        List<PensionImportValue> values
) {
    public PensionImportTarget {
        // A null value list becomes an empty list.
        values = values == null ? List.of() : List.copyOf(values);
    }
}
