/*
 * Binds the shared entity-service base to Discount entities. The two overrides hand it the
 * discount repository and the discount specifications, which it uses to build queries from a
 * DiscountSearch. Class-level @Transactional runs every public method called through the Spring
 * proxy in a transaction.
 */
package ch.horizon.subscription.service;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.DiscountSearch;
import ch.horizon.subscription.model.Discount;
import ch.horizon.subscription.repository.DiscountRepository;
import ch.horizon.subscription.specification.DiscountSpecifications;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class DiscountService extends BaseEntityService<Discount, DiscountSearch> {

    /**
     * Both final fields are injected through the constructor that Lombok generates.
     */
    private final DiscountRepository discountRepository;
    private final DiscountSpecifications discountSpecifications;

    @Override
    protected BaseRepository<Discount> getBaseRepository() {
        return discountRepository;
    }

    @Override
    protected BaseSpecifications<Discount, DiscountSearch> getBaseSpecifications() {
        return discountSpecifications;
    }
}
