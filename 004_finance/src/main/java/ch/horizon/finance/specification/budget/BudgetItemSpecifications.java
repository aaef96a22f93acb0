/*
 * Builds the JPA criteria filter for searching budget items. It can fetch the owning budget, then
 * ANDs the inherited base predicate with optional id, budget, category and account filters. Each
 * reference filter compares the id of the associated entity, and null fields are skipped.
 */
package ch.horizon.finance.specification.budget;

import ch.horizon.core.data.base.model.AbstractBaseEntity_;
import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.budget.BudgetItemSearch;
import ch.horizon.finance.model.budget.BudgetItem;
import ch.horizon.finance.model.budget.BudgetItem_;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class BudgetItemSpecifications extends BaseSecuritySpecifications<BudgetItem, BudgetItemSearch> {

    @Override
    public Specification<BudgetItem> findByCriteria(BudgetItemSearch search) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The fetch is added only when the query selects BudgetItem itself. Count and
            // projection queries keep a plain select, where a fetch join would have no selected
            // owner. The query null check guards against the spec being invoked without a query.
            if (search.isFetchBudget() && query != null && query.getResultType() == BudgetItem.class) {
                root.fetch(BudgetItem_.budget);
            }
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            if (search.getIds() != null) {
                // An empty id list produces an always-false disjunction, so no items match. A null
                // list applies no id filter.
                predicates.add(search.getIds().isEmpty() ? cb.disjunction() : root.get(AbstractBaseEntity_.id).in(search.getIds()));
            }
            if (search.getBudgetId() != null) {
                // Budget, category and account filters combine with AND. For example, a budget id
                // plus a category id returns only that category's items within that budget.
                predicates.add(cb.equal(root.get(BudgetItem_.budget).get(AbstractBaseEntity_.id), search.getBudgetId()));
            }
            if (search.getCategoryId() != null) {
                predicates.add(cb.equal(root.get(BudgetItem_.category).get(AbstractBaseEntity_.id), search.getCategoryId()));
            }
            if (search.getAccountId() != null) {
                predicates.add(cb.equal(root.get(BudgetItem_.account).get(AbstractBaseEntity_.id), search.getAccountId()));
            }

            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

}
