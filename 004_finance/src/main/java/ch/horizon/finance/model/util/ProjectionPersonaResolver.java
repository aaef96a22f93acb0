/*
 * Chooses a projection's primary persona and its effective retirement age. The primary persona is
 * the persona of the primary cash member if set, otherwise the involved persona with the lowest
 * id. A temporary retirement age overrides the persona's own target only for that primary persona.
 */
package ch.horizon.finance.model.util;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;

import java.util.Objects;

/**
 * Model helpers for projection persona selection.
 */
public final class ProjectionPersonaResolver {

    private ProjectionPersonaResolver() {}

    public static Long primaryPersonaId(Projection projection) {
        if (projection == null) return null;
        if (projection.getPrimaryCashMember() != null && projection.getPrimaryCashMember().getPersona() != null) {
            return projection.getPrimaryCashMember().getPersona().getId();
        }
        // Without a primary cash member persona, the lowest non-null id wins; an empty set gives
        // null.
        return projection.getInvolvedPersonas().stream()
                .map(AbstractBaseEntity::getId)
                .filter(Objects::nonNull)
                .min(Long::compareTo)
                .orElse(null);
    }

    public static Persona primaryPersona(Projection projection) {
        if (projection == null) return null;
        Long primaryId = primaryPersonaId(projection);
        // If no id resolves, this returns the first involved persona. If the cash member's persona
        // is not among the involved ones, it returns null.
        return projection.getInvolvedPersonas().stream()
                .filter(persona -> primaryId == null || primaryId.equals(persona.getId()))
                .findFirst().orElse(null);
    }

    public static Integer retirementAge(Projection projection, Persona persona) {
        // The projection must be non-null here, since it is read before any check.
        return retirementAge(projection, persona, projection.getWhatIfRetirementAge());
    }

    public static Integer retirementAge(Projection projection, Persona persona, Integer temporaryRetirementAge) {
        Long primaryId = primaryPersonaId(projection);
        // The persona must be non-null; any other persona keeps its own target age.
        return temporaryRetirementAge != null && primaryId != null && primaryId.equals(persona.getId())
                ? temporaryRetirementAge
                : persona.getTargetRetirementAge();
    }
}
