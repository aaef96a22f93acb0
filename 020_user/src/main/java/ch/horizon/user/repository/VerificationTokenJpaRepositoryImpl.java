/*
 * Verification token repository built on the shared JPA base, which receives the entity class and
 * supplies the em field used below.
 */
package ch.horizon.user.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.user.model.User;
import ch.horizon.user.model.VerificationToken;

import jakarta.persistence.EntityManager;

public class VerificationTokenJpaRepositoryImpl extends BaseRepositoryJpaSpec<VerificationToken> implements VerificationTokenJpaRepository {

    public VerificationTokenJpaRepositoryImpl(EntityManager em) {
        super(VerificationToken.class, em);
    }

    @Override
    public void deleteAllByUser(User user) {
        // The bulk delete bypasses the persistence context, so tokens already loaded stay managed
        // in memory.
        em.createQuery("DELETE FROM VerificationToken t WHERE t.user = :user")
            .setParameter("user", user).executeUpdate();
    }
}
