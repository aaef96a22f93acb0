/*
 * Exposes projection event persistence as a Spring repository without adding queries.
 */
package ch.horizon.finance.repository.projection;

import org.springframework.stereotype.Repository;

@Repository
public interface ProjectionEventRepository
		extends ProjectionEventJpaRepository {

}
