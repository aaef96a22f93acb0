/*
 * Declares the PlanPrice repository contract and adds nothing to BaseRepository.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.subscription.model.PlanPrice;

public interface PlanPriceJpaRepository extends BaseRepository<PlanPrice> {
}
