/*
 * Runs a PKCE authorization code flow from the local desktop server to a configured online origin
 * and checks whether that origin answers. begin stores the pending request and its start time in
 * the HTTP session and returns the URL to open. complete must then be called in the same session:
 * it consumes both attributes, exchanges the code for an access token and hands the token to
 * DesktopAccess. probe posts the stored identity to the status endpoint, or checks the public
 * start status when no identity is encoded, and passes any returned token back to DesktopAccess.
 */
package ch.horizon.app.desktop;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.security.crypto.keygen.Base64StringKeyGenerator;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.endpoint.RestClientAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.http.OAuth2ErrorResponseErrorHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestCustomizers;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationExchange;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationResponse;
import org.springframework.security.oauth2.core.http.converter.OAuth2AccessTokenResponseHttpMessageConverter;
import org.springframework.web.client.RestClient;

/** Runs the desktop authorization code flow against the online origin and probes its status. */
public final class DesktopOnlineClient {
	/**
	 * Session attribute keys: the class name for the pending request, with ".started" appended for
	 * its start time.
	 */
	private static final String PENDING = DesktopOnlineClient.class.getName();
	private static final String STARTED = PENDING + ".started";
	/**
	 * Stays false until claimStartupProbe or begin sets it; compareAndSet lets only one concurrent
	 * caller claim the startup probe.
	 */
	private final AtomicBoolean startupProbe = new AtomicBoolean();
	private final URI origin;
	private final DesktopAccess access;
	/**
	 * Redirects are never followed, so a 3xx answer from the origin comes back as its own status
	 * and probe reports false for it.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();
	private final RestClientAuthorizationCodeTokenResponseClient tokens = new RestClientAuthorizationCodeTokenResponseClient();

	public DesktopOnlineClient(URI origin, DesktopAccess access) {
		if (origin == null || origin.getHost() == null || origin.getUserInfo() != null || origin.getQuery() != null || origin.getFragment() != null
				|| !"https".equals(origin.getScheme()) && !("http".equals(origin.getScheme()) && "127.0.0.1".equals(origin.getHost()))) {
			throw new DesktopGrantException();
		}
		this.origin = origin;
		this.access = access;
		// Token requests reuse the same HttpClient, so they share its 5-second connect timeout and
		// no-redirect policy, plus a 10-second read timeout.
		var restFactory = new JdkClientHttpRequestFactory(http);
		restFactory.setReadTimeout(Duration.ofSeconds(10));
		// Only the form and token-response converters are registered, and OAuth2 error responses
		// are raised as exceptions that complete turns into DesktopGrantException.
		tokens.setRestClient(RestClient.builder().requestFactory(restFactory)
				.configureMessageConverters(builder -> builder.disableDefaults().addCustomConverter(new FormHttpMessageConverter())
						.addCustomConverter(new OAuth2AccessTokenResponseHttpMessageConverter()))
				.defaultStatusHandler(new OAuth2ErrorResponseErrorHandler()).build());
	}

	public String managementUrl() { return origin.resolve("/user-profile").toString(); }
	public boolean claimStartupProbe() { return startupProbe.compareAndSet(false, true); }

	public String begin(HttpServletRequest request) {
		// Marks the startup probe as used, so a later claimStartupProbe returns false.
		startupProbe.set(true);
		// Probes first when an identity already exists; the result is ignored, but the probe may
		// pass a fresh token to DesktopAccess.
		if (access.identity().encoded() != null) probe();
		var redirect = "http://127.0.0.1:" + request.getLocalPort() + "/desktop/callback";
		var builder = OAuth2AuthorizationRequest.authorizationCode().authorizationUri(origin.resolve("/desktop/connect").toString())
				.clientId("finavita-desktop").redirectUri(redirect).scope("desktop").additionalParameters(Map.of("store", access.identity().storeId().toString()));
		OAuth2AuthorizationRequestCustomizers.withPkce().accept(builder);
		// State is 32 random bytes, base64url-encoded without padding.
		builder.state(new Base64StringKeyGenerator(Base64.getUrlEncoder().withoutPadding(), 32).generateKey());
		var authorization = builder.build();
		// A second begin in the same session overwrites the first, so only the latest
		// authorization can be completed.
		request.getSession().setAttribute(PENDING, authorization);
		request.getSession().setAttribute(STARTED, Instant.now());
		return authorization.getAuthorizationRequestUri();
	}

	public String complete(HttpServletRequest request) {
		var session = request.getSession(false);
		var authorization = session == null ? null : session.getAttribute(PENDING);
		var started = session == null ? null : session.getAttribute(STARTED);
		// Both attributes are removed before any check, so each pending request gets exactly one
		// attempt, even if that attempt fails.
		if (session != null) { session.removeAttribute(PENDING); session.removeAttribute(STARTED); }
		// Rejects the callback if the attempt started more than 300 seconds ago (started 10:00:00,
		// callback at 10:05:01 fails). It also rejects a missing or repeated code or state, or a
		// state that differs from the stored one.
		if (!(authorization instanceof OAuth2AuthorizationRequest pending) || !(started instanceof Instant time) || time.plusSeconds(300).isBefore(Instant.now())
				|| request.getParameterValues("code") == null || request.getParameterValues("code").length != 1
				|| request.getParameterValues("state") == null || request.getParameterValues("state").length != 1
				|| !pending.getState().equals(request.getParameter("state"))) throw new DesktopGrantException();
		try {
			var callback = OAuth2AuthorizationResponse.success(request.getParameter("code")).state(request.getParameter("state")).redirectUri(pending.getRedirectUri()).build();
			// A public client with no secret: the PKCE verifier stored in the pending request
			// proves the caller instead.
			var registration = ClientRegistration.withRegistrationId("desktop").clientId("finavita-desktop")
					.clientAuthenticationMethod(ClientAuthenticationMethod.NONE).authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
					.redirectUri(pending.getRedirectUri()).authorizationUri(origin.resolve("/desktop/connect").toString()).tokenUri(origin.resolve("/desktop/oauth2/token").toString()).build();
			var response = tokens.getTokenResponse(new OAuth2AuthorizationCodeGrantRequest(registration, new OAuth2AuthorizationExchange(pending, callback)));
			// A token response that carries a refresh token is refused.
			if (response.getRefreshToken() != null) throw new DesktopGrantException();
			return access.acceptOnline(response.getAccessToken().getTokenValue(), false);
		} catch (RuntimeException exception) {
			// Any failure triggers a probe, whose own errors are swallowed, and then a
			// DesktopGrantException.
			probe();
			throw new DesktopGrantException();
		}
	}

	public boolean probe() {
		try {
			var identity = access.identity();
			if (identity.encoded() != null) {
				// Body is the store id, a newline and the encoded identity, all sent as US-ASCII.
				var body = identity.storeId() + "\n" + identity.encoded();
				var response = http.send(HttpRequest.newBuilder(origin.resolve("/desktop/status")).timeout(Duration.ofSeconds(10))
						.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.US_ASCII)).build(),
						HttpResponse.BodyHandlers.ofInputStream());
				try (var input = response.body()) {
					// Reads one byte past the 32,768-byte limit. If 32,769 bytes arrive, the body
					// is treated as too long and not passed on, but the status code still decides
					// the result.
					var bytes = input.readNBytes(32_769);
					if (response.statusCode() == 200 && bytes.length <= 32_768) access.acceptOnline(new String(bytes, StandardCharsets.US_ASCII), true);
					// A 204 counts as reachable but hands nothing to DesktopAccess.
					return response.statusCode() == 200 || response.statusCode() == 204;
				}
			}
			var response = http.send(HttpRequest.newBuilder(origin.resolve("/pwa/start-status")).timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.discarding());
			return response.statusCode() == 200 || response.statusCode() == 204;
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			return false;
		} catch (Exception exception) {
			return false;
		}
	}
}
