/*
 * Builds the JPA criteria filter for searching budgets. It can fetch-join the budget's personas
 * and can restrict to budgets linked to one persona, marking the query distinct in both cases. The
 * inherited base predicate and the optional id, sample-data, archived and name filters are then
 * ANDed together.
 */
package ch.horizon.finance.specification.budget;

import ch.horizon.core.data.base.model.AbstractBaseEntity_;
import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.budget.BudgetSearch;
import ch.horizon.finance.model.budget.Budget;
import ch.horizon.finance.model.budget.Budget_;
import ch.horizon.finance.model.persona.Persona_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class BudgetSpecifications extends BaseSecuritySpecifications<Budget, BudgetSearch> {

    @Override
    public Specification<Budget> findByCriteria(BudgetSearch search) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The personas are left-fetched only for non-count queries, so a count never carries a
            // fetch join. Distinct collapses the repeated Budget rows that the collection join
            // produces, one per persona.
            if (search.isFetchPersonas() && query.getResultType() != Long.class && query.getResultType() != long.class) {
                root.fetch(Budget_.personas, JoinType.LEFT);
                query.distinct(true);
            }
            if (search.getPersonaId() != null) {
                // This inner join is separate from the fetch above. It restricts results to
                // budgets linked to the given persona, and distinct again removes duplicate rows
                // caused by the join.
                predicates.add(cb.equal(root.join(Budget_.personas).get(Persona_.id), search.getPersonaId()));
                query.distinct(true);
            }
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            if (search.getIds() != null) {
                // An empty id list becomes an always-false disjunction, so it matches no budgets.
                // A null list applies no id restriction.
                predicates.add(search.getIds().isEmpty() ? cb.disjunction() : root.get(AbstractBaseEntity_.id).in(search.getIds()));
            }
            if (search.getSampleData() != null) {
                predicates.add(cb.equal(root.get(Budget_.sampleData), search.getSampleData()));
            }
            if (search.getArchived() != null) {
                predicates.add(cb.equal(root.get(Budget_.archived), search.getArchived()));
            }

            // The name filter is a case-insensitive substring match; the filter "home" matches
            // "Home Renovation".
            search.getFilter().ifPresent(filter -> predicates.add(
                    cb.like(cb.lower(root.get(Budget_.name)), "%" + filter.toLowerCase(Locale.ROOT) + "%")));

            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

}
