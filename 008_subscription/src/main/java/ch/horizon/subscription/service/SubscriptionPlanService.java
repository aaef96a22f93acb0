/*
 * An entity service for subscription plans that enforces the default-plan rules on save and routes
 * single-plan lookups through the repository's findOneWithIncludedPlansBy. Before the base save,
 * the repository check requires a default plan to be active, purchasable and the only default of
 * its app.
 */
package ch.horizon.subscription.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.subscription.domain.SubscriptionPlanSearch;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.repository.SubscriptionPlanRepository;
import ch.horizon.subscription.specification.SubscriptionPlanSpecifications;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class SubscriptionPlanService extends BaseEntityService<SubscriptionPlan, SubscriptionPlanSearch> {

    private final SubscriptionPlanRepository subscriptionPlanRepository;
    private final SubscriptionPlanSpecifications subscriptionPlanSpecifications;

    @Override
    protected BaseRepository<SubscriptionPlan> getBaseRepository() {
        return subscriptionPlanRepository;
    }

    @Override
    protected BaseSpecifications<SubscriptionPlan, SubscriptionPlanSearch> getBaseSpecifications() {
        return subscriptionPlanSpecifications;
    }

    @Override
    public void saveEntity(SubscriptionPlan entity) {
        // Called before any validation or write.
        DemoAccess.checkWriteAllowed();
        // Non-default plans and null skip both checks and go straight to the base save.
        if (entity != null && entity.isDefaultPlan()) {
            if (!entity.isActive() || !entity.isAvailableForPurchase()) {
                throw new IllegalArgumentException("A default plan must be active and available for purchase.");
            }
            // The plan's own id is passed so that the plan is excluded from the check for another
            // default.
            if (subscriptionPlanRepository.existsAnotherDefaultPlan(entity.getAppId(), entity.getId())) {
                throw new IllegalArgumentException(
                    "There is already a default plan for app " + entity.getAppId());
            }
        }
        super.saveEntity(entity);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<SubscriptionPlan> findOneBy(SubscriptionPlanSearch search) {
        // Replaces the inherited lookup, so the criteria from bySearch go to
        // findOneWithIncludedPlansBy instead.
        return subscriptionPlanRepository.findOneWithIncludedPlansBy(bySearch(search));
    }

    @Transactional(readOnly = true)
    public Optional<SubscriptionPlan> getDefaultPlan(AppIdentifier appId) {
        // Returns the app's plan flagged as default, or empty when there is none.
        return subscriptionPlanRepository.findByAppIdAndIsDefaultPlanTrue(appId);
    }
}
