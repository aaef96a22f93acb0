/*
 * Gives the shared entity-service base what it needs for PlanPrice entities: the price repository
 * and the specifications that turn a PlanPriceSearch into a query. All other behaviour is
 * inherited and runs under a class-wide transaction.
 */
package ch.horizon.subscription.service;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.PlanPriceSearch;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.repository.PlanPriceRepository;
import ch.horizon.subscription.specification.PlanPriceSpecifications;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class PlanPriceService extends BaseEntityService<PlanPrice, PlanPriceSearch> {

    /**
     * These are final fields, injected through the constructor that Lombok generates for them.
     */
    private final PlanPriceRepository planPriceRepository;
    private final PlanPriceSpecifications planPriceSpecifications;

    @Override
    protected BaseRepository<PlanPrice> getBaseRepository() {
        return planPriceRepository;
    }

    @Override
    protected BaseSpecifications<PlanPrice, PlanPriceSearch> getBaseSpecifications() {
        return planPriceSpecifications;
    }
}
