/*
 * Declares the base repository for projection events, adding removal of all events tied to one
 * scenario.
 */
package ch.horizon.finance.repository.projection;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.projection.ProjectionEvent;
import ch.horizon.finance.model.simulation.Scenario;

public interface ProjectionEventJpaRepository extends BaseRepository<ProjectionEvent> {
	void deleteByScenario(Scenario scenario);
}
