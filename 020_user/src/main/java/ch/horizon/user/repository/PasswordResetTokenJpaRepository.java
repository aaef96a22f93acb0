/*
 * Repository contract for password reset tokens, adding a bulk delete of one user's tokens.
 */
package ch.horizon.user.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.user.model.PasswordResetToken;
import ch.horizon.user.model.User;

public interface PasswordResetTokenJpaRepository extends BaseRepository<PasswordResetToken> {

    void deleteAllByUser(User user);
}
