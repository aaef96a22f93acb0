package ch.horizon.subscription.repository;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.subscription.model.SubscriptionPlan;

import java.util.Optional;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;

public interface SubscriptionPlanJpaRepository extends BaseRepository<SubscriptionPlan> {

    Optional<SubscriptionPlan> findByAppIdAndNameKey(AppIdentifier appId, String nameKey);

    /**
     * Find the default subscription plan for an application
     */
    Optional<SubscriptionPlan> findByAppIdAndIsDefaultPlanTrue(AppIdentifier appId);

    /**
     * Check if another default plan exists for the same application (excluding the given plan ID).
     *
     * @param appId     the application ID
     * @param excludeId the plan ID to exclude from the check (may be null)
     * @return true if another default plan exists, false otherwise
     */
    boolean existsAnotherDefaultPlan(AppIdentifier appId, Long excludeId);

    /**
     * includedPlans is fetched with the plan; the implementation applies this through a loadgraph
     * hint.
     */
    @EntityGraph(attributePaths = "includedPlans")
    Optional<SubscriptionPlan> findOneWithIncludedPlansBy(Specification<SubscriptionPlan> spec);

    /**
     * Loads the plan by id together with its prices.
     */
    @EntityGraph(attributePaths = "prices")
    Optional<SubscriptionPlan> findByIdWithPrices(Long id);

    /**
     * Like findByAppIdAndIsDefaultPlanTrue, but with the default plan's prices loaded in the same
     * query.
     */
    @EntityGraph(attributePaths = "prices")
    Optional<SubscriptionPlan> findByAppIdAndIsDefaultPlanTrueWithPrices(AppIdentifier appId);
}
