/*
 * Implements the recovery code repository with JPQL on the inherited em field. The one read locks
 * the matching rows for update, and the four deletes remove codes by user, user id, id set or
 * tenant; the id, id set and tenant variants return without a query on null, and the id set also
 * on empty input.
 */
package ch.horizon.user.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserTwoFactorRecoveryCode;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class UserTwoFactorRecoveryCodeJpaRepositoryImpl
    extends BaseRepositoryJpaSpec<UserTwoFactorRecoveryCode>
    implements UserTwoFactorRecoveryCodeJpaRepository {

    public UserTwoFactorRecoveryCodeJpaRepositoryImpl(EntityManager em) {
        super(UserTwoFactorRecoveryCode.class, em);
    }

    @Override
    public List<UserTwoFactorRecoveryCode> findUnusedByUserForUpdate(User user) {
        final String jpql = """
            SELECT recoveryCode
            FROM UserTwoFactorRecoveryCode recoveryCode
            WHERE recoveryCode.user = :user
              AND recoveryCode.usedAt IS NULL
            """;
        // A code counts as unused while usedAt is null; the pessimistic write lock holds the
        // returned rows until the transaction ends, so a second caller reading the same user's
        // codes waits for the first.
        return em.createQuery(jpql, UserTwoFactorRecoveryCode.class)
            .setParameter("user", user)
            .setLockMode(LockModeType.PESSIMISTIC_WRITE)
            .getResultList();
    }

    @Override
    public void deleteAllByUser(User user) {
        em.createQuery("DELETE FROM UserTwoFactorRecoveryCode recoveryCode WHERE recoveryCode.user = :user")
            .setParameter("user", user)
            .executeUpdate();
    }

    @Override
    public void deleteAllByUserId(@Nullable Long userId) {
        if (userId == null) return;
        em.createQuery("DELETE FROM UserTwoFactorRecoveryCode recoveryCode WHERE recoveryCode.user.id = :userId")
            .setParameter("userId", userId)
            .executeUpdate();
    }

    @Override
    public void deleteAllByUserIdIn(@Nullable Collection<Long> userIds) {
        // An empty set could match no rows anyway, so the query is skipped.
        if (userIds == null || userIds.isEmpty()) return;
        em.createQuery("DELETE FROM UserTwoFactorRecoveryCode recoveryCode WHERE recoveryCode.user.id IN :userIds")
            .setParameter("userIds", userIds)
            .executeUpdate();
    }

    @Override
    public void deleteAllByTenantId(@Nullable Long tenantId) {
        if (tenantId == null) return;
        // The subquery selects the ids of the tenant's users, so for tenant 7 with users 1 and 2
        // every code of users 1 and 2 is removed, used or unused.
        em.createQuery(
                "DELETE FROM UserTwoFactorRecoveryCode recoveryCode\n" +
                        "WHERE recoveryCode.user.id IN (\n" +
                        "    SELECT user.id\n" +
                        "    FROM User user\n" +
                        "    WHERE user.tenant.id = :tenantId\n" +
                        ")\n")
            .setParameter("tenantId", tenantId)
            .executeUpdate();
    }
}
