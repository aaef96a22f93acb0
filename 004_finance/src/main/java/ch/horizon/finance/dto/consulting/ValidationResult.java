/*
 * Holds an immutable list of diagnostics and derives validity from it: a result is valid exactly
 * when filtering for blocking diagnostics leaves an empty list.
 */
package ch.horizon.finance.dto.consulting;

import java.util.List;

/**
 * Diagnostics of one projection check. The result is valid when none of them is blocking.
 */
public record ValidationResult(List<ValidationDiagnostic> diagnostics) {

    public ValidationResult {
        // Null becomes an empty list and any other list is copied, so later changes by the caller
        // never reach the record.
        diagnostics = diagnostics == null ? List.of() : List.copyOf(diagnostics);
    }

    public boolean isValid() {
        return blockingDiagnostics().isEmpty();
    }

    public List<ValidationDiagnostic> blockingDiagnostics() {
        return diagnostics.stream().filter(ValidationDiagnostic::blocking).toList();
    }
}
