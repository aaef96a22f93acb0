/*
 * Adds to the portfolio transaction repository a bulk JPQL delete of one portfolio's transactions
 * within a tenant.
 */
package ch.horizon.finance.repository.portfolio;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PortfolioTransactionRepository extends PortfolioTransactionJpaRepository {

	/**
	 * Pending changes are flushed before the delete runs, and the returned int is the count of
	 * removed rows.
	 */
	@Modifying(flushAutomatically = true)
	@Query("""
    delete from PortfolioTransaction t
    where t.tenantId = :tenantId
      and t.portfolio.id = :portfolioId
""")
	int deleteByTenantIdAndPortfolioId(
			@Param("tenantId") Long tenantId,
			@Param("portfolioId") Long portfolioId
	);
}
