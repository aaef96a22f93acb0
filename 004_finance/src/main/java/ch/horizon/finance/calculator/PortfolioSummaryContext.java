package ch.horizon.finance.calculator;

import ch.horizon.finance.dto.portfolio.PortfolioCashflowDTO;
import ch.horizon.finance.dto.portfolio.PortfolioInceptionDTO;
import ch.horizon.finance.dto.projection.MonthlyPortfolioValueProjection;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;

import java.util.List;
import java.util.Map;

/**
 * Pre-loaded aggregate data for portfolio summary calculation.
 *
 * @param portfolios              all portfolios being summarized
 * @param monthlyPortfolioValues  monthly portfolio value rows
 * @param latestSnapshots         map portfolioId -> most recent {@code PortfolioSnapshot}
 * @param ytdStartSnapshots       snapshots near the start of the calendar year
 * @param itdCashflows            aggregated cashflows per portfolio (inception to date)
 * @param ytdCashflows            aggregated cashflows per portfolio (YTD)
 * @param inceptionData           map portfolioId -> inception data
 * @param transactions            raw {@code PortfolioTransaction} entities; may be {@code null}
 */
public record PortfolioSummaryContext(
        List<Portfolio> portfolios,
        List<MonthlyPortfolioValueProjection> monthlyPortfolioValues,
        Map<Long, PortfolioSnapshot> latestSnapshots,
        List<PortfolioSnapshot> ytdStartSnapshots,
        List<PortfolioCashflowDTO> itdCashflows,
        List<PortfolioCashflowDTO> ytdCashflows,
        Map<Long, PortfolioInceptionDTO> inceptionData,
        List<PortfolioTransaction> transactions) {

    /**
     * Leaves transactions null, so every reader of transactions() must handle null.
     */
    public PortfolioSummaryContext(
            List<Portfolio> portfolios,
            List<MonthlyPortfolioValueProjection> monthlyPortfolioValues,
            Map<Long, PortfolioSnapshot> latestSnapshots,
            List<PortfolioSnapshot> ytdStartSnapshots,
            List<PortfolioCashflowDTO> itdCashflows,
            List<PortfolioCashflowDTO> ytdCashflows,
            Map<Long, PortfolioInceptionDTO> inceptionData) {
        this(portfolios, monthlyPortfolioValues, latestSnapshots, ytdStartSnapshots,
                itdCashflows, ytdCashflows, inceptionData, null);
    }

    /**
     * Factory for dashboard-oriented calls without transaction rows.
     */
    public static PortfolioSummaryContext dashboard(List<Portfolio> portfolios,
                                                    Map<Long, PortfolioSnapshot> latestSnapshots,
                                                    List<PortfolioSnapshot> ytdStartSnapshots,
                                                    List<PortfolioCashflowDTO> ytdCashflows) {
        // Monthly values, ITD cashflows and inception data are empty, and transactions is null.
        // Use this only where those are not read. The empty collections from List.of and Map.of
        // throw on modification.
        return new PortfolioSummaryContext(
                portfolios,
                List.of(),
                latestSnapshots,
                ytdStartSnapshots,
                List.of(),
                ytdCashflows,
                Map.of(),
                null
        );
    }

    /**
     * Factory for dashboard-oriented calls that supply raw transactions.
     */
    public static PortfolioSummaryContext dashboardWithTransactions(List<Portfolio> portfolios,
                                                                    List<MonthlyPortfolioValueProjection> monthlyPortfolioValues,
                                                                    Map<Long, PortfolioSnapshot> latestSnapshots,
                                                                    List<PortfolioSnapshot> ytdStartSnapshots,
                                                                    List<PortfolioTransaction> transactions) {
        // ITD and YTD cashflows and inception data are empty. Only transactions and monthly values
        // are supplied. The empty collections are immutable.
        return new PortfolioSummaryContext(
                portfolios,
                monthlyPortfolioValues,
                latestSnapshots,
                ytdStartSnapshots,
                List.of(),
                List.of(),
                Map.of(),
                transactions
        );
    }
}
