/*
 * Builds the JPA criteria for portfolio transactions as an AND of predicates: the base class's
 * criteria, then filters on portfolio id or ids, transaction type and transaction date. The date
 * is bounded either by a year, with an optional month, or, only when no year is given, by
 * inclusive from and to bounds. A non-blank free-text filter is matched by PortfolioRecordFilter
 * against the transaction date or amount.
 */
package ch.horizon.finance.specification.portfolio;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.portfolio.PortfolioTransactionSearch;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.PortfolioTransaction_;
import ch.horizon.finance.model.portfolio.Portfolio_;

import jakarta.persistence.criteria.Predicate;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class PortfolioTransactionSpecifications
        extends BaseSecuritySpecifications<PortfolioTransaction, PortfolioTransactionSearch> {

    @Override
    public Specification<PortfolioTransaction> findByCriteria(PortfolioTransactionSearch search) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The base criteria are always included as the first conjunct, whatever the other
            // search fields hold.
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));
            search.getPortfolioId()
                    .ifPresent(portfolioId -> predicates.add(cb.equal(root.get(PortfolioTransaction_.portfolio).get(Portfolio_.id), portfolioId)));
            search.getPortfolioIds()
                    .ifPresent(portfolioIds -> predicates.add(root.get(PortfolioTransaction_.portfolio).get(Portfolio_.id).in(portfolioIds)));
            search.getType()
                    .ifPresent(type -> predicates.add(cb.equal(root.get(PortfolioTransaction_.type), type)));
            // The year wins over dateFrom and dateTo; a month without a year has no effect, since
            // it is read only inside this branch.
            if (search.getYear()
                    .isPresent()) {
                int year = search.getYear()
                        .get();
                LocalDate start;
                LocalDate end;
                if (search.getMonth()
                        .isPresent()) {
                    int month = search.getMonth()
                            .get();
                    start = LocalDate.of(year, month, 1);
                    // Month 2 of a leap year ends on day 29 through lengthOfMonth, and a month
                    // outside 1 to 12 makes LocalDate.of throw.
                    end = start.withDayOfMonth(start.lengthOfMonth());
                } else {
                    start = LocalDate.of(year, 1, 1);
                    end = LocalDate.of(year, 12, 31);
                }
                // between includes both ends, so transactions on the first and last day of the
                // period match.
                predicates.add(cb.between(root.get(PortfolioTransaction_.transactionDate), start, end));
            } else {
                search.getDateFrom()
                        .ifPresent(date -> predicates.add(cb.greaterThanOrEqualTo(root.get(PortfolioTransaction_.transactionDate), date)));
                search.getDateTo()
                        .ifPresent(date -> predicates.add(cb.lessThanOrEqualTo(root.get(PortfolioTransaction_.transactionDate), date)));
            }
            // Blank text adds nothing, while text that is neither a date, a year nor a plain
            // number yields an empty OR and excludes every transaction.
            search.getFilter()
                    .filter(filter -> !filter.isBlank())
                    .ifPresent(filter -> predicates.add(PortfolioRecordFilter.

predicate(cb, root.get(PortfolioTransaction_.transactionDate), root.get(PortfolioTransaction_.amount), filter)));
			return cb.

	and(predicates.

	toArray(Predicate[]::new));
	};
	}
}
