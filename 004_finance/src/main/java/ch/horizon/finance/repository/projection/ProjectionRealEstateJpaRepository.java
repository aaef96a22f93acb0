/*
 * Declares the base repository for ProjectionRealEstate entities with no extra operations.
 */
package ch.horizon.finance.repository.projection;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.projection.ProjectionRealEstate;

public interface ProjectionRealEstateJpaRepository extends BaseRepository<ProjectionRealEstate> {}
