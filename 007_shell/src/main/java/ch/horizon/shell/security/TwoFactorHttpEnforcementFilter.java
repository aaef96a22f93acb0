/*
 * Blocks HTTP requests of a signed-in user until that user's two-factor setup and, where required,
 * the session's two-factor verification are done. Requests without a user, Vaadin system requests
 * at the root path and requests whose normalized path is listed as public pass through; all others
 * are checked against the state from TwoFactorService and the session flag held by
 * TwoFactorSessionService. Blocked browser requests store the target route and are redirected,
 * other requests receive 403. Paths that cannot be normalized count as non-public.
 */
package ch.horizon.shell.security;

import ch.horizon.security.domain.AuthenticatedUser;
import ch.horizon.user.model.User;
import ch.horizon.user.service.TwoFactorService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class TwoFactorHttpEnforcementFilter extends OncePerRequestFilter {

    /**
     * Exact route matches, compared with the normalized path that has no leading slash; the root
     * path normalizes to the empty string, which is not listed.
     */
    private static final List<String> PUBLIC_PATHS = List.of(
            "login", "two-factor", "two-factor/setup", "register", "activate", "forgot-password",
            "reset-password", "resend-activation", "demo", "pricing", "security", "about", "blog",
            "partners", "contact", "imprint", "privacy", "terms", "compliance",
            "manifest.webmanifest", "pwa/session-status", "pwa/start-status",
            "robots.txt", ".well-known/security.txt", "csp-report");
    /**
     * Matched with startsWith, so each entry ends in a slash: blog/ admits blog/post but not
     * blogger.
     */
    private static final List<String> PUBLIC_PREFIXES = List.of(
            "login/", "two-factor/", "two-factor/setup/", "register/", "activate/",
            "forgot-password/", "reset-password/", "resend-activation/", "demo/",
            "pricing/", "security/", "about/", "blog/", "partners/", "contact/", "imprint/",
            "privacy/", "terms/", "compliance/", "VAADIN/", "horizon-theme/", "webjars/", "images/",
            "icons/");

    private final AuthenticatedUser authenticatedUser;
    private final TwoFactorService twoFactorService;
    private final TwoFactorSessionService sessionService;

    public TwoFactorHttpEnforcementFilter(AuthenticatedUser authenticatedUser,
            TwoFactorService twoFactorService, TwoFactorSessionService sessionService) {
        this.authenticatedUser = authenticatedUser;
        this.twoFactorService = twoFactorService;
        this.sessionService = sessionService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        User user = authenticatedUser.get().orElse(null);
        if (user == null || isPublicPath(request)) {
            filterChain.doFilter(request, response);
            return;
        }

        // Both checks below use the User returned here rather than the authenticated one; setup is
        // checked first, so a user still lacking setup never reaches the challenge.
        User currentUser = twoFactorService.getCurrentTwoFactorState(user);
        if (twoFactorService.requiresTwoFactorSetup(currentUser)) {
            blockOrRedirect(request, response, "two-factor/setup");
            return;
        }

        HttpSession session = request.getSession(false);
        // No session is created here; a request without one passes null to isVerified.
        if (twoFactorService.requiresTwoFactorChallenge(currentUser)
                && !sessionService.isVerified(currentUser, session)) {
            blockOrRedirect(request, response, "two-factor");
            return;
        }

        filterChain.doFilter(request, response);
    }

    private void blockOrRedirect(HttpServletRequest request, HttpServletResponse response, String route)
            throws IOException {
        // A missing Accept header counts as HTML. For example, with context path /app and route
        // two-factor, the browser is sent to /app/two-factor.
        if (acceptsHtml(request)) {
            sessionService.setIntendedRoute(currentRoute(request), request.getSession(false));
            response.sendRedirect(request.getContextPath() + "/" + route);
            return;
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    private static boolean isPublicPath(HttpServletRequest request) {
        if (isVaadinSystemRequest(request)) {
            return true;
        }

        String path = normalizedRequestPath(request);
        if (path == null) {
            return false;
        }
        if (PUBLIC_PATHS.contains(path)) {
            return true;
        }
        for (String prefix : PUBLIC_PREFIXES) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isVaadinSystemRequest(HttpServletRequest request) {
        String path = normalizedRequestPath(request);
        // Only the application root qualifies: a request to the context path itself normalizes to
        // an empty string, and its v-r parameter must then be one of the four listed Vaadin
        // request types.
        if (path == null || !path.isEmpty()) {
            return false;
        }
        // Read through getParameter, so the value may come from the query string or a form body.
        String vaadinRequestType = request.getParameter("v-r");
        return "init".equals(vaadinRequestType)
                || "heartbeat".equals(vaadinRequestType)
                || "uidl".equals(vaadinRequestType)
                || "push".equals(vaadinRequestType);
    }

    private static boolean acceptsHtml(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        return accept == null || accept.contains("text/html");
    }

    private static String currentRoute(HttpServletRequest request) {
        String route = normalizedRequestPath(request);
        if (route == null) {
            route = "";
        }
        String query = request.getQueryString();
        // For /app/reports?year=2 under context /app this yields reports?year=2; a path that
        // cannot be normalized becomes empty, giving ?year=2.
        return query == null || query.isBlank() ? route : route + "?" + query;
    }

    /**
     * Normalizes the request path below the context path into route form (no leading
     * slash). Returns {@code null} for any request whose path contains a {@code ;}
     * delimiter before or after decoding, whose percent-encoding is malformed, or whose
     * decoded path still contains an encoded path-control sequence (e.g. {@code %2e},
     * {@code %2f}, {@code %5c}, {@code %00}).
     *
     * <p>Returning {@code null} makes the filter treat the request as non-public.</p>
     */
    private static String normalizedRequestPath(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        String contextPath = request.getContextPath();
        // A URI outside the context path cannot be mapped to a route.
        if (requestUri == null || !requestUri.startsWith(contextPath)) {
            return null;
        }
        String path = requestUri.substring(contextPath.length());

        // Reject path parameters outright; such requests are treated as non-public.
        if (path.contains(";")) {
            return null;
        }

        // Decode once; anything that still names an encoded path-control byte
        // afterwards is treated as a probe and refused.
        try {
            // URLDecoder also turns a plus sign into a space, and since it decodes once, %252e
            // becomes %2e, which the residual check below rejects.
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            // Malformed percent-sequence in URI: refuse to treat as public.
            return null;
        }
        // A semicolon that was encoded as %3b only appears now.
        if (path.contains(";")) {
            return null;
        }
        if (containsResidualEncodedPathControl(path)) {
            return null;
        }

        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // cleanPath resolves dot segments, so /reports/../login becomes /login and then login,
        // which is public.
        path = StringUtils.cleanPath(path);
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    private static boolean containsResidualEncodedPathControl(String path) {
        // Case-insensitive scan for encoded dot, slash, backslash and NUL left after decoding.
        String lowerPath = path.toLowerCase(Locale.ROOT);
        // Lowercasing catches %2F as well as %2f; for example /login%252Fx decodes to /login%2Fx
        // and is refused.
        return lowerPath.contains("%2e")
                || lowerPath.contains("%2f")
                || lowerPath.contains("%5c")
                || lowerPath.contains("%00");
    }
}
