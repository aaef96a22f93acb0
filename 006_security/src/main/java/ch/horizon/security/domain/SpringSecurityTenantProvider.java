/*
 * Derives the current tenant id from the authenticated user by taking the user's tenant and then
 * that tenant's id.
 */
package ch.horizon.security.domain;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.user.model.User;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Provides the tenant id of the authenticated user.
 */
@Component
public class SpringSecurityTenantProvider implements TenantProvider {

    private final AuthenticatedUser authenticatedUser;

    public SpringSecurityTenantProvider(AuthenticatedUser authenticatedUser) {
        this.authenticatedUser = authenticatedUser;
    }

    /**
     * Any missing step yields an empty Optional, because Optional.map turns a null result into
     * empty: no user, a user without a tenant, or a tenant without an id.
     */
    @Override
    public Optional<Long> getCurrentTenantId() {
        return authenticatedUser
                .get()
                .map(User::getTenant)
                .map(AbstractBaseEntity::getId);
    }
}
