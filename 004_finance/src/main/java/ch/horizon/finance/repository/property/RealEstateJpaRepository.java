/*
 * Declares the base RealEstate repository with no operations beyond BaseRepository.
 */
package ch.horizon.finance.repository.property;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.property.RealEstate;

public interface RealEstateJpaRepository extends BaseRepository<RealEstate> {}
