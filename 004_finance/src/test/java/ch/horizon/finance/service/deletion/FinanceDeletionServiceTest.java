/*
 * Checks the portfolio deletion service against a JPA test database. It persists a portfolio of
 * tenant 7 with an allocation, a snapshot and an inflow transaction, plus a bare portfolio of
 * tenant 8. It then asks the service to delete through a tenant-scoped search, and each call
 * returns whether the deletion went ahead. The test expects a refusal while the search reaches
 * another tenant or while a transaction still references the portfolio. Once that transaction is
 * gone, it expects the portfolio to be removed together with its allocation and snapshot.
 */
package ch.horizon.finance.service.deletion;

import static org.assertj.core.api.Assertions.assertThat;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.domain.deletion.FinanceDeletionSearch;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.portfolio.TransactionType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jpa.test.autoconfigure.TestEntityManager;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@DataJpaTest(showSql = false)
@Import(FinanceDeletionService.class)
class FinanceDeletionServiceTest {

    /**
     * Every search built by select carries this tenant, whatever the tenant of the portfolio it
     * includes; that is what makes the portfolio of TENANT + 1 foreign.
     */
    private static final long TENANT = 7L;

    @Autowired
    private FinanceDeletionService deletion;
    @Autowired
    private TestEntityManager entityManager;

    /**
     * The transactional annotation changes only the isolation level of the test transaction; its
     * writes are still rolled back when the method ends.
     */
    @Test
    @Transactional(isolation = Isolation.SERIALIZABLE)
    void deletingAPortfolioRemovesItsOwnedRowsUnlessSomethingStillPointsAtIt() {
        Portfolio portfolio = portfolio(TENANT);
        AssetAllocationEntry allocation = new AssetAllocationEntry();
        allocation.setPortfolio(portfolio);
        allocation.setAssetClass(AssetClass.EQUITIES);
        allocation.setPercentage(new BigDecimal("100"));
        PortfolioSnapshot snapshot = new PortfolioSnapshot();
        snapshot.setPortfolio(portfolio);
        snapshot.setSnapshotDate(LocalDate.of(2025, 1, 31));
        snapshot.setAmount(new BigDecimal("1000"));
        PortfolioTransaction deposit = new PortfolioTransaction();
        deposit.setPortfolio(portfolio);
        deposit.setTransactionDate(LocalDate.of(2025, 1, 15));
        deposit.setAmount(new BigDecimal("1000"));
        deposit.setType(TransactionType.INFLOW);
        Portfolio foreign = portfolio(TENANT + 1);
        // The three dependants get TENANT, like their portfolio, while the foreign portfolio gets
        // no dependants at all.
        for (var entity : List.of(allocation, snapshot, deposit)) {
            entity.setTenantId(TENANT);
            entityManager.persist(entity);
        }
        // Flushing writes the pending inserts so the service's queries can find them.
        entityManager.flush();

        // A row of another tenant in the selection refuses the whole deletion.
        assertThat(deletion.delete(select(foreign))).isFalse();
        // A transaction is not owned by its portfolio, so it retains it.
        assertThat(deletion.delete(select(portfolio))).isFalse();
        // The snapshot still exists, so the refusal removed none of the portfolio's rows.
        assertThat(entityManager.find(PortfolioSnapshot.class, snapshot.getId())).isNotNull();

        // Dropping the transaction removes the reference behind the second refusal.
        entityManager.remove(deposit);
        entityManager.flush();
        assertThat(deletion.delete(select(portfolio))).isTrue();
        assertThat(entityManager.find(Portfolio.class, portfolio.getId())).isNull();
        // Allocation and snapshot go with their portfolio, while the foreign portfolio of the
        // refused first call stays.
        assertThat(entityManager.find(AssetAllocationEntry.class, allocation.getId())).isNull();
        assertThat(entityManager.find(PortfolioSnapshot.class, snapshot.getId())).isNull();
        assertThat(entityManager.find(Portfolio.class, foreign.getId())).isNotNull();
    }

    private Portfolio portfolio(long tenantId) {
        Portfolio portfolio = new Portfolio();
        portfolio.setName("Depot");
        portfolio.setType(PortfolioType.FREE_ASSETS);
        portfolio.setCurrency(Currency.CHF);
        portfolio.setTenantId(tenantId);
        return entityManager.persist(portfolio);
    }

    private static FinanceDeletionSearch select(Portfolio portfolio) {
        FinanceDeletionSearch search = new FinanceDeletionSearch(TENANT);
        search.include(Portfolio.class, List.of(portfolio));
        return search;
    }
}
