/*
 * Implements scenario-wide deletion of projection events as a JPQL bulk delete through the
 * inherited entity manager.
 */
package ch.horizon.finance.repository.projection;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.projection.ProjectionEvent;
import ch.horizon.finance.model.simulation.Scenario;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

public class ProjectionEventJpaRepositoryImpl extends BaseRepositoryJpaSpec<ProjectionEvent>
		implements ProjectionEventJpaRepository {

	public ProjectionEventJpaRepositoryImpl(EntityManager entityManager) {
		super(ProjectionEvent.class, entityManager);
	}

	@Override
	public void deleteByScenario(Scenario scenario) {
		// A null scenario does nothing, and no query is built.
		if (scenario == null) return;
		Query query = em.createQuery("delete from ProjectionEvent e where e.scenario = :scenario");
		query.setParameter("scenario", scenario);
		// A bulk delete bypasses the persistence context, so events already loaded stay in memory
		// after their rows are gone.
		query.executeUpdate();
	}
}
