/*
 * User repository contract whose arguments may be null: lookups by email or id, a locking id
 * lookup, and a tenant-scoped count, user list, id list and bulk delete.
 */
package ch.horizon.user.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.user.model.User;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface UserJpaRepository extends BaseRepository<User> {

    Optional<User> findByEmail(@Nullable String email);

    Optional<User> findByIdWithTenant(@Nullable Long id);

    Optional<User> findByIdForUpdate(@Nullable Long id);

    long countByTenantId(@Nullable Long tenantId);

    List<User> findAllByTenantId(@Nullable Long tenantId);

    List<Long> findAllUserIdsByTenantId(@Nullable Long tenantId);

    void deleteAllByTenantId(@Nullable Long tenantId);
}
