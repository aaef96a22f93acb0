package ch.horizon.finance.repository.portfolio;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;

/**
 * The AssetAllocationEntryJpaRepository interface serves as a repository for managing
 * {@link AssetAllocationEntry} entities. It extends the {@link BaseRepository} interface
 * to provide standard CRUD operations and additional query capabilities specific to
 * asset allocation entries.
 *
 */
public interface AssetAllocationEntryJpaRepository extends BaseRepository<AssetAllocationEntry> {
}
