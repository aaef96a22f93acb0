/*
 * A single dated amount, identified by a key, read during import.
 */
package ch.horizon.finance.dto.portfolio.importing;

import java.math.BigDecimal;
import java.time.LocalDate;

public record PensionImportValue(String key, LocalDate date, BigDecimal amount) {
}
