package ch.horizon.core.common.model;

/**
 * Identifies an application within the platform.
 */
public enum AppIdentifier {

    /** Horizon Portal. */
    PORTAL("portal"),

    /** FinFlow. */
    FINFLOW("finflow");

    /**
     * The lowercase id differs from the constant name, so compare with getId() rather than name().
     */
    private final String id;

    AppIdentifier(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
