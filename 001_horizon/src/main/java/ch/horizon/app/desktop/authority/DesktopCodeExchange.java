/*
 * Guards the desktop token exchange by rate-limiting the caller's address, then running the rest
 * of the filter chain inside one transaction with a buffered response. Within that transaction it
 * locks the authorization row for the submitted code, purges expired authorizations, and lets the
 * chain handle the request. The buffered body is copied to the real response only after the
 * transaction template returns, so output reaches the client only when the transaction completed.
 */
package ch.horizon.app.desktop.authority;

import ch.horizon.app.desktop.DesktopGrantException;
import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.core.service.security.ratelimit.RateLimitPlan;
import ch.horizon.core.service.security.ratelimit.RateLimitService;
import ch.horizon.ui.base.util.ClientAddressResolver;
import ch.horizon.user.event.listener.DesktopAuthorizationCleanup;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.util.ContentCachingResponseWrapper;

final class DesktopCodeExchange {

    private final JdbcTemplate jdbc;
    private final RateLimitService limits;
    private final DesktopAuthorizationCleanup cleanup;
    private final TransactionTemplate transaction;

    DesktopCodeExchange(JdbcTemplate jdbc, PlatformTransactionManager manager, RateLimitService limits, DesktopAuthorizationCleanup cleanup) {
        // One template is built here and reused by every request; the 15-second timeout applies to
        // each transaction.
        this.jdbc = jdbc; this.limits = limits; this.cleanup = cleanup; this.transaction = new TransactionTemplate(manager); transaction.setTimeout(15);
    }

    void execute(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException {
        // The limit key combines a token-specific prefix with the resolved client address, so it
        // does not share counters with the connect or status budgets.
        try { limits.checkRateLimit("desktop:token:" + ClientAddressResolver.resolve(request), RateLimitPlan.LOGIN_IP_ATTEMPT); }
        catch (RateLimitExceededException exception) { response.setHeader("Retry-After", Long.toString(exception.getRetryAfterSeconds())); response.sendError(429); return; }
        // Buffering keeps the chain's output out of the real response until the transaction has
        // finished.
        ContentCachingResponseWrapper buffered = new ContentCachingResponseWrapper(response);
        transaction.executeWithoutResult(status -> {
            String[] values = request.getParameterValues("code");
            // Lock the authorization row so concurrent exchanges of the same code are serialized.
            if (values != null && values.length == 1 && values[0].length() <= 512) jdbc.query("SELECT id FROM oauth2_authorization WHERE authorization_code_value = ? FOR UPDATE", (row, index) -> row.getString(1), new Object[]{values[0].getBytes(StandardCharsets.UTF_8)});
            try {
                cleanup.purgeExpired();
                chain.doFilter(request, buffered);
            } catch (IOException | ServletException exception) {
                throw new DesktopGrantException();
            }
        });
        buffered.copyBodyToResponse();
    }

}
