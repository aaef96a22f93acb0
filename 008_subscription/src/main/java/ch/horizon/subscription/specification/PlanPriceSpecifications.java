/*
 * Builds the criteria predicate for PlanPrice searches by ANDing optional exact matches on plan
 * id, interval and currency onto the base specification, and fetch-joins the plan when requested.
 * Each filter is added only when its search value is non-null, so an empty search yields just the
 * base predicate.
 */
package ch.horizon.subscription.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.PlanPriceSearch;
import ch.horizon.subscription.model.PlanPrice;

import jakarta.persistence.criteria.JoinType;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Specification for plan price searches.
 */
@Component
public class PlanPriceSpecifications extends BaseSpecifications<PlanPrice, PlanPriceSearch> {

    @Override
    public Specification<PlanPrice> findByCriteria(PlanPriceSearch search) {
        return (root, query, cb) -> {
            // Start with base specification
            Specification<PlanPrice> spec = super.findByCriteria(search);

            // Filter by planId
            if (search.getPlanId() != null) {
                // Each and() returns a new combined specification, so spec must be reassigned or
                // the filter is lost.
                spec = spec.and((root1, query1, cb1) -> cb1.equal(root1.get("plan").get("id"), search.getPlanId()));
            }

            // Filter by interval
            if (search.getInterval() != null) {
                spec = spec.and((root1, query1, cb1) -> cb1.equal(root1.get("interval"), search.getInterval()));
            }

            // Filter by currency
            if (search.getCurrency() != null) {
                spec = spec.and((root1, query1, cb1) -> cb1.equal(root1.get("currency"), search.getCurrency()));
            }

            // Fetch join with plan if requested
            if (search.getFetchPlan().orElse(false) && query.getResultType().equals(PlanPrice.class)) {
                // A left fetch loads each price together with its plan. It is skipped for
                // non-entity result types, such as the count query used for paging.
                root.fetch("plan", JoinType.LEFT);
            }

            return spec.toPredicate(root, query, cb);
        };
    }
}
