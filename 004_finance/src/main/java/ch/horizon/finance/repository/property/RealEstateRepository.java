/*
 * Exposes RealEstate persistence as a Spring repository without adding queries.
 */
package ch.horizon.finance.repository.property;

import org.springframework.stereotype.Repository;

@Repository
public interface RealEstateRepository extends RealEstateJpaRepository {
}
