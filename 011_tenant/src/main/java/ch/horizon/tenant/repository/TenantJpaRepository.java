/*
 * Tenant repository contract that adds lookup by identifier, with a null identifier allowed.
 */
package ch.horizon.tenant.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.tenant.model.Tenant;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface TenantJpaRepository extends BaseRepository<Tenant> {
    Optional<Tenant> findByIdentifier(@Nullable String identifier);
}
