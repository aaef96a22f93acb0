package ch.horizon.finance.dto.consulting;

/**
 * Compact validation summary for dashboards.
 *
 * @param dataGapCount         total number of open data gaps
 * @param blockingDataGapCount number of blocking data gaps
 */
public record ConsultingCaseCheck(int dataGapCount, int blockingDataGapCount) {

    /**
     * The gap count skips RegulatoryParameterSet and INFO diagnostics, but the blocking count
     * filters neither, so it may exceed the gap count. Math.toIntExact throws above
     * Integer.MAX_VALUE.
     */
    public static ConsultingCaseCheck from(ValidationResult validation) {
        return new ConsultingCaseCheck(
                Math.toIntExact(validation.diagnostics().stream()
                        .filter(item -> !"RegulatoryParameterSet".equals(item.entityType()))
                        .filter(item -> item.severity() != ValidationDiagnostic.Severity.INFO)
                        .count()),
                Math.toIntExact(validation.diagnostics().stream().filter(ValidationDiagnostic::blocking).count())
        );
    }
}
