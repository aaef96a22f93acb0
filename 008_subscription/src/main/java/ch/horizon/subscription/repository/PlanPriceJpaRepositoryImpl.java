/*
 * Backs the PlanPrice repository with the Specification-based base implementation, bound to the
 * PlanPrice entity class and the given EntityManager.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.subscription.model.PlanPrice;

import jakarta.persistence.EntityManager;

public class PlanPriceJpaRepositoryImpl extends BaseRepositoryJpaSpec<PlanPrice> implements PlanPriceJpaRepository {

    public PlanPriceJpaRepositoryImpl(final EntityManager em) {
        super(PlanPrice.class, em);
    }
}
