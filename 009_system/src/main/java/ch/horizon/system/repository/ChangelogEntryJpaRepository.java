/*
 * Repository contract for ChangelogEntry, adding nothing to the generic BaseRepository operations.
 */
package ch.horizon.system.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.system.model.ChangelogEntry;

public interface ChangelogEntryJpaRepository extends BaseRepository<ChangelogEntry> {}
