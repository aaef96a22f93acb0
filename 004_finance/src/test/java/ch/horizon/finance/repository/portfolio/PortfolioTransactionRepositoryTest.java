/*
 * JPA slice test of the native net-cashflow query and its constructor result mapping against the
 * test database. It persists one portfolio for tenant 7 and four transactions, one of them under
 * tenant 8, then checks the per-portfolio sums with and without a start date and with an empty id
 * list.
 */
package ch.horizon.finance.repository.portfolio;

import static org.assertj.core.api.Assertions.assertThat;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.portfolio.PortfolioCashflowDTO;
import ch.horizon.finance.model.portfolio.Portfolio;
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

/**
 * Loads only the JPA layer, configured by the FinanceTestApplication class in a parent package; by
 * default each test runs in a transaction that is rolled back.
 */
@DataJpaTest(showSql = false)
class PortfolioTransactionRepositoryTest {

    @Autowired
    private PortfolioTransactionRepository transactions;
    @Autowired
    private TestEntityManager entityManager;

    @Test
    void netCashflowsAreSummedPerPortfolioThroughTheResultSetMapping() {
        Portfolio portfolio = new Portfolio();
        portfolio.setName("Depot");
        portfolio.setType(PortfolioType.FREE_ASSETS);
        portfolio.setCurrency(Currency.CHF);
        // The query is asked for tenant 7 below.
        portfolio.setTenantId(7L);
        entityManager.persist(portfolio);
        transaction(portfolio, 7L, "2024-12-01", TransactionType.INFLOW, "100");
        transaction(portfolio, 7L, "2025-01-10", TransactionType.INFLOW, "500");
        transaction(portfolio, 7L, "2025-02-10", TransactionType.OUTFLOW, "200");
        // Same portfolio but tenant 8, so this 9000 inflow must not appear in the tenant 7 sums.
        transaction(portfolio, 8L, "2025-02-10", TransactionType.INFLOW, "9000");
        // Flush writes the inserts to the database before the native query reads them.
        entityManager.flush();

        // A null date sets no lower bound: 100 + 500 - 200 = 400.
        List<PortfolioCashflowDTO> all = transactions.findNetCashflowsForPortfolios(List.of(portfolio.getId()), 7L, null);
        // From 1 January 2025 the December inflow drops out: 500 - 200 = 300.
        List<PortfolioCashflowDTO> sinceJanuary = transactions.findNetCashflowsForPortfolios(
                List.of(portfolio.getId()), 7L, LocalDate.of(2025, 1, 1));

        assertThat(all).singleElement().satisfies(row -> {
            assertThat(row.getPortfolioId()).isEqualTo(portfolio.getId());
            assertThat(row.getNetCashflow()).isEqualByComparingTo("400");
        });
        assertThat(sinceJanuary.getFirst().getNetCashflow()).isEqualByComparingTo("300");
        // An empty id list yields no rows rather than an error.
        assertThat(transactions.findNetCashflowsForPortfolios(List.of(), 7L, null)).isEmpty();
    }

    /**
     * Persists directly, so each row gets the tenant it is given rather than the portfolio's.
     */
    private void transaction(Portfolio portfolio, Long tenantId, String date, TransactionType type, String amount) {
        PortfolioTransaction transaction = new PortfolioTransaction();
        transaction.setPortfolio(portfolio);
        transaction.setTenantId(tenantId);
        transaction.setTransactionDate(LocalDate.parse(date));
        transaction.setType(type);
        transaction.setAmount(new BigDecimal(amount));
        entityManager.persist(transaction);
    }
}
