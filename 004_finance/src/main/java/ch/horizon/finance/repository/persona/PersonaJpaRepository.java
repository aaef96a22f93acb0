package ch.horizon.finance.repository.persona;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.persona.Persona;

/**
 * JPA repository interface for {@link Persona}
 *
 * @see BaseRepository
 * @see PersonaJpaRepositoryImpl
 */
public interface PersonaJpaRepository extends BaseRepository<Persona> {
}
