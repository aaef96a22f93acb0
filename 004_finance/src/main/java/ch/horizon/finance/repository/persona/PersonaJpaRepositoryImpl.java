/*
 * Repository bean for personas that only binds the shared base query support to the Persona
 * entity.
 */
package ch.horizon.finance.repository.persona;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.persona.Persona;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * JPA repository for {@link Persona}.
 *
 * @see BaseRepositoryJpaSpec
 */
@Repository
public class PersonaJpaRepositoryImpl
        extends BaseRepositoryJpaSpec<Persona>
        implements PersonaJpaRepository {

    /**
     * Spring supplies the EntityManager through this single constructor, and it is passed on to
     * the base class.
     */
    public PersonaJpaRepositoryImpl(EntityManager em) {
        super(Persona.class, em);
    }
}
