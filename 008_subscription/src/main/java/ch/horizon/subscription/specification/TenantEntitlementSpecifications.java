/*
 * Turns a TenantEntitlement search into a predicate by extending the base specification with
 * optional tenant id and appId filters and optional fetch joins of the tenant and the feature. The
 * appId is read from the entitlement's feature rather than from the entitlement itself. At the
 * end, the combined specification is resolved against the same root, query and builder.
 */
package ch.horizon.subscription.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.TenantEntitlementSearch;
import ch.horizon.subscription.model.Feature_;
import ch.horizon.subscription.model.TenantEntitlement;
import ch.horizon.subscription.model.TenantEntitlement_;

import jakarta.persistence.criteria.JoinType;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Specification for tenant entitlement searches.
 */
@Component
public class TenantEntitlementSpecifications extends BaseSpecifications<TenantEntitlement, TenantEntitlementSearch> {

    @Override
    public Specification<TenantEntitlement> findByCriteria(TenantEntitlementSearch search) {
        return (root, query, cb) -> {
            // Start with base specification
            Specification<TenantEntitlement> spec = super.findByCriteria(search);

            // Filter by tenantId
            if (search.getTenantId() != null) {
                spec = spec.and((root1, query1, cb1) -> cb1.equal(root1.get("tenant").get("id"), search.getTenantId()));
            }

            // Filter by appId (via feature)
            if (search.getAppId() != null) {
                // Filters through the feature path, so only entitlements whose feature belongs to
                // the searched app match.
                spec = spec.and((root1, query1, cb1) -> cb1.equal(root1.get(TenantEntitlement_.feature).get(Feature_.appId), search.getAppId()));
            }

            // Fetch join with tenant if requested
            if (search.getFetchTenant().orElse(false) && query.getResultType().equals(TenantEntitlement.class)) {
                // Fetches are skipped for non-entity result types, such as paging count queries,
                // and an absent fetch flag counts as false.
                root.fetch("tenant", JoinType.LEFT);
            }

            // Fetch join with feature if requested
            if (search.getFetchFeature().orElse(false) && query.getResultType().equals(TenantEntitlement.class)) {
                root.fetch("feature", JoinType.LEFT);
            }

            return spec.toPredicate(root, query, cb);
        };
    }
}
