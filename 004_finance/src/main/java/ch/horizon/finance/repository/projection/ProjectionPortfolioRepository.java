/*
 * Offers three tenant-scoped bulk deletes of ProjectionPortfolio rows, selected by the
 * projections, portfolios or personas they reference.
 */
package ch.horizon.finance.repository.projection;

import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;

import java.util.Collection;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProjectionPortfolioRepository
		extends ProjectionPortfolioJpaRepository {


	/**
	 * Each delete flushes pending changes first and clears the persistence context afterward, so
	 * entities loaded before the call must be reloaded rather than reused.
	 */
	@Modifying(clearAutomatically = true, flushAutomatically = true)
	@Query("""
    delete from ProjectionPortfolio m
    where m.tenantId = :tenantId
      and m.projection in :projections
""")
	void deleteByTenantIdAndProjectionIn(
			@Param("tenantId") Long tenantId,
			@Param("projections") Collection<Projection> projections
	);

	/**
	 * The tenant condition keeps removal to the given tenant even when rows for the listed
	 * portfolios carry another tenant id.
	 */
	@Modifying(clearAutomatically = true, flushAutomatically = true)
	@Query("""
    delete from ProjectionPortfolio m
    where m.tenantId = :tenantId
      and m.portfolio in :portfolios
""")
	void deleteByTenantIdAndPortfolioIn(
			@Param("tenantId") Long tenantId,
			@Param("portfolios") Collection<Portfolio> portfolios
	);

	@Modifying(clearAutomatically = true, flushAutomatically = true)
	@Query("""
    delete from ProjectionPortfolio m
    where m.tenantId = :tenantId
      and m.persona in :personas
""")
	void deleteByTenantIdAndPersonaIn(
			@Param("tenantId") Long tenantId,
			@Param("personas") Collection<Persona> personas
	);
}
