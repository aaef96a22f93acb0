/*
 * Holds three native SQL queries on finance_portfolio_snapshot. Each ranks one tenant's snapshots
 * per portfolio with ROW_NUMBER and keeps only rank 1, so every requested portfolio with at least
 * one snapshot yields exactly one row. Portfolios without snapshots are simply absent from the
 * result. A null or empty id collection returns an empty list without querying.
 */
package ch.horizon.finance.repository.portfolio;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.dto.portfolio.PortfolioInceptionDTO;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;

import jakarta.persistence.EntityManager;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Implementation of the {@link PortfolioSnapshotJpaRepository} interface.
 * Provides custom functionality for handling portfolio snapshots.
 *
 */
@Repository
public class PortfolioSnapshotJpaRepositoryImpl extends BaseRepositoryJpaSpec<PortfolioSnapshot> implements PortfolioSnapshotJpaRepository {

    public PortfolioSnapshotJpaRepositoryImpl(EntityManager em) {
        super(PortfolioSnapshot.class, em);
    }

    @Override
    public List<PortfolioSnapshot> findLatestSnapshotsForPortfolios(Collection<Long> portfolioIds, Long tenantId) {
        if (portfolioIds == null || portfolioIds.isEmpty()) {
            return List.of();
        }
        // Ranking is by snapshot date descending and then id descending. If ids 7 and 9 share the
        // newest date, id 9 is returned.
        return this.em.createNativeQuery(
                        "SELECT s.* FROM (" +
                                "  SELECT *, ROW_NUMBER() OVER (PARTITION BY portfolio_id ORDER BY snapshot_date DESC, id DESC) as rn " +
                                "  FROM finance_portfolio_snapshot " +
                                "  WHERE portfolio_id IN :ids AND tenant_id = :tenantId" +
                                ") s WHERE s.rn = 1", PortfolioSnapshot.class)
                .setParameter("ids", portfolioIds)
                .setParameter("tenantId", tenantId)
                .getResultList();
    }

    @Override
    public List<PortfolioSnapshot> findLatestSnapshotsOnOrBeforeDateForPortfolios(Collection<Long> portfolioIds, Long tenantId, LocalDate date) {
        // A null date also yields an empty list rather than dropping the upper bound.
        if (portfolioIds == null || portfolioIds.isEmpty() || date == null) {
            return List.of();
        }
        // The date filter applies before ranking, so the kept row is the newest one not after the
        // cutoff. With snapshots on day 10 and day 20 and a cutoff of day 15, the day 10 snapshot
        // is returned.
        return this.em.createNativeQuery(
                        "SELECT s.* FROM (" +
                                "  SELECT *, ROW_NUMBER() OVER (PARTITION BY portfolio_id ORDER BY snapshot_date DESC, id DESC) as rn " +
                                "  FROM finance_portfolio_snapshot " +
                                "  WHERE portfolio_id IN :ids AND tenant_id = :tenantId AND snapshot_date <= :date" +
                                ") s WHERE s.rn = 1", PortfolioSnapshot.class)
                .setParameter("ids", portfolioIds)
                .setParameter("tenantId", tenantId)
                .setParameter("date", date)
                .getResultList();
    }

    @Override
    public List<PortfolioInceptionDTO> findEarliestSnapshotDatesForPortfolios(Collection<Long> portfolioIds, Long tenantId) {
        if (portfolioIds == null || portfolioIds.isEmpty()) {
            return List.of();
        }
        // Ascending order keeps the oldest snapshot, with the lowest id breaking ties. Rows go
        // through the result set mapping named PortfolioInceptionMapping, which must match the
        // portfolio_id, earliest_date and earliest_amount column names.
        return this.em.createNativeQuery(
                        "SELECT s.portfolio_id, s.snapshot_date as earliest_date, s.amount as earliest_amount FROM (" +
                                "  SELECT portfolio_id, snapshot_date, amount, " +
                                "  ROW_NUMBER() OVER (PARTITION BY portfolio_id ORDER BY snapshot_date ASC, id ASC) as rn " +
                                "  FROM finance_portfolio_snapshot " +
                                "  WHERE portfolio_id IN :ids AND tenant_id = :tenantId" +
                                ") s WHERE s.rn = 1", "PortfolioInceptionMapping")
                .setParameter("ids", portfolioIds)
                .setParameter("tenantId", tenantId)
                .getResultList();
    }
}
