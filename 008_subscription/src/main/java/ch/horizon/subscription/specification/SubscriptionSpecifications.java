/*
 * Builds the Subscription search predicate from the base criteria plus filters on tenant, app,
 * status and validity at a point in time. It can also fetch-join the tenant, the plan price, the
 * plan and the discount. Fetches are set up first so the tenant id filter can reuse the tenant
 * fetch instead of adding a second join. All conditions are ANDed into one predicate.
 */
package ch.horizon.subscription.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.SubscriptionSearch;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.model.PlanPrice_;
import ch.horizon.subscription.model.Subscription;
import ch.horizon.subscription.model.SubscriptionPlan_;
import ch.horizon.subscription.model.Subscription_;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.criteria.Fetch;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Specification for subscription searches.
 */
@Component
public class SubscriptionSpecifications extends BaseSpecifications<Subscription, SubscriptionSearch> {

    @Override
    public Specification<Subscription> findByCriteria(SubscriptionSearch search) {
        return (root, query, cb) -> {
            final List<Predicate> predicates = new ArrayList<>();

            // Start with base specification
            final Predicate basePredicate = super.findByCriteria(search).toPredicate(root, query, cb);
            // The base predicate may come back null, so it is added only when present.
            if (basePredicate != null) {
                predicates.add(basePredicate);
            }

            // Fetch joins with tenant, planPrice, plan, discount if requested
            Join<Subscription, Tenant> tenantJoin = null;
            // Fetch joins are made only for entity queries, so count queries for paging do not get
            // them.
            if (query.getResultType().equals(Subscription.class)) {
                if (search.isFetchTenant()) {
                    // With a tenant id filter, an inner join is used, since that filter drops rows
                    // without a tenant anyway; otherwise a left join keeps subscriptions that have
                    // no tenant. The cast lets this fetch also serve as the join for the filter.
                    Fetch<Subscription, Tenant> tenantFetch = root.fetch("tenant", search.getTenantId() != null ? JoinType.INNER : JoinType.LEFT);
                    tenantJoin = (Join<Subscription, Tenant>) tenantFetch;
                }
                Fetch<Subscription, PlanPrice> planPriceFetch = null;
                // The plan is reached through planPrice, so fetching the plan also fetches
                // planPrice.
                if (search.isFetchPlanPrice() || search.isFetchPlan()) {
                    planPriceFetch = root.fetch("planPrice", JoinType.LEFT);
                }
                if (search.isFetchPlan() && planPriceFetch != null) {
                    planPriceFetch.fetch("plan", JoinType.LEFT);
                }
                if (search.isFetchDiscount()) {
                    root.fetch("discount", JoinType.LEFT);
                }
            }

            // Filter by tenantId (join with tenant if needed)
            if (search.getTenantId() != null) {
                // Reuses the tenant fetch when it exists; otherwise an inner join is added just
                // for filtering.
                if (tenantJoin == null) {
                    tenantJoin = root.join("tenant", JoinType.INNER);
                }
                predicates.add(cb.equal(tenantJoin.get("id"), search.getTenantId()));
            }

            // Filter by appId
            // 1. Direct filter on Subscription.appId
            // 2. Join via planPrice -> plan -> appId
            if (search.getAppId() != null) {
                // Both checks are ANDed, so a subscription matches only when its own appId and its
                // plan's appId both equal the searched value.
                predicates.add(cb.equal(root.get(Subscription_.appId), search.getAppId()));
                predicates.add(cb.equal(root.get(Subscription_.planPrice).get(PlanPrice_.plan).get(SubscriptionPlan_.appId), search.getAppId()));
            }

            // Filter by status
            if (search.getStatus() != null) {
                predicates.add(cb.equal(root.get(Subscription_.status), search.getStatus()));
            }

            // Filter by validAt (subscription is valid at point in time)
            if (search.getValidAt() != null) {
                // A subscription is valid when it started on or before validAt and has no end
                // date, an end after validAt, or a grace period after validAt. For example, with a
                // start on day 1, an end on day 5 and grace until day 12, a validAt of day 10
                // matches through the grace period.
                predicates.add(cb.lessThanOrEqualTo(root.get(Subscription_.startDate), search.getValidAt()));
                predicates.add(cb.or(
                        cb.isNull(root.get(Subscription_.endDate)),
                        cb.greaterThan(root.get(Subscription_.endDate), search.getValidAt()),
                        cb.greaterThan(root.get(Subscription_.gracePeriodUntil), search.getValidAt())
                ));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
