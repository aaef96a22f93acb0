/*
 * Adds tenant-scoped scenario queries: finding the base-case scenario, and checking for or listing
 * scenarios by name prefix.
 */
package ch.horizon.finance.repository.simulation;

import ch.horizon.finance.model.simulation.Scenario;

import java.util.List;
import java.util.Optional;

public interface ScenarioRepository extends ScenarioJpaRepository {

    /**
     * If a tenant has more than one base-case scenario, this lookup fails.
     */
    Optional<Scenario> findByTenantIdAndBaseCaseTrue(Long tenantId);

    boolean existsByTenantIdAndNameStartingWith(Long tenantId, String name);

    List<Scenario> findAllByTenantIdAndNameStartingWith(Long tenantId, String name);
}
