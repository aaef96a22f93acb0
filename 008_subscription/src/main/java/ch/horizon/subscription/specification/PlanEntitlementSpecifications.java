/*
 * Turns a PlanEntitlement search into a criteria predicate. It extends the base specification with
 * a match on the plan id, and can fetch-join the plan and feature associations so they load with
 * each entitlement in the same query.
 */
package ch.horizon.subscription.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.PlanEntitlementSearch;
import ch.horizon.subscription.model.PlanEntitlement;

import jakarta.persistence.criteria.JoinType;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Specification for plan entitlement searches.
 */
@Component
public class PlanEntitlementSpecifications extends BaseSpecifications<PlanEntitlement, PlanEntitlementSearch> {

    @Override
    public Specification<PlanEntitlement> findByCriteria(PlanEntitlementSearch search) {
        return (root, query, cb) -> {
            // Start with base specification
            Specification<PlanEntitlement> spec = super.findByCriteria(search);

            // Filter by planId
            if (search.getPlanId() != null) {
                // Matches on the associated plan's id through path navigation, and only when a
                // plan id is given.
                spec = spec.and((root1, query1, cb1) -> cb1.equal(root1.get("plan").get("id"), search.getPlanId()));
            }

            // Fetch join with plan if requested
            if (search.getFetchPlan().orElse(false) && query.getResultType().equals(PlanEntitlement.class)) {
                // Fetches only when the result type is the entity, which keeps them out of paging
                // count queries; an absent flag counts as false.
                root.fetch("plan", JoinType.LEFT);
            }

            // Fetch join with feature if requested
            if (search.getFetchFeature().orElse(false) && query.getResultType().equals(PlanEntitlement.class)) {
                root.fetch("feature", JoinType.LEFT);
            }

            return spec.toPredicate(root, query, cb);
        };
    }
}
