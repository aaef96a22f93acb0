/*
 * Declares the Discount repository contract, with no operations beyond those inherited from
 * BaseRepository.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.subscription.model.Discount;

public interface DiscountJpaRepository extends BaseRepository<Discount> {
}
