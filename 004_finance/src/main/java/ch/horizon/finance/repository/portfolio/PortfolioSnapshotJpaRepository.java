package ch.horizon.finance.repository.portfolio;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.dto.portfolio.PortfolioInceptionDTO;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

/**
 * PortfolioSnapshotJpaRepository is a repository interface for handling operations
 * related to {@link PortfolioSnapshot} entities. It extends the {@link BaseRepository}
 * interface to leverage standard CRUD operations and integrates with JPA to provide
 * additional query functionality for portfolio snapshots.
 *
 */
public interface PortfolioSnapshotJpaRepository extends BaseRepository<PortfolioSnapshot> {

    /**
     * Retrieves the latest portfolio snapshots for a specified tenant and a collection of portfolios.
     * Each portfolio is identified by its unique ID, and the data is filtered by tenant ID.
     *
     * @param portfolioIds a collection of portfolio IDs for which the latest snapshots are required
     * @param tenantId the ID of the tenant to filter the portfolio snapshots
     * @return a list of the latest {@link PortfolioSnapshot} entities for the specified portfolios,
     *         filtered by tenant ID; empty if no portfolios or no records match the given criteria
     */
    List<PortfolioSnapshot> findLatestSnapshotsForPortfolios(Collection<Long> portfolioIds, Long tenantId);

    /**
     * Retrieves the latest portfolio snapshots for a given tenant and a set of portfolios
     * on or before a specified date.
     *
     * @param portfolioIds the collection of portfolio IDs for which the snapshots are requested
     * @param tenantId the ID of the tenant to filter the portfolio snapshots
     * @param date the latest valid date for considering portfolio snapshots
     * @return a list of the latest {@link PortfolioSnapshot} entities for the specified portfolios
     *         that are dated on or before the provided date; empty if no matching records are found
     */
    List<PortfolioSnapshot> findLatestSnapshotsOnOrBeforeDateForPortfolios(Collection<Long> portfolioIds, Long tenantId, LocalDate date);

    /**
     * Retrieves the earliest portfolio snapshot dates for the given portfolios
     * and a specific tenant.
     *
     * @param portfolioIds a collection of identifiers representing the portfolios
     *                     for which the earliest snapshot dates need to be fetched
     * @param tenantId the identifier of the tenant to filter the portfolio snapshots
     *                 associated with a specific tenant
     * @return a list of {@link PortfolioInceptionDTO} containing the mapping of each
     *         portfolio ID to its earliest snapshot date and amount
     */
    List<PortfolioInceptionDTO> findEarliestSnapshotDatesForPortfolios(Collection<Long> portfolioIds, Long tenantId);
}
