/*
 * Answers every POST to /login with 405 and stops the filter chain there; all other requests,
 * including GET /login, continue down the chain unchanged.
 */
package ch.horizon.shell.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpMethod;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

final class NativeLoginEndpointFilter extends OncePerRequestFilter {

    /**
     * The matcher requires both POST and the exact "/login" path pattern, so other methods on that
     * path are not affected.
     */
    private final RequestMatcher nativeLogin = PathPatternRequestMatcher.pathPattern(HttpMethod.POST, "/login");

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        if (nativeLogin.matches(request)) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        chain.doFilter(request, response);
    }
}
