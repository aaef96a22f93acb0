package ch.horizon.app.desktop;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

public final class DesktopHostFilter implements Filter {
    @Override
    public void doFilter(ServletRequest rawRequest, ServletResponse rawResponse, FilterChain next)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) rawRequest;
        HttpServletResponse response = (HttpServletResponse) rawResponse;
        String expected = "127.0.0.1:" + request.getLocalPort();
        String origin = request.getHeader("Origin");
        // The headers are set before the check, so 403 responses carry them too.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Referrer-Policy", "no-referrer");
        if (!expected.equals(request.getHeader("Host")) || origin != null && !("http://" + expected).equals(origin)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String path = request.getRequestURI();
        // "/" passes only as a framework request whose v-r parameter is init, heartbeat, uidl or
        // push.
        boolean desktopSystemRequest = path.equals("/")
                && request.getParameter("v-r") != null
                && Set.of("init", "heartbeat", "uidl", "push").contains(request.getParameter("v-r"));
        // && binds tighter than ||, so this reads: non-system "/", or /login, or a /register or
        // /demo prefix. GET requests are redirected; any other method gets 403.
        if (!desktopSystemRequest && path.equals("/") || path.equals("/login") || path.startsWith("/register") || path.startsWith("/demo")) {
            if ("GET".equals(request.getMethod())) {
                response.sendRedirect("/desktop");
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return;
        }
        next.doFilter(rawRequest, rawResponse);
    }
}
