/*
 * Declares PlanEntitlement lookups by plan id: either the entitlement linking one plan to one
 * feature, or all entitlements of a plan.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.subscription.model.PlanEntitlement;

import java.util.List;
import java.util.Optional;

public interface PlanEntitlementJpaRepository extends BaseRepository<PlanEntitlement> {

    Optional<PlanEntitlement> findByPlanIdAndFeatureId(Long planId, Long featureId);

    List<PlanEntitlement> findAllByPlanId(Long planId);
}
