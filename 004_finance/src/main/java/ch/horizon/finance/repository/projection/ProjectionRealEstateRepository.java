/*
 * Exposes ProjectionRealEstate persistence as a Spring repository without adding queries.
 */
package ch.horizon.finance.repository.projection;

import org.springframework.stereotype.Repository;

@Repository
public interface ProjectionRealEstateRepository	extends ProjectionRealEstateJpaRepository {}
