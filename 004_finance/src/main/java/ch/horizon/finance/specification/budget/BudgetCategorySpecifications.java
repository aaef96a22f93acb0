/*
 * Builds the JPA criteria filter for searching budget categories. On request it can fetch-join the
 * parent. It ANDs the inherited base predicate with predicates for ids, direction, sample data,
 * archived state, a name filter and the parent id. Fields left unset add no restriction.
 */
package ch.horizon.finance.specification.budget;

import ch.horizon.core.data.base.model.AbstractBaseEntity_;
import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.budget.BudgetCategorySearch;
import ch.horizon.finance.model.budget.BudgetCategory;
import ch.horizon.finance.model.budget.BudgetCategoryUsage;
import ch.horizon.finance.model.budget.BudgetCategory_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class BudgetCategorySpecifications extends BaseSecuritySpecifications<BudgetCategory, BudgetCategorySearch> {

    @Override
    public Specification<BudgetCategory> findByCriteria(BudgetCategorySearch search) {
        return (root, query, cb) -> {
            // The parent is fetched only for entity queries. Count queries have a Long or long
            // result type, and a fetch join there would have no selected owner entity. The left
            // join keeps root categories that have no parent.
            if (search.isFetchParent() && query != null && query.getResultType() != Long.class && query.getResultType() != long.class) {
                root.fetch(BudgetCategory_.parent, JoinType.LEFT);
            }

            List<Predicate> predicates = new ArrayList<>();
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            if (search.getIds() != null) {
                // An empty id list yields an always-false disjunction, so the search returns
                // nothing. A null list applies no id filter.
                predicates.add(search.getIds().isEmpty() ? cb.disjunction() : root.get(AbstractBaseEntity_.id).in(search.getIds()));
            }
            if (search.getDirection() != null) {
                // The search direction is mapped through BudgetCategoryUsage.of. Categories marked
                // BOTH also match, so searching one direction still returns categories usable in
                // either direction.
                predicates.add(root.get(BudgetCategory_.direction).in(BudgetCategoryUsage.of(search.getDirection()), BudgetCategoryUsage.BOTH));
            }
            if (search.getSampleData() != null) {
                predicates.add(cb.equal(root.get(BudgetCategory_.sampleData), search.getSampleData()));
            }
            if (search.getArchived() != null) {
                predicates.add(cb.equal(root.get(BudgetCategory_.archived), search.getArchived()));
            }

            // The name match is a case-insensitive substring match: "food" matches "Fast Food".
            search.getFilter().ifPresent(filter -> predicates.add(
                    cb.like(cb.lower(root.get(BudgetCategory_.name)), "%" + filter.toLowerCase(Locale.ROOT) + "%")));
            if (search.getParentId() != null) {
                // The parent id is compared through the parent association's path, separately from
                // the optional fetch above.
                predicates.add(cb.equal(root.get(BudgetCategory_.parent).get(AbstractBaseEntity_.id), search.getParentId()));
            }

            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

}
