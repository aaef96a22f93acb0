/*
 * Binds the generic JPA base repository to ProjectionRealEstate by passing the entity class and
 * entity manager to the parent, and registers it as a Spring repository.
 */
package ch.horizon.finance.repository.projection;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.projection.ProjectionRealEstate;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class ProjectionRealEstateJpaRepositoryImpl extends BaseRepositoryJpaSpec<ProjectionRealEstate>
		implements ProjectionRealEstateJpaRepository {

	public ProjectionRealEstateJpaRepositoryImpl(EntityManager em) {
		super(ProjectionRealEstate.class, em);
	}

}
