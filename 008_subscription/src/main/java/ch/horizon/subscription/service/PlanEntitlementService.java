/*
 * Binds the shared entity-service base to plan entitlements. The overrides supply the repository
 * and specifications that it uses for PlanEntitlementSearch queries. Class-level @Transactional
 * wraps each proxied public call in a read-write transaction.
 */
package ch.horizon.subscription.service;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.PlanEntitlementSearch;
import ch.horizon.subscription.model.PlanEntitlement;
import ch.horizon.subscription.repository.PlanEntitlementRepository;
import ch.horizon.subscription.specification.PlanEntitlementSpecifications;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class PlanEntitlementService extends BaseEntityService<PlanEntitlement, PlanEntitlementSearch> {

    /**
     * Both fields are final and filled by the Lombok-generated constructor, so Spring injects them
     * when it constructs the bean.
     */
    private final PlanEntitlementRepository planEntitlementRepository;
    private final PlanEntitlementSpecifications planEntitlementSpecifications;

    @Override
    protected BaseRepository<PlanEntitlement> getBaseRepository() {
        return planEntitlementRepository;
    }

    @Override
    protected BaseSpecifications<PlanEntitlement, PlanEntitlementSearch> getBaseSpecifications() {
        return planEntitlementSpecifications;
    }
}
