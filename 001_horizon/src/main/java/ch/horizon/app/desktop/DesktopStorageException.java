package ch.horizon.app.desktop;

/** Signals a failure of the desktop storage. */
public final class DesktopStorageException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. Carries only a message.
     */
    public DesktopStorageException(String message) {
        super(message);
    }
}
