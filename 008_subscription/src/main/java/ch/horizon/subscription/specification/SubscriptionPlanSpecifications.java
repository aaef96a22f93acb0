/*
 * Assembles the SubscriptionPlan search specification from the base specification plus optional
 * filters on appId, the active flag, availability status and a case-insensitive nameKey pattern.
 * Unlike the other search classes here, the filters are combined when findByCriteria is called
 * rather than inside a criteria lambda, and no fetch joins are added.
 */
package ch.horizon.subscription.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.SubscriptionPlanSearch;
import ch.horizon.subscription.model.PlanAvailabilityStatus;
import ch.horizon.subscription.model.SubscriptionPlan;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Specification for subscription plan searches.
 */
@Component
public class SubscriptionPlanSpecifications extends BaseSpecifications<SubscriptionPlan, SubscriptionPlanSearch> {

    @Override
    public Specification<SubscriptionPlan> findByCriteria(SubscriptionPlanSearch search) {
        // Start with base specification
        Specification<SubscriptionPlan> spec = super.findByCriteria(search);

        // Filter by appId
        if (search.getAppId() != null) {
            spec = spec.and((root, query, cb) -> cb.equal(root.get("appId"), search.getAppId()));
        }

        // Filter by active status
        if (search.getActive() != null) {
            spec = spec.and((root, query, cb) -> cb.equal(root.get("active"), search.getActive()));
        }

        // Filter by availability status
        // Note: For AVAILABLE, NULL values are also included
        if (search.getAvailabilityStatus() == PlanAvailabilityStatus.AVAILABLE) {
            // AVAILABLE also matches rows whose status is null, so plans that were never given a
            // status count as available. Any other requested status needs an exact match, which
            // leaves null rows out.
            spec = spec.and((root, query, cb) -> cb.or(
                    cb.equal(root.get("availabilityStatus"), PlanAvailabilityStatus.AVAILABLE),
                    cb.isNull(root.get("availabilityStatus"))
            ));
        } else if (search.getAvailabilityStatus() != null) {
            // For other statuses, only match exact value
            spec = spec.and((root, query, cb) -> cb.equal(root.get("availabilityStatus"), search.getAvailabilityStatus()));
        }

        // Filter on nameKey
        if (search.getFilter().isPresent()) {
            // nameKey is lowercased before the LIKE, and the pattern comes from the base class's
            // getFilterPatternLike applied to the filter text.
            spec = spec.and((root, query, cb) ->
                    cb.like(cb.lower(root.get("nameKey")), getFilterPatternLike(search.getFilter().get())));
        }

        return spec;
    }
}
