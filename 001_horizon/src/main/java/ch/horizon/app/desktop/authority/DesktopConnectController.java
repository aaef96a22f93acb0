/*
 * Serves the browser side of linking a desktop app and the app's later status checks. connect
 * accepts only a loopback PKCE request, rebuilds a fixed authorization URL from the checked
 * values, stores it in the session under PENDING and redirects to the authorize page through the
 * two-factor intended-route mechanism. status takes a store id and a grant token, verifies the
 * token, cross-checks it against the stored OAuth2 authorization and asks DesktopGrantIssuer
 * whether a revocation statement must be returned. Both endpoints disable caching and referrers
 * and spend a per-address rate-limit budget first.
 */
package ch.horizon.app.desktop.authority;

import ch.horizon.app.desktop.DesktopGrant;
import ch.horizon.app.desktop.DesktopGrantVerifier;
import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.core.service.security.ratelimit.RateLimitPlan;
import ch.horizon.core.service.security.ratelimit.RateLimitService;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.ui.base.util.ClientAddressResolver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@Profile("!desktop")
@ConditionalOnProperty(name = "finavita.desktop.authority.enabled", havingValue = "true")
public class DesktopConnectController {

    /**
     * Session attribute key built from the class name so it cannot collide with other attributes;
     * connect writes the authorize URL under it.
     */
    static final String PENDING = DesktopConnectController.class.getName() + ".pending";

    private final TwoFactorSessionService sessions;
    private final DesktopGrantIssuer issuer;
    private final DesktopGrantVerifier verifier;
    private final RateLimitService limits;
    private final OAuth2AuthorizationService authorizations;

    public DesktopConnectController(TwoFactorSessionService sessions, DesktopGrantIssuer issuer, DesktopGrantVerifier verifier, RateLimitService limits, OAuth2AuthorizationService authorizations) {
        this.sessions = sessions;
        this.issuer = issuer;
        this.verifier = verifier;
        this.limits = limits;
        this.authorizations = authorizations;
    }

    @GetMapping("/desktop/connect")
    public void connect(@RequestParam Map<String, String> parameters, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Referrer-Policy", "no-referrer");
        if (!withinBudget(request, response, "connect")) return;
        try {
            URI callback = URI.create(parameters.get("redirect_uri"));
            // Only a loopback callback with PKCE (S256) is accepted.
            if (!"http".equals(callback.getScheme()) || !"127.0.0.1".equals(callback.getHost()) || callback.getPort() <= 0 || callback.getUserInfo() != null || callback.getQuery() != null || callback.getFragment() != null || !"/desktop/callback".equals(callback.getPath())
                    || !"S256".equals(parameters.get("code_challenge_method"))
                    || !parameters.get("code_challenge").matches("[A-Za-z0-9_-]{43}")
                    || !parameters.get("state").matches("[A-Za-z0-9_-]{32,128}")) { response.sendError(400); return; }
            // Parsing and reprinting normalizes the store id to the canonical UUID text, or throws
            // for a malformed value.
            String store = UUID.fromString(parameters.get("store")).toString();
            // Only checked values go into the target; client id, scope and response type are fixed
            // here rather than taken from the request.
            String target = UriComponentsBuilder.fromPath("/desktop/oauth2/authorize")
                    .queryParam("response_type", "code")
                    .queryParam("client_id", "finavita-desktop")
                    .queryParam("scope", "desktop")
                    .queryParam("redirect_uri", callback.toString())
                    .queryParam("code_challenge_method", "S256")
                    .queryParam("code_challenge", parameters.get("code_challenge"))
                    .queryParam("state", parameters.get("state"))
                    .queryParam("store", store)
                    .build().encode().toUriString();
            // Any earlier pending target in the same session is overwritten by this one.
            request.getSession().setAttribute(PENDING, target);
            sessions.setIntendedRoute("desktop-authorize", request.getSession());
            response.sendRedirect("/desktop-authorize");
        } catch (RuntimeException exception) { response.sendError(400); }
    }

    @PostMapping("/desktop/status")
    public void status(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Referrer-Policy", "no-referrer");
        if (!withinBudget(request, response, "status")) return;
        try {
            // Body: the store id (36-character UUID), a newline, then the grant token.
            byte[] body = request.getInputStream().readNBytes(32810);
            String raw = new String(body, StandardCharsets.US_ASCII);
            int separator = raw.indexOf('\n');
            // The newline must sit exactly at index 36, so for "<36-char id>\n<token>" separator
            // is 36 and the token starts at 37.
            if (body.length >= 32810 || separator != 36) { response.sendError(400); return; }
            DesktopGrant grant = verifier.verify(raw.substring(separator + 1), UUID.fromString(raw.substring(0, separator)));
            // The authorization is looked up by the grant's id and may be null; that case is left
            // to the issuer.
            OAuth2Authorization authorization = authorizations.findById(grant.grantId().toString());
            // When an authorization exists, it must belong to the desktop client and the grant's
            // account, and its access token must equal the presented token, compared in constant
            // time.
            if (authorization != null && (!"finavita-desktop".equals(authorization.getRegisteredClientId()) || !Long.toString(grant.accountId()).equals(authorization.getPrincipalName()) || authorization.getAccessToken() == null || !MessageDigest.isEqual(raw.substring(separator + 1).getBytes(StandardCharsets.US_ASCII), authorization.getAccessToken().getToken().getTokenValue().getBytes(StandardCharsets.US_ASCII)))) { response.sendError(400); return; }
            String token = issuer.revocationIfRequired(grant, authorization);
            // An empty result means nothing to revoke (204); otherwise the body is the signed
            // revocation statement (200).
            response.setStatus(token.isEmpty() ? 204 : 200);
            response.setContentType("text/plain;charset=US-ASCII");
            response.getWriter().write(token);
        } catch (RuntimeException exception) { response.sendError(400); }
    }

    private boolean withinBudget(HttpServletRequest request, HttpServletResponse response, String action) throws Exception {
        // For example a status call from one address uses the key "desktop:status:" followed by
        // that address; exceeding the plan sends 429 without a Retry-After header.
        try { limits.checkRateLimit("desktop:" + action + ":" + ClientAddressResolver.resolve(request), RateLimitPlan.LOGIN_IP_ATTEMPT); return true; }
        catch (RateLimitExceededException exception) { response.sendError(429); return false; }
    }

}
