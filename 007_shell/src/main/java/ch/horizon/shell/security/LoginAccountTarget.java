/*
 * Takes the request that Vaadin's request cache saved before login, removes it, and returns its
 * route name only when it is one of the four account routes on the same scheme, host and port. The
 * no-argument consume uses the current Vaadin request and response and returns empty outside a
 * request. Any rejected or malformed target also gives empty.
 */
package ch.horizon.shell.security;

import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinServletResponse;
import com.vaadin.flow.spring.security.VaadinDefaultRequestCache;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Component;

@Component
public class LoginAccountTarget {

    private static final Set<String> ACCOUNT_ROUTES = Set.of(
            "user-profile",
            "user-security",
            "user-privacy",
            "tenant-profile");

    private final VaadinDefaultRequestCache requestCache;

    public LoginAccountTarget(VaadinDefaultRequestCache requestCache) {
        this.requestCache = requestCache;
    }

    public Optional<String> consume() {
        VaadinServletRequest request = VaadinServletRequest.getCurrent();
        VaadinServletResponse response = VaadinServletResponse.getCurrent();
        if (request == null || response == null) return Optional.empty();
        return consume(request.getHttpServletRequest(), response.getHttpServletResponse());
    }

    Optional<String> consume(HttpServletRequest request, HttpServletResponse response) {
        SavedRequest saved = requestCache.getRequest(request, response);
        if (saved == null) return Optional.empty();
        // The entry is removed before any checks, so a saved request is used at most once, even
        // when it is rejected.
        requestCache.removeRequest(request, response);
        if (!Set.of("GET", "HEAD").contains(saved.getMethod())) return Optional.empty();
        try {
            var target = URI.create(saved.getRedirectUrl());
            // The target must match this request's host, scheme and effective port and carry no
            // user info or fragment.
            if (target.getHost() == null
                    || !target.getHost().equalsIgnoreCase(request.getServerName())
                    || !request.getScheme().equalsIgnoreCase(target.getScheme())
                    || effectivePort(target) != request.getServerPort()
                    || target.getRawUserInfo() != null
                    || target.getRawFragment() != null) return Optional.empty();
            String prefix = request.getContextPath() + "/";
            String path = target.getRawPath();
            if (path == null || !path.startsWith(prefix)) return Optional.empty();
            String route = path.substring(prefix.length());
            if (route.endsWith("/")) route = route.substring(0, route.length() - 1);
            return ACCOUNT_ROUTES.contains(route) ? Optional.of(route) : Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Fills in 443 for https and 80 for any other scheme when the URI has no explicit port.
     */
    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
