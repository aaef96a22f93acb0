package ch.horizon.ui.finance.view.portfolio.importing;

import ch.horizon.finance.dto.portfolio.importing.PensionImportValue;

/**
 * Display and validation metadata for one browser-provided file value.
 *
 * @param key The file-local row identifier.
 * @param group The file group identifier.
 * @param personLabel The person label given in the file.
 * @param provider The provider display name from the file.
 * @param value The value passed on for import.
 * @param problem The validation problem, absent when the value is usable.
 */
public record PensionFileValue(String key, String group, String personLabel, String provider,
                               PensionImportValue value, String problem) {

    /**
     * Checks whether the value has no validation problem.
     */
    public boolean usable() {
        // The codec sets problem to "example", "missing", "future" or "precision". Only null
        // counts as usable.
        return problem == null;
    }
}
