/*
 * Computes the net cashflow of each requested portfolio for one tenant with a native SQL query, on
 * top of the generic JPA repository bound to PortfolioTransaction. The SQL text is built in steps,
 * and the date filter is appended only when a start date is given. The same null check then
 * decides whether that parameter is bound, so the two checks must stay in step.
 */
package ch.horizon.finance.repository.portfolio;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.dto.portfolio.PortfolioCashflowDTO;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PortfolioTransactionJpaRepositoryImpl extends BaseRepositoryJpaSpec<PortfolioTransaction>
        implements PortfolioTransactionJpaRepository {

    public PortfolioTransactionJpaRepositoryImpl(EntityManager em) {
        super(PortfolioTransaction.class, em);
    }

    @Override
    public List<PortfolioCashflowDTO> findNetCashflowsForPortfolios(
            Collection<Long> portfolioIds, Long tenantId, LocalDate fromDate) {

        // Returns at once for a null or empty id list instead of running a query with an empty IN
        // list.
        if (portfolioIds == null || portfolioIds.isEmpty()) {
            return List.of();
        }

        // Inflows add and every other type subtracts, so INFLOW 100 plus a row of any other type
        // for 30 gives 70.
        String sql = """
			SELECT portfolio_id,
			       SUM(CASE WHEN type = 'INFLOW' THEN amount ELSE -amount END) as net_cashflow
			FROM finance_portfolio_transaction
			WHERE portfolio_id IN :ids
			  AND tenant_id = :tenantId
			""";

        if (fromDate != null) {
            sql += "  AND transaction_date >= :fromDate\n";
        }

        sql += "GROUP BY portfolio_id";

        Query query = em.createNativeQuery(sql, "PortfolioCashflowMapping")
                .setParameter("ids", portfolioIds)
                .setParameter("tenantId", tenantId);

        if (fromDate != null) {
            query.setParameter("fromDate", fromDate);
        }

        return query.getResultList();
    }
}
