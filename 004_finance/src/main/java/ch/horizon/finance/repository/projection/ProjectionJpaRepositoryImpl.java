/*
 * Binds the generic JPA base repository to the Projection entity and registers it as a Spring
 * repository bean, adding no queries of its own.
 */
package ch.horizon.finance.repository.projection;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.projection.Projection;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class ProjectionJpaRepositoryImpl extends BaseRepositoryJpaSpec<Projection>
		implements ProjectionJpaRepository {

	public ProjectionJpaRepositoryImpl(EntityManager em) {
		super(Projection.class, em);
	}

}
