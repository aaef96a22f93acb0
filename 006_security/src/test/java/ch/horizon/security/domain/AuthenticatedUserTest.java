/*
 * Checks AuthenticatedUser together with SpringSecurityTenantProvider against three security
 * contexts in turn: none, an anonymous token and a BackendUser token. Each is set on
 * SecurityContextHolder before the calls that read it.
 */
package ch.horizon.security.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.User;
import ch.horizon.user.repository.UserRepository;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

class AuthenticatedUserTest {

    /**
     * SecurityContextHolder keeps its context per thread across tests, so it is cleared after each
     * one to stop a signed-in principal leaking into the next test.
     */
    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void userAndTenantComeOnlyFromABackendUserPrincipal() {
        UserRepository users = mock(UserRepository.class);
        AuthenticatedUser authenticatedUser = new AuthenticatedUser(users);
        SpringSecurityTenantProvider tenantProvider = new SpringSecurityTenantProvider(authenticatedUser);
        assertTrue(authenticatedUser.get().isEmpty());

        // The anonymous token's principal is the String anonymousUser, not a BackendUser, so both
        // providers must still come back empty.
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken(
            "key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        assertTrue(authenticatedUser.get().isEmpty());
        assertTrue(tenantProvider.getCurrentTenantId().isEmpty());

        Tenant tenant = new Tenant();
        tenant.setId(7L);
        User user = new User();
        user.setId(3L);
        user.setTenant(tenant);
        // The stored copy has no id of its own, unlike the principal's user with id 3. assertSame
        // below therefore passes only if get() returns what the repository loads for id 3, not the
        // principal's model.
        User stored = new User();
        stored.setTenant(tenant);
        when(users.findById(3L)).thenReturn(Optional.of(stored));
        BackendUser principal = new BackendUser(user);
        SecurityContextHolder.getContext().setAuthentication(
            UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
        assertSame(stored, authenticatedUser.get().orElseThrow());
        // The tenant id 7 is expected to arrive through the tenant of the reloaded user.
        assertEquals(Optional.of(7L), tenantProvider.getCurrentTenantId());
    }
}
