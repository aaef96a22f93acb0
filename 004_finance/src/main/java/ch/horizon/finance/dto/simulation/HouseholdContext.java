/*
 * Identifies a household by its primary persona, its member personas and a display label.
 */
package ch.horizon.finance.dto.simulation;

import java.util.List;

public record HouseholdContext(
        Long primaryPersonaId,
        Long primaryCashMemberId,
        List<Long> personaIds,
        String label
) {
    public HouseholdContext {
        // A cash member id is used as the primary persona id when none is given.
        if (primaryPersonaId == null && primaryCashMemberId != null) {
            primaryPersonaId = primaryCashMemberId;
        }
        personaIds = personaIds == null ? List.of() : List.copyOf(personaIds);
        // A null label defaults to "Haushalt", and a null persona list becomes empty.
        label = label == null ? "Haushalt" : label;
    }
}
