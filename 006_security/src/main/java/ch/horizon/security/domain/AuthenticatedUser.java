/*
 * Supplies the signed-in user to callers of CurrentUserProvider. It reads the current thread's
 * Spring Security context and, when the principal is a BackendUser, loads that user's row again
 * through UserRepository using the id held in the principal.
 */
package ch.horizon.security.domain;

import ch.horizon.core.data.base.util.CurrentUserProvider;
import ch.horizon.user.model.User;
import ch.horizon.user.repository.UserRepository;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The user of the current security context. Empty when nobody is signed in or the principal is not
 * a BackendUser (e.g. anonymous). The user is reloaded by id, so it is the one stored now, not the
 * copy taken at login.
 */
@Component
public class AuthenticatedUser implements CurrentUserProvider<User> {

    private final UserRepository userRepository;

    public AuthenticatedUser(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public Optional<User> get() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof BackendUser principal) {
            // Only the id is taken from the principal. A user deleted since sign-in therefore
            // yields an empty Optional here, because findById finds no row.
            return userRepository.findById(principal.getModel().getId());
        }
        return Optional.empty();
    }
}
