package ch.horizon.finance.repository.portfolio;

import ch.horizon.finance.model.portfolio.Portfolio;

import java.util.Collection;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The AssetAllocationEntryRepository interface provides methods
 * for managing and querying {@link AssetAllocationEntry} entities.
 * It extends {@link AssetAllocationEntryJpaRepository} to inherit
 * JPA-specific repository methods and add custom functionality.
 *
 */
public interface AssetAllocationEntryRepository extends AssetAllocationEntryJpaRepository {

    /**
     * Deletes a collection of {@link AssetAllocationEntry} entities associated
     * with the specified {@link Portfolio} entities for a given tenant ID.
     *
     * @param tenantId The identifier of the tenant whose associated asset allocation
     *                 entries are targeted for deletion.
     * @param portfolios The collection of {@link Portfolio} entities whose
     *                    corresponding asset allocation entries are to be deleted.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            delete from AssetAllocationEntry a
            where a.tenantId = :tenantId
              and a.portfolio in :portfolios
            """)
    void deleteByTenantIdAndPortfolioIn(@Param("tenantId") Long tenantId,
                                               @Param("portfolios") Collection<Portfolio> portfolios);
}
