/*
 * An immutable result of an entitlement snapshot: the values plus the time span they hold for.
 */
package ch.horizon.subscription.service;

import java.time.LocalDateTime;
import java.util.Map;

public record EntitlementSnapshot(Map<String, String> values, LocalDateTime evaluatedAt,
    LocalDateTime validUntil) {

    public EntitlementSnapshot {
        // Map.copyOf makes an unmodifiable copy and rejects null keys or values.
        values = Map.copyOf(values);
        if (!evaluatedAt.isBefore(validUntil)) {
            throw new IllegalArgumentException("Ung\u00fcltiger Berechtigungszeitraum.");
        }
    }

    @Override
    public String toString() {
        return "EntitlementSnapshot[redacted]";
    }
}
