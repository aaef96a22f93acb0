/*
 * Builds the JPA criteria for portfolio snapshots by collecting predicates in a list and joining
 * them with AND. The base class's criteria come first, followed by one predicate for each search
 * field that is present. The snapshot date is limited either by a year, with an optional month,
 * or, only when no year is given, by open from and to bounds. A non-blank free-text filter goes to
 * PortfolioRecordFilter, which matches it against the snapshot date or amount.
 */
package ch.horizon.finance.specification.portfolio;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.portfolio.PortfolioSnapshotSearch;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot_;
import ch.horizon.finance.model.portfolio.Portfolio_;

import jakarta.persistence.criteria.Predicate;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class PortfolioSnapshotSpecifications
        extends BaseSecuritySpecifications<PortfolioSnapshot, PortfolioSnapshotSearch> {

    @Override
    public Specification<PortfolioSnapshot> findByCriteria(PortfolioSnapshotSearch search) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The base criteria are added first and unconditionally, so every snapshot query
            // carries them whatever else the search holds.
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));
            search.getPortfolioId()
                    .ifPresent(portfolioId -> predicates.add(cb.equal(root.get(PortfolioSnapshot_.portfolio).get(Portfolio_.id), portfolioId)));
            search.getPortfolioIds()
                    .ifPresent(portfolioIds -> predicates.add(root.get(PortfolioSnapshot_.portfolio).get(Portfolio_.id).in(portfolioIds)));
            search.getDates()
                    .ifPresent(dates -> predicates.add(root.get(PortfolioSnapshot_.snapshotDate).in(dates)));
            // A year takes precedence: dateFrom and dateTo are ignored whenever a year is present,
            // even if they are set.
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
                    // lengthOfMonth supplies the last day, so February of a leap year ends on the
                    // 29th; a month outside 1 to 12 makes LocalDate.of throw DateTimeException.
                    end = start.withDayOfMonth(start.lengthOfMonth());
                } else {
                    start = LocalDate.of(year, 1, 1);
                    end = LocalDate.of(year, 12, 31);
                }
                // between is inclusive at both ends, so snapshots on the first and last day of the
                // period match.
                predicates.add(cb.between(root.get(PortfolioSnapshot_.snapshotDate), start, end));
            } else {
                search.getDateFrom()
                        .ifPresent(date -> predicates.add(cb.greaterThanOrEqualTo(root.get(PortfolioSnapshot_.snapshotDate), date)));
                search.getDateTo()
                        .ifPresent(date -> predicates.add(cb.lessThanOrEqualTo(root.get(PortfolioSnapshot_.snapshotDate), date)));
            }
            // Blank filters are skipped entirely, while text that is neither a date, a year nor a
            // plain number yields an empty OR and so matches no snapshots.
            search.getFilter()
                    .filter(filter -> !filter.isBlank())
                    .ifPresent(filter -> predicates.add(PortfolioRecordFilter.

predicate(cb, root.get(PortfolioSnapshot_.snapshotDate), root.get(PortfolioSnapshot_.amount), filter)));
			return cb.

	and(predicates.

	toArray(Predicate[]::new));
	};
	}
}
