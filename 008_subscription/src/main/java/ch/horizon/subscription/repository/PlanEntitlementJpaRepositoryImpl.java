/*
 * Implements the plan entitlement lookups with Criteria predicates that navigate the plan and
 * feature associations down to their id attributes.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.subscription.model.PlanEntitlement;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

public class PlanEntitlementJpaRepositoryImpl extends BaseRepositoryJpaSpec<PlanEntitlement> implements PlanEntitlementJpaRepository {

    public PlanEntitlementJpaRepositoryImpl(final EntityManager em) {
        super(PlanEntitlement.class, em);
    }

    @Override
    public Optional<PlanEntitlement> findByPlanIdAndFeatureId(final Long planId, final Long featureId) {
        // Matches plan.id and feature.id together, so it seeks only the entitlement that ties this
        // plan to this feature.
        return findOneBy((root, query, cb) -> cb.and(
                cb.equal(root.get("plan").get("id"), planId),
                cb.equal(root.get("feature").get("id"), featureId)
        ));
    }

    @Override
    public List<PlanEntitlement> findAllByPlanId(final Long planId) {
        return findAllBy((root, query, cb) -> {
            // Fetch-joins the feature association, so each returned entitlement arrives with its
            // feature loaded in the same query instead of through a later lazy load.
            root.fetch("feature");
            return cb.equal(root.get("plan").get("id"), planId);
        });
    }
}
