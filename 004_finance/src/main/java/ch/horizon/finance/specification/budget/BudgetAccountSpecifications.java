/*
 * Builds the JPA criteria filter for searching budget accounts. The inherited base predicate is
 * ANDed with one predicate for each search field that is set: ids, the sample-data flag, the
 * archived flag and a name filter.
 */
package ch.horizon.finance.specification.budget;

import ch.horizon.core.data.base.model.AbstractBaseEntity_;
import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.budget.BudgetAccountSearch;
import ch.horizon.finance.model.budget.BudgetAccount;
import ch.horizon.finance.model.budget.BudgetAccount_;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class BudgetAccountSpecifications extends BaseSecuritySpecifications<BudgetAccount, BudgetAccountSearch> {

    @Override
    public Specification<BudgetAccount> findByCriteria(BudgetAccountSearch search) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The base class predicate is always added first, so its conditions apply to every
            // search.
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            if (search.getIds() != null) {
                // Null means no id restriction. An empty list becomes an always-false disjunction,
                // so it matches nothing instead of producing an empty IN clause.
                predicates.add(search.getIds().isEmpty() ? cb.disjunction() : root.get(AbstractBaseEntity_.id).in(search.getIds()));
            }
            if (search.getSampleData() != null) {
                predicates.add(cb.equal(root.get(BudgetAccount_.sampleData), search.getSampleData()));
            }
            if (search.getArchived() != null) {
                predicates.add(cb.equal(root.get(BudgetAccount_.archived), search.getArchived()));
            }

            // This is a case-insensitive substring match. Both sides are lower-cased, using
            // Locale.ROOT for the filter, and the filter is wrapped in %, so the filter "Card"
            // matches "Credit card".
            search.getFilter().ifPresent(filter -> predicates.add(
                    cb.like(cb.lower(root.get(BudgetAccount_.name)), "%" + filter.toLowerCase(Locale.ROOT) + "%")));

            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

}
