package ch.horizon.shell.security;

import ch.horizon.security.domain.AuthenticatedUser;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.user.model.User;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinServletResponse;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.stereotype.Component;

/**
 * The class helps to log in, to get the user-information and to log out.
 */
@Component
public class SecurityService {

    private static final String LOGOUT_SUCCESS_URL = "/";

    /**
     * Changes the session id on every successful login, so an id issued before authentication does
     * not become the id of the authenticated session.
     */
    private final SessionAuthenticationStrategy loginSessionStrategy = new ChangeSessionIdAuthenticationStrategy();
    private final AuthenticationManager authenticationManager;

    private final AuthenticatedUser authenticatedUser;

    private final TwoFactorSessionService twoFactorSessionService;
    private final SecurityContextRepository securityContextRepository;

    @Autowired
    public SecurityService(AuthenticatedUser authenticatedUser,
            TwoFactorSessionService twoFactorSessionService,
            SecurityContextRepository securityContextRepository,
            AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
        this.authenticatedUser = authenticatedUser;
        this.twoFactorSessionService = twoFactorSessionService;
        this.securityContextRepository = securityContextRepository;
    }

    /**
     * Authenticate with username+password. Sets a regular authentication on
     * success.
     *
     * @param request     the original HTTP request
     * @param response    the response, must not be null
     * @param username    the username
     * @param password    the password
     *
     * @throws ServletException if authentication fails
     */
    public void login(HttpServletRequest request, HttpServletResponse response,
            String username, String password) throws ServletException {
        login(request, response, username, password, false, authentication -> {
        });
    }

    /**
     * Authenticate a restricted demo account. Authentications that are not a
     * restricted demo are rejected; the given validation runs before the
     * authentication is stored.
     */
    public void loginDemo(HttpServletRequest request, HttpServletResponse response,
            String username, String password,
            Consumer<Authentication> validation) throws ServletException {
        login(request, response, username, password, true, validation);
    }

