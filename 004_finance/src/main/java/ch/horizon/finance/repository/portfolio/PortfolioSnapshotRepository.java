/*
 * Adds derived finders, a native monthly value query and two bulk deletes on top of the snapshot
 * queries it inherits.
 */
package ch.horizon.finance.repository.portfolio;

import ch.horizon.finance.dto.projection.MonthlyPortfolioValueProjection;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository interface for managing and retrieving {@link PortfolioSnapshot} entities.
 * This interface extends {@link PortfolioSnapshotJpaRepository}, providing additional
 * methods specifically for operations on portfolio snapshots, such as fetching latest
 * snapshots by portfolio, date-based queries, and deletion by tenant.
 *
 */
public interface PortfolioSnapshotRepository extends PortfolioSnapshotJpaRepository {

    /**
     * Picks the newest snapshot by date, with the highest id breaking ties. This query has no
     * tenant condition.
     */
    Optional<PortfolioSnapshot> findFirstByPortfolioIdOrderBySnapshotDateDescIdDesc(Long portfolioId);

    /**
     * Among one portfolio's snapshots on the same date within a tenant, returns the one with the
     * highest id.
     */
    Optional<PortfolioSnapshot> findFirstByTenantIdAndPortfolioIdAndSnapshotDateOrderByIdDesc(Long tenantId, Long portfolioId,
            LocalDate snapshotDate);

    /**
     * For each portfolio and calendar month, keeps the snapshot with the latest date, and then the
     * highest id. Rows come back ordered by year, month and portfolio id. When filterPortfolios is
     * false, the portfolio condition holds for every row and the id list has no effect.
     */
    @Query(value = "SELECT portfolioId, resYear, resMonth, amount FROM (" +
            "  SELECT portfolio_id as portfolioId, YEAR(snapshot_date) as resYear, " +
            "         MONTH(snapshot_date) as resMonth, amount, " +
            "  ROW_NUMBER() OVER (PARTITION BY portfolio_id, YEAR(snapshot_date), MONTH(snapshot_date) ORDER BY snapshot_date DESC, id DESC) as rn " +
            "  FROM finance_portfolio_snapshot " +
            "  WHERE tenant_id = :tenantId AND (:filterPortfolios = false OR portfolio_id IN (:portfolioIds))" +
            ") s_ranked WHERE s_ranked.rn = 1 " +
            "ORDER BY resYear ASC, resMonth ASC, portfolioId ASC", nativeQuery = true)
    List<MonthlyPortfolioValueProjection> findMonthlyPortfolioValues(
            @Param("tenantId") Long tenantId,
            @Param("filterPortfolios") boolean filterPortfolios,
            @Param("portfolioIds") Collection<Long> portfolioIds
    );

    default List<MonthlyPortfolioValueProjection> findMonthlyPortfolioValues(Long tenantId) {
        // Passing false includes every portfolio of the tenant, whatever the list holds.
        return findMonthlyPortfolioValues(tenantId, false, List.of(-1L));
    }

    /**
     * This bulk JPQL delete flushes pending changes first, so they reach the database before the
     * delete runs. It then clears the persistence context so no removed snapshot remains managed.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            delete from PortfolioSnapshot s
            where s.tenantId = :tenantId
              and s.portfolio in :portfolios
            """)
    void deleteByTenantIdAndPortfolioIn(@Param("tenantId") Long tenantId,
                                               @Param("portfolios") Collection<Portfolio> portfolios);

    /**
     * Returns the number of deleted rows. Because only flushing is automatic, snapshots already
     * loaded in the persistence context stay managed after the delete.
     */
    @Modifying(flushAutomatically = true)
    @Query("""
            delete from PortfolioSnapshot s
            where s.tenantId = :tenantId
              and s.portfolio.id = :portfolioId
            """)
    int deleteByTenantIdAndPortfolioId(@Param("tenantId") Long tenantId,
                                       @Param("portfolioId") Long portfolioId);
}
