package ch.horizon.security.domain;

import ch.horizon.core.data.base.util.CurrentUserProvider;
import ch.horizon.user.model.User;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The user of the current security context. Empty when nobody is signed in or the principal is not
 * a BackendUser (e.g. anonymous). The model is the one taken at login; callers reload it when they
 * need fresh state.
 */
@Component
public class AuthenticatedUser implements CurrentUserProvider<User> {

    @Override
    public Optional<User> get() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof BackendUser principal) {
            return Optional.of(principal.getModel());
        }
        return Optional.empty();
    }
}
