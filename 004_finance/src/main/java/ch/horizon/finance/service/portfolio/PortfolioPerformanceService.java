/*
 * Computes portfolio figures from stored snapshots and transactions: monthly inflow, outflow and
 * net totals for one year, and period performance between two valuation snapshots. The service
 * only gathers and filters data through PortfolioTransactionService and PortfolioSnapshotService,
 * then hands the result to PerformanceCalculator. The date-based overload resolves snapshots for
 * exact days and then runs the same validation and filtering as the snapshot-based overload. Every
 * public method runs in a read-only transaction.
 */
package ch.horizon.finance.service.portfolio;

import ch.horizon.finance.calculator.PerformanceCalculator;
import ch.horizon.finance.domain.portfolio.PortfolioSnapshotSearch;
import ch.horizon.finance.domain.portfolio.PortfolioTransactionSearch;
import ch.horizon.finance.dto.portfolio.PortfolioPerformanceResult;
import ch.horizon.finance.dto.projection.MonthlyCashflowSummary;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.TransactionType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PortfolioPerformanceService {

    private final PortfolioSnapshotService snapshotService;
    private final PortfolioTransactionService transactionService;
    private final PerformanceCalculator performanceCalculator;

    public PortfolioPerformanceService(
            PortfolioSnapshotService snapshotService,
            PortfolioTransactionService transactionService,
            PerformanceCalculator performanceCalculator
    ) {
        this.snapshotService = snapshotService;
        this.transactionService = transactionService;
        this.performanceCalculator = performanceCalculator;
    }

    @Transactional(readOnly = true)
    public List<MonthlyCashflowSummary> getMonthlyCashflows(Long portfolioId, int year) {
        PortfolioTransactionSearch search = new PortfolioTransactionSearch();
        search.setPortfolioId(portfolioId);
        search.setYear(year);

        List<PortfolioTransaction> transactions = transactionService.findAllEntities(search);

        // TreeMap keys the groups by month number 1 to 12, so the output list follows calendar
        // order rather than hash order.
        Map<Integer, List<PortfolioTransaction>> grouped = transactions.stream()
                .collect(Collectors.groupingBy(t -> t.getTransactionDate().getMonthValue(), TreeMap::new, Collectors.toList()));

        return grouped.entrySet().stream()
                .map(entry -> {
                    int month = entry.getKey();

                    // Only INFLOW and OUTFLOW count toward the totals, so a month whose
                    // transactions are all of another type yields zero for both. For example,
                    // March with INFLOW 500 and OUTFLOW 200 becomes inflow 500, outflow 200 and
                    // net 300.
                    BigDecimal inflow = entry.getValue().stream()
                            .filter(t -> t.getType() == TransactionType.INFLOW)
                            .map(PortfolioTransaction::getAmount)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    BigDecimal outflow = entry.getValue().stream()
                            .filter(t -> t.getType() == TransactionType.OUTFLOW)
                            .map(PortfolioTransaction::getAmount)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    return new MonthlyCashflowSummary(year, month, inflow, outflow, inflow.subtract(outflow));
                })
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public PortfolioPerformanceResult calculatePerformance(PortfolioSnapshot startSnapshot, PortfolioSnapshot endSnapshot) {
        if (startSnapshot == null || endSnapshot == null) {
            throw new IllegalArgumentException("Snapshots must not be null");
        }
        LocalDate start = startSnapshot.getSnapshotDate();
        LocalDate end = endSnapshot.getSnapshotDate();

        // Equal dates are rejected as well, so the shortest valid period is one day.
        if (start == null || end == null || !start.isBefore(end)) {
            throw new IllegalArgumentException("Snapshot period is invalid");
        }
        if (startSnapshot.getPortfolio() == null || endSnapshot.getPortfolio() == null
                || !Objects.equals(startSnapshot.getPortfolio().getId(), endSnapshot.getPortfolio().getId())) {
            throw new IllegalArgumentException("Snapshots must belong to the same portfolio");
        }

        // Fetch all transactions of the portfolio.
        PortfolioTransactionSearch searchAll = new PortfolioTransactionSearch();
        searchAll.setPortfolioId(startSnapshot.getPortfolio().getId());
        searchAll.setDateTo(end); // We need all transactions up to the end date
        List<PortfolioTransaction> allTransactions = transactionService.findAllEntities(searchAll);

        // Filter transactions that occurred strictly AFTER the start date AND ON OR BEFORE the end date.
        List<PortfolioTransaction> transactionsInPeriod = allTransactions.stream()
                .filter(tx -> tx.getTransactionDate().isAfter(start))
                .filter(tx -> !tx.getTransactionDate().isAfter(end))
                .collect(Collectors.toList());

        // The calculator receives both lists. A transaction dated exactly on the start day is
        // absent from transactionsInPeriod but still present in allTransactions.
        return performanceCalculator.calculatePerformance(
                startSnapshot.getAmount(),
                endSnapshot.getAmount(),
                start,
                end,
                transactionsInPeriod,
                allTransactions);
    }

    @Transactional(readOnly = true)
    public Optional<PortfolioPerformanceResult> calculatePerformance(Long portfolioId, LocalDate start, LocalDate end) {
        PortfolioSnapshot startSnapshot = getSnapshotAt(portfolioId, start);
        PortfolioSnapshot endSnapshot = getSnapshotAt(portfolioId, end);

        if (startSnapshot == null || endSnapshot == null) {
            return Optional.empty();
        }

        return Optional.of(calculatePerformance(startSnapshot, endSnapshot));
    }

    /**
     * Setting dateFrom and dateTo to the same day restricts the search to that single date. When
     * several snapshots match, the first one in the search's result order is used, and null is
     * returned when none match.
     */
    private PortfolioSnapshot getSnapshotAt(Long portfolioId, LocalDate date) {
        PortfolioSnapshotSearch search = new PortfolioSnapshotSearch();
        search.setPortfolioId(portfolioId);
        search.setDateFrom(date);
        search.setDateTo(date);

        return snapshotService.findAllEntities(search).stream()
                .findFirst()
                .orElse(null);
    }
}
