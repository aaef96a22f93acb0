package ch.horizon.core.data.base.exception;

/**
 * Thrown when a write is attempted on a read-only demo tenant.
 */
public final class DemoWriteDeniedException extends MutationDeniedException {
    public DemoWriteDeniedException() {
        // The key is fixed, and no message parameters are passed.
        super("#error.global.demo_read_only");
    }
}
