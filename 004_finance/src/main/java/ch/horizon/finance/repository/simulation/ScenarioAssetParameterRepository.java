/*
 * Adds lookup of one scenario's parameter for an asset class, and a tenant-scoped bulk delete of
 * the parameters of several scenarios.
 */
package ch.horizon.finance.repository.simulation;

import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ScenarioAssetParameterRepository extends ScenarioAssetParameterJpaRepository {

    /**
     * Derived from the method name, this yields an empty Optional when no row matches and fails
     * when more than one matches.
     */
    Optional<ScenarioAssetParameter> findByScenarioIdAndAssetClass(Long scenarioId, AssetClass assetClass);

    /**
     * Flushes before and clears after the delete, so parameters loaded earlier become stale.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
    delete from ScenarioAssetParameter p
    where p.tenantId = :tenantId
      and p.scenario in :scenarios
""")
    void deleteByTenantIdAndScenarioIn(
            @Param("tenantId") Long tenantId,
            @Param("scenarios") Collection<Scenario> scenarios
    );

}
