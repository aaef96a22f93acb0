/*
 * Parses the configured CSP mode and tells whether the strict policy applies.
 */
package ch.horizon.shell.security;

import java.util.Locale;

public enum CspMode {
    COMPAT,
    STRICT;

    /**
     * Case and surrounding spaces are ignored, so " Strict " gives STRICT.
     */
    static CspMode from(String value) {
        if (value == null || value.isBlank()) {
            return COMPAT;
        }
        return switch (value.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "compat" -> COMPAT;
            case "strict" -> STRICT;
            default -> throw new IllegalArgumentException(
                    "Unsupported horizon.security.csp.mode: " + value
            );
        };
    }

    boolean isStrict() {
        return this == STRICT;
    }
}
