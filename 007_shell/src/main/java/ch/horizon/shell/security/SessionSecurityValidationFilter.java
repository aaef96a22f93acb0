/*
 * Checks on each request whether an authenticated BackendUser principal still matches the stored
 * security state of its user, and ends the request when it does not. Other principals, anonymous
 * requests and unauthenticated tokens go straight down the chain.
 */
package ch.horizon.shell.security;

import ch.horizon.security.domain.BackendUser;
import ch.horizon.user.service.UserService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Validates on every request that the authenticated principal still matches the
 * persisted security state of its user. Otherwise the request is logged out and
 * rejected with 401.
 */
final class SessionSecurityValidationFilter extends OncePerRequestFilter {

    /**
     * Looked up on each request through getIfAvailable, which returns null when no bean is
     * available.
     */
    private final ObjectProvider<UserService> userService;

    SessionSecurityValidationFilter(ObjectProvider<UserService> userService) {
        this.userService = userService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.isAuthenticated()
                && authentication.getPrincipal() instanceof BackendUser principal) {
            UserService service = userService.getIfAvailable();
            // Rejects in three cases: no UserService is available, no user is found for the
            // principal's id, or the found user fails matchesCurrentSecurityState.
            if (service == null || service
                    .findByIdWithTenant(principal.getModel().getId())
                    .filter(principal::matchesCurrentSecurityState)
                    .isEmpty()) {
                // Logging out before sending 401 clears the security context and, with the
                // handler's default settings, invalidates the session, so the stale principal is
                // not carried into the next request.
                new SecurityContextLogoutHandler().logout(request, response,
                        authentication);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        chain.doFilter(request, response);
    }
}
