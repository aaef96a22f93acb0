/*
 * Repository contract for two-factor recovery codes: a locking query for a user's unused codes,
 * plus bulk deletes by user entity, user id, a set of user ids, or tenant.
 */
package ch.horizon.user.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserTwoFactorRecoveryCode;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface UserTwoFactorRecoveryCodeJpaRepository extends BaseRepository<UserTwoFactorRecoveryCode> {

    List<UserTwoFactorRecoveryCode> findUnusedByUserForUpdate(User user);

    void deleteAllByUser(User user);

    void deleteAllByUserId(@Nullable Long userId);

    void deleteAllByUserIdIn(@Nullable Collection<Long> userIds);

    void deleteAllByTenantId(@Nullable Long tenantId);
}
