package ch.horizon.finance.model.projection;

/** Enumeration of supported projection types. */
public enum ProjectionType {

    /** Retirement projection. */
    RETIREMENT("retirement"),

    /** Early-exit projection. */
    EARLY_EXIT("early-exit"),

    /** Life-event projection. */
    LIFE_EVENT("life-event"),

    /** Stress-test projection. */
    STRESS_TEST("stress-test");

    private final String key;

    /** Prefix used to build message keys for UI labels, e.g. {@code projectiontype.retirement}. */
    public static final String I18N_PREFIX = "projectiontype.";

    /** Constructs a {@link ProjectionType} with the given message key suffix. */
    ProjectionType(String key) {
        // The key is lower-case and hyphenated, so name() cannot stand in for it.
        this.key = key;
    }

    /** Returns the message key suffix (without the {@link #I18N_PREFIX} prefix). */
    public String getKey() {
        // Build the full message key as I18N_PREFIX + getKey(), for example
        // "projectiontype.early-exit".
        return key;
    }

}
