package ch.horizon.core.data.base.exception;

/**
 * Thrown when a write-class mutation is denied by a cross-cutting write
 * guard — semantically distinct from a normal
 * {@link BusinessValidationException}.
 */
public class MutationDeniedException extends BusinessValidationException {

    public MutationDeniedException(String i18nKey) {
        // No message parameters are passed here. Subclasses supply a fixed key.
        super(i18nKey);
    }
}
