/*
 * Binds the generic JPA base repository to ProjectionTargetAllocation by handing the entity class
 * and injected entity manager to the parent, and registers it as a Spring repository bean without
 * adding queries.
 */
package ch.horizon.finance.repository.projection;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class ProjectionTargetAllocationJpaRepositoryImpl extends BaseRepositoryJpaSpec<ProjectionTargetAllocation>
        implements ProjectionTargetAllocationJpaRepository {

    public ProjectionTargetAllocationJpaRepositoryImpl(EntityManager entityManager) {
		super(ProjectionTargetAllocation.class, entityManager);
	}
}
