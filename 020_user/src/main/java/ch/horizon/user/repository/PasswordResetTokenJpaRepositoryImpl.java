/*
 * Password reset token repository built on the shared JPA base, which receives the entity class
 * and supplies the em field used below.
 */
package ch.horizon.user.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.user.model.PasswordResetToken;
import ch.horizon.user.model.User;

import jakarta.persistence.EntityManager;

public class PasswordResetTokenJpaRepositoryImpl extends BaseRepositoryJpaSpec<PasswordResetToken> implements PasswordResetTokenJpaRepository {

    public PasswordResetTokenJpaRepositoryImpl(EntityManager em) {
        super(PasswordResetToken.class, em);
    }

    @Override
    public void deleteAllByUser(User user) {
        // The bulk delete bypasses the persistence context, so tokens already loaded stay managed
        // in memory.
        em.createQuery("DELETE FROM PasswordResetToken t WHERE t.user = :user")
            .setParameter("user", user).executeUpdate();
    }
}