    private void login(HttpServletRequest request, HttpServletResponse response,
            String username, String password, boolean demo,
            Consumer<Authentication> validation)
            throws ServletException {
        // The response is required because the session strategy and the context repository below
        // write to it.
        Objects.requireNonNull(response, "Login requires a response");
        // An existing identity blocks a second login. In demo mode only a restricted demo
        // authentication may be replaced by another demo login.
        Authentication existing = SecurityContextHolder.getContext().getAuthentication();
        if (hasIdentity(existing) && (!demo || !isRestrictedDemo(existing))) {
            throw new ServletException("Already authenticated");
        }

        final Authentication authentication;
        try {
            var token = UsernamePasswordAuthenticationToken.unauthenticated(username,
                    password);
            // Attaches request details such as remote address and session id to the token for the
            // authentication manager.
            token.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
            authentication = authenticationManager.authenticate(token);
            // Thrown as a RuntimeException, so it reaches the second catch, which cleans up and
            // rethrows it without wrapping it in a ServletException.
            if (demo && !isRestrictedDemo(authentication)) {
                throw new IllegalStateException("Demo authentication rejected");
            }
            // The validation runs before anything is stored. An exception from it aborts the
            // login, clears two-factor state and invalidates the session.
            validation.accept(authentication);
        } catch (AuthenticationException exception) {
            // A failed demo login drops the whole session. A failed regular login only clears this
            // thread's context and keeps the session.
            if (demo) {
                abortFailedLogin(request, exception);
            } else {
                SecurityContextHolder.clearContext();
            }
            throw new ServletException("Authentication failed",
                    exception);
        } catch (RuntimeException exception) {
            abortFailedLogin(request, exception);
            throw exception;
        }

        try {
            if (demo) {
                // Logs out the previous demo authentication, which invalidates its session, then
                // opens a fresh session so the new login shares no state with it.
                new SecurityContextLogoutHandler().logout(request, response, existing);
                request.getSession(true);
            }
            // The session id must change before the context is saved, so the context is stored
            // under the new id.
            loginSessionStrategy.onAuthentication(authentication, request, response);
            // A new context is set instead of mutating the current one, which other threads of the
            // same session may still hold.
            var context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authentication);
            SecurityContextHolder.setContext(context);
            // Without saving to the repository the authentication would exist only for this
            // request.
            securityContextRepository.saveContext(context, request, response);
        } catch (RuntimeException exception) {
            abortFailedLogin(request, exception);
            throw exception;
        }
    }

    /**
     * Null, unauthenticated and anonymous authentications all count as no identity.
     */
    private static boolean hasIdentity(Authentication authentication) {
        return authentication != null && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken);
    }

    /**
     * True only for a BackendUser whose authorities are exactly ROLE_USER and ROLE_DEMO,
     * optionally plus FACTOR_PASSWORD. For example {ROLE_USER, ROLE_DEMO, ROLE_ADMIN} gives false,
     * and so does {ROLE_USER}.
     */
    public static boolean isRestrictedDemo(Authentication authentication) {
        if (!hasIdentity(authentication)
                || !(authentication.getPrincipal() instanceof BackendUser)) {
            return false;
        }
        Set<String> authorities = authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .collect(Collectors.toSet());
        return authorities.containsAll(Set.of("ROLE_USER", "ROLE_DEMO"))
                && Set.of("ROLE_USER", "ROLE_DEMO", "FACTOR_PASSWORD")
                        .containsAll(authorities);
    }

    /**
     * Cleanup failures are attached as suppressed exceptions, so the original failure is what
     * propagates.
     */
    private void abortFailedLogin(HttpServletRequest request, Exception failure) {
        // Nulling the authentication also empties the context object wherever it is still
        // referenced. clearContext alone only detaches it from the thread.
        SecurityContextHolder.getContext().setAuthentication(null);
        SecurityContextHolder.clearContext();
        try {
            twoFactorSessionService.clear();
        } catch (RuntimeException cleanupFailure) {
            failure.addSuppressed(cleanupFailure);
        }
        try {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
        } catch (RuntimeException cleanupFailure) {
            failure.addSuppressed(cleanupFailure);
        }
    }

    /**
     * Clears the two-factor state, redirects to the start page and logs out,
     * which clears the authentication and invalidates the session.
     */
    public void logout() {
        twoFactorSessionService.clear();
        // Needs a current Vaadin UI and request. Outside them getCurrent() returns null and this
        // call throws.
        UI.getCurrent().getPage().setLocation(LOGOUT_SUCCESS_URL);
        SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
        // Inside a Vaadin request the current servlet request is used; response
        // and authentication are omitted.
        logoutHandler.logout(VaadinServletRequest.getCurrent().getHttpServletRequest(),
                null, null);
    }

    /**
     * Checks whether a user is logged in.
     *
     * @return {@code true} if logged in, otherwise {@code false}
     */
    public boolean isLoggedIn() {
        return authenticatedUser.get().isPresent();
    }

    /**
     * Returns whether an external provider owns password changes. Currently
     * always false.
     */
    public boolean isPasswordManagementExternal() {
        return false;
    }

    /**
     * Returns the currently logged-in user.
     *
     * @return the user, must be present
     */
    public User getUser() {
        // Throws if nobody is logged in, so check isLoggedIn first.
        return authenticatedUser.get().get();
    }

    /**
     * Clears transient two-factor state and any partial Spring Security context
     * left after a failed login.
     * <p>
     * When request and response are given, the current authentication is logged
     * out, the session id is changed and the empty context is saved. Callers
     * outside an HTTP request may omit request and response and keep only the
     * local cleanup.
     * </p>
     */
    public void clearAuthenticationAfterFailedLogin(HttpServletRequest request, HttpServletResponse response) {
        twoFactorSessionService.clear();

        if (request != null && response != null) {
            SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
            // The session is kept, but its id is changed below.
            logoutHandler.setInvalidateHttpSession(false);
            logoutHandler.logout(request, response,
                    SecurityContextHolder.getContext().getAuthentication());
            // changeSessionId throws when there is no session, hence the check.
            if (request.getSession(false) != null) {
                request.changeSessionId();
            }
        }

        SecurityContext emptyContext = SecurityContextHolder.createEmptyContext();
        SecurityContextHolder.setContext(emptyContext);
        if (request != null && response != null) {
            // Overwrites the stored context, so a later request cannot restore a partial
            // authentication.
            securityContextRepository.saveContext(emptyContext, request, response);
        }
    }

    /**
     * Replaces the Spring authentication of the current Vaadin request after an
     * in-session profile/membership mutation.
     */
    public void refreshAuthenticatedUser(User user) {
        // Outside a Vaadin request both are null. The new authentication is then set on this
        // thread only and is not persisted.
        VaadinServletRequest request = VaadinServletRequest.getCurrent();
        VaadinServletResponse response = VaadinServletResponse.getCurrent();
        refreshAuthenticatedUser(user,
                request == null ? null : request.getHttpServletRequest(),
                response == null ? null : response.getHttpServletResponse());
    }

    public void refreshAuthenticatedUser(User user, HttpServletRequest request,
            HttpServletResponse response) {
        SecurityContext context = SecurityContextHolder.getContext();
        Authentication authentication = context.getAuthentication();
        // Without an authenticated user there is nothing to replace.
        if (authentication == null || !authentication.isAuthenticated()) {
            return;
        }
        BackendUser backendUser = new BackendUser(user);
        // This constructor marks the token authenticated. Authorities are rebuilt from the updated
        // user, so role changes take effect at once, while credentials and details are carried
        // over.
        var refreshedAuthentication = new UsernamePasswordAuthenticationToken(
                backendUser, authentication.getCredentials(),
                backendUser.getAuthorities());
        refreshedAuthentication.setDetails(authentication.getDetails());
        context.setAuthentication(refreshedAuthentication);
        if (request != null && response != null) {
            securityContextRepository.saveContext(context, request, response);
        }
    }

}
