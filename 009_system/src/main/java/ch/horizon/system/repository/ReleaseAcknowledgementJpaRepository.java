/*
 * Repository contract for ReleaseAcknowledgement, adding nothing to the generic BaseRepository
 * operations.
 */
package ch.horizon.system.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.system.model.ReleaseAcknowledgement;

public interface ReleaseAcknowledgementJpaRepository extends BaseRepository<ReleaseAcknowledgement> {}
