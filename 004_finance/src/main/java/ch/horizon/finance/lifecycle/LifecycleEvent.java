package ch.horizon.finance.lifecycle;

import java.time.LocalDate;

/**
 * A scheduled lifecycle event within a simulation horizon.
 *
 * @param date        when the event fires
 * @param type        what kind of event
 * @param targetId    ID of the affected entity, may be null
 * @param description human-readable description
 */
public record LifecycleEvent(
        LocalDate date,
        LifecycleEventType type,
        Long targetId,
        String description
) {
}
