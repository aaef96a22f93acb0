/*
 * Unit tests for the portfolio summary and performance calculators, fed with plain entities built
 * by the helper methods instead of a database. The summary calculator gets a clock fixed to 31
 * March 2025 at UTC midnight, so results never depend on the day the tests run. One test checks
 * total value, allocation completeness, time-weighted returns and the mixed-currency guard. The
 * other separates simple return from Modified Dietz return on a withdrawal and checks that a
 * zero-length period is rejected.
 */
package ch.horizon.finance.calculator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.portfolio.PortfolioInceptionDTO;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceAvailability;
import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.portfolio.TransactionType;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PortfolioSummaryCalculatorTest {

    private static final LocalDate TODAY = LocalDate.of(2025, 3, 31);
    /**
     * The fixed clock makes TODAY the valuation date, so the window from the 31 December 2024
     * snapshot to 31 March 2025 spans 90 days.
     */
    private final PortfolioSummaryCalculator calculator = new PortfolioSummaryCalculator(
            Clock.fixed(TODAY.atStartOfDay().toInstant(ZoneOffset.UTC), ZoneOffset.UTC));

    @Test
    void summarizesValueAllocationAndTimeWeightedReturns() {
        Portfolio portfolio = portfolio(1L, Currency.CHF);
        // The entries 60 + 40 sum to 100, so this portfolio counts as fully allocated.
        allocate(portfolio, AssetClass.EQUITIES, "60");
        allocate(portfolio, AssetClass.CASH, "40");
        PortfolioSnapshot latest = snapshot(portfolio, TODAY, "11000");
        // 500 paid in on day 46 of the 90-day year window: weight 44/90.
        PortfolioTransaction deposit = transaction(portfolio, LocalDate.of(2025, 2, 15), TransactionType.INFLOW, "500");

        // The context carries the latest snapshot per portfolio id, a 10000 snapshot on the window
        // start, an inception value of 9000 on 30 June 2024 and the February deposit; the empty
        // lists leave the remaining inputs unused.
        PortfolioSummaryDTO summary = calculator.calculateSummary(new PortfolioSummaryContext(
                List.of(portfolio), List.of(), Map.of(1L, latest),
                List.of(snapshot(portfolio, LocalDate.of(2024, 12, 31), "10000")), List.of(), List.of(),
                Map.of(1L, new PortfolioInceptionDTO(1L, LocalDate.of(2024, 6, 30), new BigDecimal("9000"))),
                List.of(deposit)));

        // With one valued portfolio, the total is its latest snapshot, 11000.
        assertThat(summary.getTotalValue()).isEqualByComparingTo("11000");
        assertThat(summary.getIncompleteAllocationCount()).isZero();
        assertThat(summary.getPerformanceAvailability()).isEqualTo(PortfolioPerformanceAvailability.AVAILABLE);
        // Modified Dietz: 500 / (10000 + 500 * 44/90) = 4.88 %.
        assertThat(summary.getWeightedPerformanceYtd()).isEqualByComparingTo("4.88");
        // Gain in the window is 11000 - 10000 - 500 = 500, the numerator of the ratio above.
        var single = summary.getPortfolioPerformanceSummary().getFirst();
        // Invested capital is the 9000 inception value plus the 500 deposit.
        assertThat(single.getInvestedCapital()).isEqualByComparingTo("9500");
        // Absolute return is 11000 - 9500.
        assertThat(single.getAbsReturn()).isEqualByComparingTo("1500");

        // A second valued portfolio in another currency stops every monetary total.
        Portfolio euro = portfolio(2L, Currency.EUR);
        // The euro portfolio has no allocation entries, which makes it the one incomplete
        // allocation; its 5000 EUR snapshot puts a second currency among the valued portfolios.
        PortfolioSummaryDTO mixed = calculator.calculateSummary(new PortfolioSummaryContext(
                List.of(portfolio, euro), List.of(), Map.of(1L, latest, 2L, snapshot(euro, TODAY, "5000")),
                List.of(), List.of(), List.of(), Map.of(), List.of()));
        // Null, not zero, because amounts in two currencies are not added.
        assertThat(mixed.getTotalValue()).isNull();
        assertThat(mixed.getPerformanceAvailability()).isEqualTo(PortfolioPerformanceAvailability.MIXED_CURRENCIES);
        assertThat(mixed.getIncompleteAllocationCount()).isEqualTo(1);
    }

    @Test
    void performanceSeparatesSimpleAndModifiedDietzReturn() {
        Portfolio portfolio = portfolio(1L, Currency.CHF);
        LocalDate start = LocalDate.of(2025, 1, 1);
        LocalDate end = LocalDate.of(2025, 1, 31);
        // A withdrawal of 1000 on day 10 of 30: weight 20/30.
        var withdrawal = List.of(transaction(portfolio, LocalDate.of(2025, 1, 11), TransactionType.OUTFLOW, "1000"));

        // Start value 10000 and end value 9450 over a 30-day window with one withdrawal.
        var result = new PerformanceCalculator().calculatePerformance(
                new BigDecimal("10000"), new BigDecimal("9450"), start, end, withdrawal, withdrawal);

        // 9450 - 10000 + 1000 withdrawn = 450.
        assertThat(result.absoluteReturn()).isEqualByComparingTo("450");
        assertThat(result.simpleReturn()).isEqualByComparingTo("0.05");
        // Average invested capital weights the withdrawal by the 20 of 30 days it was out: 10000 -
        // 1000 x 20/30 = 9333.33.
        assertThat(result.averageInvestedCapital()).isEqualByComparingTo("9333.33");
        // 450 / 9333.33 = 0.04821, asserted at four decimals as 0.0482.
        assertThat(result.modifiedDietzReturn()).isEqualByComparingTo("0.0482");
        // A period whose start equals its end is rejected.
        assertThatThrownBy(() -> new PerformanceCalculator().calculatePerformance(
                BigDecimal.ONE, BigDecimal.ONE, end, end, List.of(), List.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * The id is set by hand because the calculator's snapshot and inception maps are keyed by
     * portfolio id.
     */
    private static Portfolio portfolio(Long id, Currency currency) {
        Portfolio portfolio = new Portfolio();
        portfolio.setId(id);
        portfolio.setName("P" + id);
        portfolio.setType(PortfolioType.FREE_ASSETS);
        portfolio.setCurrency(currency);
        return portfolio;
    }

    private static void allocate(Portfolio portfolio, AssetClass assetClass, String percentage) {
        AssetAllocationEntry entry = new AssetAllocationEntry();
        entry.setPortfolio(portfolio);
        entry.setAssetClass(assetClass);
        entry.setPercentage(new BigDecimal(percentage));
        // The entry gets its back-reference above and is also added to the portfolio's own
        // collection, which the calculator reads.
        portfolio.getAssetAllocations().add(entry);
    }

    private static PortfolioSnapshot snapshot(Portfolio portfolio, LocalDate date, String amount) {
        PortfolioSnapshot snapshot = new PortfolioSnapshot();
        snapshot.setPortfolio(portfolio);
        snapshot.setSnapshotDate(date);
        snapshot.setAmount(new BigDecimal(amount));
        return snapshot;
    }

    /**
     * Builds an unsaved transaction; the amount string keeps its exact decimal scale.
     */
    private static PortfolioTransaction transaction(Portfolio portfolio, LocalDate date, TransactionType type, String amount) {
        PortfolioTransaction transaction = new PortfolioTransaction();
        transaction.setPortfolio(portfolio);
        transaction.setTransactionDate(date);
        transaction.setType(type);
        transaction.setAmount(new BigDecimal(amount));
        return transaction;
    }
}
