/*
 * Holds optional criteria for portfolio transaction queries: one portfolio id or a collection of
 * them, a from/to date range, a year and month, and a transaction type. Getters return
 * Optional.empty() for null fields. Setters assign directly, so any mix of fields may be set and
 * none is checked against another.
 */
package ch.horizon.finance.domain.portfolio;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.finance.model.portfolio.TransactionType;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Optional;

/**
 * Search criteria for portfolio transaction queries.
 */
public class PortfolioTransactionSearch extends BaseSearch {

    private Long portfolioId;
    /**
     * Stored by reference, so an empty collection is returned as a present Optional and later
     * changes by the caller show through.
     */
    private Collection<Long> portfolioIds;
    private LocalDate dateFrom;
    private LocalDate dateTo;
    private Integer year;
    /**
     * Not checked here against the 1 to 12 range that java.time uses, so a value such as 13 is
     * stored unchanged.
     */
    private Integer month;
    /**
     * Null means this search has no transaction-type criterion.
     */
    private TransactionType type;

    public Optional<Long> getPortfolioId() {
        return Optional.ofNullable(portfolioId);
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public Optional<Collection<Long>> getPortfolioIds() {
        return Optional.ofNullable(portfolioIds);
    }

    public void setPortfolioIds(Collection<Long> portfolioIds) {
        this.portfolioIds = portfolioIds;
    }

    public Optional<LocalDate> getDateFrom() {
        return Optional.ofNullable(dateFrom);
    }

    public void setDateFrom(LocalDate dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Optional<LocalDate> getDateTo() {
        return Optional.ofNullable(dateTo);
    }

    public void setDateTo(LocalDate dateTo) {
        // Not compared with dateFrom, so a reversed range is kept as given.
        this.dateTo = dateTo;
    }

    public Optional<Integer> getYear() {
        return Optional.ofNullable(year);
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Optional<Integer> getMonth() {
        return Optional.ofNullable(month);
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public Optional<TransactionType> getType() {
        return Optional.ofNullable(type);
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

}
