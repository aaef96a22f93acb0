/*
 * One imported value for a target, with the id, version and amount of an existing snapshot when
 * there is one.
 */
package ch.horizon.finance.dto.portfolio.importing;

import java.math.BigDecimal;

public record PensionImportRow(
        String targetKey,
        PensionImportValue value,
        Long snapshotId,
        Integer snapshotVersion,
        BigDecimal previousAmount
) {
    /**
     * compareTo makes 100.0 and 100.00 equal. A null previous amount never counts as unchanged.
     */
    public boolean unchanged() {
        return previousAmount != null && previousAmount.compareTo(value.amount()) == 0;
    }

    /**
     * A conflict is an existing snapshot whose amount differs.
     */
    public boolean conflict() {
        return snapshotId != null && !unchanged();
    }
}
