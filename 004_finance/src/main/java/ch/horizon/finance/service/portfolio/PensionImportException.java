/*
 * Unchecked exception whose message carries a short import failure reason code.
 */
package ch.horizon.finance.service.portfolio;

public final class PensionImportException extends RuntimeException {
    public PensionImportException(String reason) {
        super(reason);
    }
}
