/*
 * Gives JPA auditing its current auditor by passing the injected CurrentUserProvider's result
 * straight through.
 */
package ch.horizon.security;

import ch.horizon.core.data.base.util.CurrentUserProvider;
import ch.horizon.user.model.User;

import java.util.Optional;

import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

@Component
public class SpringSecurityAuditorAware implements AuditorAware<User> {

    private final CurrentUserProvider<User> currentUserProvider;

    public SpringSecurityAuditorAware(CurrentUserProvider<User> currentUserProvider) {
        this.currentUserProvider = currentUserProvider;
    }

    /**
     * An empty result from the provider is returned unchanged, which means no auditor is known for
     * that write.
     */
    @Override
    public Optional<User> getCurrentAuditor() {
        return currentUserProvider.get();
    }
}
