/*
 * Backs the Discount repository with the Specification-based base implementation, binding that
 * base to the Discount entity class and the supplied EntityManager.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.subscription.model.Discount;

import jakarta.persistence.EntityManager;

public class DiscountJpaRepositoryImpl extends BaseRepositoryJpaSpec<Discount> implements DiscountJpaRepository {

    public DiscountJpaRepositoryImpl(final EntityManager em) {
        super(Discount.class, em);
    }
}
