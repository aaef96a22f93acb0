/*
 * Declares the base Scenario repository with no operations beyond BaseRepository.
 */
package ch.horizon.finance.repository.simulation;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.simulation.Scenario;

public interface ScenarioJpaRepository extends BaseRepository<Scenario> {}
