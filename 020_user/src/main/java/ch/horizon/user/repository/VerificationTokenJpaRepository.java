/*
 * Repository contract for verification tokens, adding a bulk delete of one user's tokens.
 */
package ch.horizon.user.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.user.model.User;
import ch.horizon.user.model.VerificationToken;

public interface VerificationTokenJpaRepository extends BaseRepository<VerificationToken> {

    void deleteAllByUser(User user);
}
