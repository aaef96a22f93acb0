package ch.horizon.finance.repository.portfolio;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.dto.portfolio.PortfolioCashflowDTO;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

/**
 * Represents the repository for managing portfolio transaction data.
 * Extends {@link BaseRepository} to provide CRUD operations for entities
 * of type {@link PortfolioTransaction}, as well as custom methods
 * for querying portfolio cashflow data.
 *
 */
public interface PortfolioTransactionJpaRepository extends BaseRepository<PortfolioTransaction> {

    /**
     * Retrieves a list of {@link PortfolioCashflowDTO} objects representing the net cashflows
     * for a given set of portfolio IDs, tenant ID, and effective date.
     *
     * @param portfolioIds A collection of portfolio IDs belonging to the tenant
     * @param tenantId The ID of the tenant which must own the portfolios
     * @param effectiveDate The filter date for the cashflows
     *
     * @return A list of {@link PortfolioCashflowDTO} objects containing the portfolio ID and its net cashflow
     */
    List<PortfolioCashflowDTO> findNetCashflowsForPortfolios(
            Collection<Long> portfolioIds,
            Long tenantId,
            LocalDate effectiveDate
    );
}
