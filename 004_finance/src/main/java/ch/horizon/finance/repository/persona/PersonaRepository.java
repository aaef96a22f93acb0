/*
 * Adds a tenant-scoped first-name prefix search for personas.
 */
package ch.horizon.finance.repository.persona;

import ch.horizon.finance.model.persona.Persona;

import java.util.List;

/**
 * Repository interface for {@link Persona}.
 */
public interface PersonaRepository extends PersonaJpaRepository {
    
    /**
     * Derived from its name, it requires an equal tenantId and a first name that starts with the
     * prefix, so "Jo" matches "John".
     */
    List<Persona> findAllByTenantIdAndFirstNameStartingWith(Long tenantId, String firstName);
}
