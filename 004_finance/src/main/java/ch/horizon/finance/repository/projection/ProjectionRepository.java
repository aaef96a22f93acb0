/*
 * Adds lookup of a tenant's projections whose name begins with a given prefix.
 */
package ch.horizon.finance.repository.projection;

import ch.horizon.finance.model.projection.Projection;

import java.util.List;

public interface ProjectionRepository extends ProjectionJpaRepository {
	List<Projection> findAllByTenantIdAndNameStartingWith(Long tenantId, String name);
}
