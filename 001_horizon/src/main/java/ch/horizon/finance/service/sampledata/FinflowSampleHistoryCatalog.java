/*
 * Generates synthetic histories for sample portfolios: 36 dated valuations ending on a given date,
 * plus the flows booked in that span. The create methods lay out month-end dates and per-key
 * monthly movements, then valueHistory starts from a closing value and walks backwards, removing
 * each interval's net flow and its return from the monthly rate tables. yearToDatePerformance sums
 * the histories of every key and passes them to the performance calculator.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.finance.calculator.PerformanceCalculator;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.TransactionType;
import ch.horizon.finance.service.sampledata.FinflowSamplePortfolioCatalog.PortfolioKey;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FinflowSampleHistoryCatalog {

    /**
     * One entry per calendar month, January first; each lookup uses the month of an interval's end
     * date.
     */
    private static final List<String> DEPOT_RATES = List.of(
        "0.012", "0.008", "-0.028", "0.017", "0.006", "-0.012",
        "0.014", "-0.035", "0.018", "0.009", "0.011", "0.007"
    );
    /**
     * Indexed the same way: convert multiplies by the month's entry and fromChf divides by it.
     */
    private static final List<String> CHF_PER_EUR = List.of(
        "0.94", "0.95", "0.96", "0.95", "0.94", "0.93",
        "0.94", "0.95", "0.96", "0.95", "0.94", "0.93"
    );

    private FinflowSampleHistoryCatalog() {}

    public static History create(
        PortfolioKey key,
        FinanceSampleDataTemplate template,
        LocalDate date
    ) {
        return create(key, template, date, FinflowSamplePortfolioCatalog.values(key).currentValue());
    }

    static History create(
        PortfolioKey key,
        FinanceSampleDataTemplate template,
        LocalDate date,
        BigDecimal closingValue
    ) {
        // The grid holds the 35 month-ends before the date's month plus the date itself. For 10
        // March 2024 it runs from 30 April 2021 to 29 February 2024, then 10 March 2024.
        var start = YearMonth.from(date);
        var dates = new ArrayList<LocalDate>();
        for (var offset = 35; offset >= 1; offset--) {
            dates.add(start.minusMonths(offset).atEndOfMonth());
        }
        dates.add(date);

        var movements = new ArrayList<Movement>();
        // Flows start one month after the first date, because day 5 of that first month lies
        // before its month-end and would fall in no interval. The current month's flows are added
        // only once day 5 has been reached.
        for (var month = start.minusMonths(34); !month.isAfter(start); month = month.plusMonths(1)) {
            if (!month.atDay(5).isAfter(date)) {
                addMonthly(movements, key, template, month);
            }
            // This is the distance back from the date's month, so 9, 21 and 33 place one
            // withdrawal a year on day 15 of a past month.
            var months = start.getYear() * 12L + start.getMonthValue()
                - (month.getYear() * 12L + month.getMonthValue());
            if (months == 9 || months == 21 || months == 33) {
                var generalWithdrawal = new BigDecimal("2000.00");
                if (key == PortfolioKey.DEPOT) {
                    movements.add(new Movement(month.atDay(15), generalWithdrawal, TransactionType.OUTFLOW));
                } else if (key == PortfolioKey.CASH_ACCOUNT) {
                    var cashWithdrawal = convert(generalWithdrawal, template, month);
                    movements.add(new Movement(month.atDay(15), cashWithdrawal, TransactionType.INFLOW));
                    movements.add(new Movement(month.atDay(16), cashWithdrawal, TransactionType.OUTFLOW));
                }
            }
        }
        return valueHistory(key, date, dates, movements, closingValue);
    }

    /**
     * Uses the same grid and backwards valuation as create, but with household figures. The
     * family's cash account takes in 11000.00 and pays 8800.00 in expenses plus 1750.00 and 450.00
     * in transfers, netting zero. For the grandparents only the cash account and the depot move:
     * 5200.00 in, 5800.00 out, and 600.00 taken from the depot into cash.
     */
    static History createFamily(
        PortfolioKey key,
        FinanceSampleDataTemplate template,
        LocalDate date,
        BigDecimal closingValue,
        boolean grandparents
    ) {
        var start = YearMonth.from(date);
        var dates = new ArrayList<LocalDate>();
        for (var offset = 35; offset >= 1; offset--) {
            dates.add(start.minusMonths(offset).atEndOfMonth());
        }
        dates.add(date);

        var movements = new ArrayList<Movement>();
        for (var month = start.minusMonths(34); !month.isAfter(start); month = month.plusMonths(1)) {
            if (month.atDay(5).isAfter(date)) {
                continue;
            }
            var bookingDate = month.atDay(5);
            if (grandparents) {
                if (key == PortfolioKey.CASH_ACCOUNT) {
                    movements.add(new Movement(bookingDate, FinavitaFamilyCatalog.monthlyIncome(true), TransactionType.INFLOW));
                    movements.add(new Movement(bookingDate, FinavitaFamilyCatalog.monthlyExpenses(true), TransactionType.OUTFLOW));
                    movements.add(new Movement(bookingDate, new BigDecimal("600.00"), TransactionType.INFLOW));
                } else if (key == PortfolioKey.DEPOT) {
                    movements.add(new Movement(bookingDate, fromChf(new BigDecimal("600.00"), template, month), TransactionType.OUTFLOW));
                }
            } else {
                switch (key) {
                    case CASH_ACCOUNT -> {
                        movements.add(new Movement(bookingDate, FinavitaFamilyCatalog.monthlyIncome(false), TransactionType.INFLOW));
                        movements.add(new Movement(bookingDate, FinavitaFamilyCatalog.monthlyExpenses(false), TransactionType.OUTFLOW));
                        movements.add(new Movement(bookingDate, new BigDecimal("1750.00"), TransactionType.OUTFLOW));
                        movements.add(new Movement(bookingDate, new BigDecimal("450.00"), TransactionType.OUTFLOW));
                    }
                    case DEPOT -> movements.add(new Movement(bookingDate, fromChf(new BigDecimal("1750.00"), template, month), TransactionType.INFLOW));
                    case PILLAR_3A -> movements.add(new Movement(bookingDate, new BigDecimal("450.00"), TransactionType.INFLOW));
                    case PENSION_FUND -> movements.add(new Movement(bookingDate, new BigDecimal("600.00"), TransactionType.INFLOW));
                }
            }
        }
        return valueHistory(key, date, dates, movements, closingValue);
    }

    /**
     * Divides by the month's rate and rounds to two places HALF_UP; 1750.00 at a rate of 0.95
     * becomes 1842.11.
     */
    private static BigDecimal fromChf(BigDecimal value, FinanceSampleDataTemplate template, YearMonth month) {
        return template == FinanceSampleDataTemplate.CHF_ONLY
            ? value
            : value.divide(new BigDecimal(CHF_PER_EUR.get(month.getMonthValue() - 1)), 2, RoundingMode.HALF_UP);
    }

    // Works backwards from the closing value, removing each period's net flows and return.
    private static History valueHistory(
        PortfolioKey key,
        LocalDate date,
        List<LocalDate> dates,
        List<Movement> movements,
        BigDecimal closingValue
    ) {
        var current = closingValue;
        var valuations = new ArrayList<Valuation>();
        for (var index = dates.size() - 1; index > 0; index--) {
            var to = dates.get(index);
            var from = dates.get(index - 1);
            var net = net(movements, from, to);
            // Assumes an interval's flows earn none of that interval's return, so current =
            // previous times (1 + rate) + net. With current 10000.00, net 600.00 and rate 0.012,
            // previous is 9400 / 1.012 = 9288.54 and the market change is 111.46.
            var previous = current.subtract(net).divide(BigDecimal.ONE.add(rate(key, to)), 2, RoundingMode.HALF_UP);
            valuations.add(new Valuation(to, current, current.subtract(previous).subtract(net)));
            current = previous;
        }
        // The oldest point has no earlier value, so its market change is zero.
        valuations.add(new Valuation(dates.get(0), current, BigDecimal.ZERO.setScale(2)));
        // The list is built newest first, so reversing it makes index 35 the given date.
        Collections.reverse(valuations);
        return new History(List.copyOf(valuations), List.copyOf(movements));
    }

    public static BigDecimal yearToDatePerformance(LocalDate date) {
        // The previous year-end lies 1 to 12 months before the date's month, so it is always among
        // the month-ends and orElseThrow does not fire.
        var start = LocalDate.of(date.getYear() - 1, 12, 31);
        var openingValue = BigDecimal.ZERO;
        var closingValue = BigDecimal.ZERO;
        var transactions = new ArrayList<PortfolioTransaction>();
        for (var key : PortfolioKey.values()) {
            // CHF_ONLY keeps every key in one currency so the values can be summed.
            var history = create(key, FinanceSampleDataTemplate.CHF_ONLY, date);
            openingValue = openingValue.add(history.valuations().stream()
                .filter(valuation -> valuation.date().equals(start))
                .findFirst().orElseThrow().amount());
            closingValue = closingValue.add(history.valuations().get(35).amount());
            history.movements().stream()
                .filter(movement -> movement.date().isAfter(start))
                .forEach(movement -> {
                    var transaction = new PortfolioTransaction();
                    transaction.setTransactionDate(movement.date());
                    transaction.setAmount(movement.amount());
                    transaction.setType(movement.type());
                    transactions.add(transaction);
                });
        }
        var result = new PerformanceCalculator().calculatePerformance(
            openingValue, closingValue, start, date, transactions, transactions
        ).modifiedDietzReturn();
        // A null return yields 0.00; otherwise the fraction is multiplied by 100 and rounded to
        // two places.
        return result == null
            ? BigDecimal.ZERO.setScale(2)
            : result.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Books create's day-5 flows per key; only the cash account's 600.00 outflow passes through
     * convert.
     */
    private static void addMonthly(
        List<Movement> movements,
        PortfolioKey key,
        FinanceSampleDataTemplate template,
        YearMonth month
    ) {
        var date = month.atDay(5);
        switch (key) {
            case CASH_ACCOUNT -> {
                movements.add(new Movement(date, new BigDecimal("1000.00"), TransactionType.INFLOW));
                movements.add(new Movement(date, convert(new BigDecimal("600.00"), template, month), TransactionType.OUTFLOW));
                movements.add(new Movement(date, new BigDecimal("450.00"), TransactionType.OUTFLOW));
            }
            case DEPOT, PENSION_FUND -> movements.add(new Movement(date, new BigDecimal("600.00"), TransactionType.INFLOW));
            case PILLAR_3A -> movements.add(new Movement(date, new BigDecimal("450.00"), TransactionType.INFLOW));
        }
    }

    private static BigDecimal convert(
        BigDecimal value,
        FinanceSampleDataTemplate template,
        YearMonth month
    ) {
        return template == FinanceSampleDataTemplate.CHF_ONLY
            ? value
            : value.multiply(new BigDecimal(CHF_PER_EUR.get(month.getMonthValue() - 1))).setScale(2, RoundingMode.HALF_UP);
    }

    // Monthly return, prorated by how far into the month the date lies.
    private static BigDecimal rate(PortfolioKey key, LocalDate date) {
        // CASH_ACCOUNT and PENSION_FUND use fixed rates, and PILLAR_3A uses 55 percent of the
        // depot rate. The rate is prorated by day of month over month length, so a month-end gets
        // the full rate. For 10 March on the depot: -0.028 times 10 / 31 = -0.009032258065.
        var depot = new BigDecimal(DEPOT_RATES.get(date.getMonthValue() - 1));
        var monthly = switch (key) {
            case CASH_ACCOUNT -> new BigDecimal("0.0003");
            case DEPOT -> depot;
            case PILLAR_3A -> depot.multiply(new BigDecimal("0.55"));
            case PENSION_FUND -> new BigDecimal("0.0018");
        };
        return monthly.multiply(BigDecimal.valueOf(date.getDayOfMonth()))
            .divide(BigDecimal.valueOf(date.lengthOfMonth()), 12, RoundingMode.HALF_UP);
    }

    /**
     * Counts flows strictly after from and up to and including to, with inflows positive and
     * outflows negated; when nothing matches it returns 0.00.
     */
    public static BigDecimal net(List<Movement> movements, LocalDate from, LocalDate to) {
        return movements.stream()
            .filter(movement -> movement.date().isAfter(from) && !movement.date().isAfter(to))
            .map(movement -> movement.type() == TransactionType.INFLOW ? movement.amount() : movement.amount().negate())
            .reduce(BigDecimal.ZERO.setScale(2), BigDecimal::add);
    }

    public record Valuation(LocalDate date, BigDecimal amount, BigDecimal marketChange) {}

    public record Movement(LocalDate date, BigDecimal amount, TransactionType type) {}

    public record History(List<Valuation> valuations, List<Movement> movements) {}
}
