/*
 * Declares the base repository for ScenarioAssetParameter entities with no extra operations.
 */
package ch.horizon.finance.repository.simulation;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;

public interface ScenarioAssetParameterJpaRepository extends BaseRepository<ScenarioAssetParameter> {}
