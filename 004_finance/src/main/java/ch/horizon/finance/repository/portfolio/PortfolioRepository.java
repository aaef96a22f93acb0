package ch.horizon.finance.repository.portfolio;

import ch.horizon.finance.model.portfolio.Portfolio;

import java.util.List;

/**
 * Repository interface for managing {@link Portfolio} entities.
 * This interface extends {@link PortfolioJpaRepository},
 * inheriting standard CRUD operations and providing specialized query methods.
 *
 */
public interface PortfolioRepository extends PortfolioJpaRepository {

    /**
     * Both methods match names by prefix within one tenant; the exists variant answers without
     * loading entities.
     */
    boolean existsByTenantIdAndNameStartingWith(Long tenantId, String name);

    List<Portfolio> findAllByTenantIdAndNameStartingWith(Long tenantId, String name);
}
