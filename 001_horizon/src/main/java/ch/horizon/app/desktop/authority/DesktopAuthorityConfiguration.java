/*
 * Wires a dedicated OAuth2 authorization server for the desktop client: a grant signer, a grant
 * issuer and a verifier that share the same key files and issuer URI, one public client
 * registration, JDBC-backed authorization storage, and two ordered filter chains. An authorize
 * request first passes a custom filter that checks the PKCE challenge and the user's current
 * security state, then runs the endpoint under a protocol identity built from the freshly loaded
 * user. A token request is handed to DesktopCodeExchange. When the access token is encoded, the
 * customizer replaces the default headers and claims with the grant the issuer builds for that
 * user and the requested store.
 */
package ch.horizon.app.desktop.authority;

import ch.horizon.app.desktop.DesktopGrantException;
import ch.horizon.app.desktop.DesktopGrantVerifier;
import ch.horizon.core.service.security.ratelimit.RateLimitService;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.subscription.service.EntitlementService;
import ch.horizon.user.event.listener.DesktopAuthorizationCleanup;
import ch.horizon.user.model.User;
import ch.horizon.user.service.TwoFactorService;
import ch.horizon.user.service.UserService;

import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.server.authorization.JdbcOAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.InMemoryRegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Convierte el permiso evaluado por FinAvita en un grant firmado y se expone como servidor OAuth2
 * (Authorization Code + PKCE) para el connector de escritorio. Solo existe fuera del perfil
 * {@code desktop}, con {@code finavita.desktop.authority.enabled} activo y las claves configuradas
 * (ver {@link DesktopSigningKeys}).
 */
@Configuration(proxyBeanMethods = false)
@Profile("!desktop")
@ConditionalOnProperty(name = "finavita.desktop.authority.enabled", havingValue = "true")
public class DesktopAuthorityConfiguration {

    /** Firma los grants con el par de claves configurado. */
    @Bean
    JwtEncoder desktopServerEncoder(
            @Value("${finavita.desktop.authority.public-key}") Path publicKey,
            @Value("${finavita.desktop.authority.private-key}") Path privateKey) {
        // The public key path is the same property the verifier reads, so signing and checking use
        // one key pair.
        return DesktopSigningKeys.encoder(publicKey, privateKey);
    }

    @Bean
    DesktopGrantIssuer desktopGrantIssuer(UserService users, EntitlementService rights, JwtEncoder encoder,
            @Value("${finavita.desktop.authority.issuer}") URI issuer, Clock clock) {
        // The token customizer below calls this issuer's claims method for each grant, with the
        // authenticated user and the requested store.
        return new DesktopGrantIssuer(users, rights, encoder, issuer, clock);
    }

    @Bean
    DesktopGrantVerifier desktopServerVerifier(
            @Value("${finavita.desktop.authority.public-key}") Path key,
            @Value("${finavita.desktop.authority.issuer}") URI issuer) {
        // Takes only the public key, plus the same issuer URI and MAXIMUM_LIFETIME that also
        // bounds the access token lifetime, so issuing and checking share these values.
        return new DesktopGrantVerifier(DesktopSigningKeys.publicKey(key), issuer, DesktopGrantIssuer.MAXIMUM_LIFETIME);
    }

    // --- el servidor de autorizacion OAuth2 dedicado del tray (Authorization Code + PKCE) ----------

    @Bean
    RegisteredClientRepository desktopClientRepository() {
        // Cliente PUBLICO (sin secreto): Authorization Code + PKCE obligatorio, redirect loopback.
        // Codigo de autorizacion corto (2 min) y el access token = la vida maxima del grant.
        return new InMemoryRegisteredClientRepository(RegisteredClient.withId("finavita-desktop")
                .clientId("finavita-desktop")
                .clientAuthenticationMethod(ClientAuthenticationMethod.NONE)
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .redirectUri("http://127.0.0.1/desktop/callback")
                .scope("desktop")
                .clientSettings(ClientSettings.builder().requireProofKey(true).build())
                .tokenSettings(TokenSettings.builder()
                        .authorizationCodeTimeToLive(Duration.ofMinutes(2))
                        .accessTokenTimeToLive(DesktopGrantIssuer.MAXIMUM_LIFETIME)
                        .build())
                .build());
    }

    /**
     * JdbcOAuth2AuthorizationService resolves the registered client of each stored row through the
     * in-memory repository above.
     */
    @Bean
    OAuth2AuthorizationService desktopAuthorizationService(
            @Qualifier("dataSource") DataSource dataSource, RegisteredClientRepository clients) {
        // La plantilla propia enlaza como bytes el texto destinado a columnas binarias.
        return new JdbcOAuth2AuthorizationService(new DesktopAuthorizationJdbcTemplate(dataSource), clients);
    }

    /**
     * Only under the h2 profile: runs the authorization server's bundled schema script against the
     * dataSource when this bean is created. The returned Object carries nothing; the bean exists
     * for that side effect.
     */
    @Bean
    @Profile("h2")
    Object desktopH2ProtocolSchema(@Qualifier("dataSource") DataSource dataSource) {
        new ResourceDatabasePopulator(
                new ClassPathResource("org/springframework/security/oauth2/server/authorization/oauth2-authorization-schema.sql"))
                .execute(dataSource);
        return new Object();
    }

    /**
     * These paths must match the authorize and token matchers in desktopAuthorizationChain, so
     * renaming an endpoint here means renaming it there as well.
     */
    @Bean
    AuthorizationServerSettings desktopAuthorizationSettings(@Value("${finavita.desktop.authority.issuer}") String issuer) {
        // Todos los endpoints viven bajo /desktop/.
        return AuthorizationServerSettings.builder().issuer(issuer)
                .authorizationEndpoint("/desktop/oauth2/authorize")
                .tokenEndpoint("/desktop/oauth2/token")
                .tokenRevocationEndpoint("/desktop/oauth2/revoke")
                .tokenIntrospectionEndpoint("/desktop/oauth2/introspect")
                .jwkSetEndpoint("/desktop/oauth2/keys")
                .build();
    }

    /**
     * Emite el grant para el usuario autenticado y el parametro {@code store} de la solicitud de
     * autorizacion. Un parametro ausente, MALFORMADO o un grant invalido caen al mismo
     * {@code invalid_grant}.
     */
    @Bean
    OAuth2TokenCustomizer<JwtEncodingContext> desktopTokenCustomizer(DesktopGrantIssuer issuer) {
        return context -> {
            try {
                // Recupera el usuario autenticado a partir del principal.
                BackendUser principal = DesktopServerIdentity.restore(context.getPrincipal());
                // The original authorization request is kept as an attribute of the stored
                // authorization, which is where the store parameter of the authorize URL survives
                // until the token step.
                var request = context.getAuthorization().<OAuth2AuthorizationRequest>getAttribute(
                        OAuth2AuthorizationRequest.class.getName());
                Object rawStore = request == null ? null : request.getAdditionalParameters().get("store");
                // A missing request, a missing store or a non-string store all throw
                // DesktopGrantException, which the catch below turns into invalid_grant.
                if (!(rawStore instanceof String value)) {
                    throw new DesktopGrantException();
                }
                // A malformed value such as "abc" makes UUID.fromString throw
                // IllegalArgumentException, which the catch handles the same way as a missing
                // value.
                UUID store = UUID.fromString(value);
                var claims = issuer.claims(principal, store);
                // Clearing first leaves only alg RS256 and typ JWT in the header, so no header
                // added by default survives.
                context.getJwsHeader().headers(h -> { h.clear(); h.put("alg", SignatureAlgorithm.RS256); h.put("typ", "JWT"); });
                // The claims are also cleared, so the token carries exactly the issuer's claims
                // plus jti and none of the authorization server's defaults.
                context.getClaims().claims(c -> { c.clear(); c.putAll(claims.getClaims());
                    // el jti es el id de la propia autorizacion
                    c.put("jti", context.getAuthorization().getId()); });
            } catch (DesktopGrantException | IllegalArgumentException e) {
                // Cierre publico uniforme: sin detalle en el error.
                throw new OAuth2AuthenticationException(new OAuth2Error("invalid_grant"));
            }
        };
    }

    /**
     * Superficie publica minima: GET /desktop/connect y POST /desktop/status; todo lo demas se
     * deniega y las cabeceras impiden embeber la pagina en frames.
     */
    @Bean
    @Order(-5)
    SecurityFilterChain desktopConnectChain(HttpSecurity http) throws Exception {
        // At order -5 this chain is consulted before the authorization chain at -4, and its
        // matcher covers only these two paths. CSRF is skipped only for the status POST. A wrong
        // method, such as POST /desktop/connect, reaches denyAll.
        http.securityMatcher("/desktop/connect", "/desktop/status")
                .csrf(csrf -> csrf.ignoringRequestMatchers("/desktop/status"))
                .authorizeHttpRequests(a -> a
                        .requestMatchers(HttpMethod.GET, "/desktop/connect").permitAll()
                        .requestMatchers(HttpMethod.POST, "/desktop/status").permitAll()
                        .anyRequest().denyAll())
                .headers(headers -> headers.frameOptions(frame -> frame.deny()));
        return http.build();
    }

    /** Sirve los endpoints del servidor de autorizacion OAuth2 en una cadena dedicada. */
    @Bean
    @Order(-4)
    SecurityFilterChain desktopAuthorizationChain(HttpSecurity http,
                                                  TwoFactorService factors,
                                                  TwoFactorSessionService sessions,
                                                  UserService users,
                                                  SecurityContextRepository repository,
                                                  @Qualifier("dataSource") DataSource dataSource,
                                                  @Qualifier("transactionManager") PlatformTransactionManager manager,
                                                  RateLimitService limits,
                                                  DesktopAuthorizationCleanup cleanup) throws Exception {
        // The exchange gets a plain JdbcTemplate rather than the binary-adapting one, along with
        // the transaction manager, rate limits and cleanup listener. The filter below hands it
        // every token POST.
        var exchange = new DesktopCodeExchange(new JdbcTemplate(dataSource), manager, limits, cleanup);
        // The securityMatcher limits this chain to the authorization server's endpoints. The
        // shared SecurityContextRepository lets a user who is already signed in to the web
        // application be seen here.
        http.oauth2AuthorizationServer(server -> http.securityMatcher(server.getEndpointsMatcher()))
                .securityContext(context -> context.securityContextRepository(repository));
        // The endpoints are matched on the decoded path, as the authorization server matches them.
        var authorize = PathPatternRequestMatcher.withDefaults().matcher("/desktop/oauth2/authorize");
        // Only POST counts as a token request, so any other method on that path falls through to
        // the plain chain.doFilter branch.
        var token = PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.POST, "/desktop/oauth2/token");
        jakarta.servlet.Filter completedLogin = (request, response, chain) -> {
            var req = (jakarta.servlet.http.HttpServletRequest) request;
            var res = (jakarta.servlet.http.HttpServletResponse) response;
            // Set before any branch, so every response from these endpoints carries no-store,
            // including errors and redirects.
            res.setHeader("Cache-Control", "no-store");
            var authentication = org.springframework.security.core.context.SecurityContextHolder.getContext().getAuthentication();
            if (authorize.matches(req)) {
                // Only S256 is accepted, and the challenge must be exactly 43 base64url
                // characters, the unpadded encoding of a 32-byte SHA-256 digest. A plain method or
                // a 44-character challenge gets 400 before the login state is even checked.
                if (!"S256".equals(req.getParameter("code_challenge_method"))
                        || req.getParameter("code_challenge") == null
                        || !req.getParameter("code_challenge").matches("[A-Za-z0-9_-]{43}")) {
                    res.sendError(jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
                // An anonymous or non-BackendUser principal is redirected to /login here instead
                // of reaching the endpoint.
                if (authentication == null
                        || !(authentication.getPrincipal() instanceof BackendUser principal)) {
                    res.sendRedirect("/login");
                    return;
                }
                // The user is reloaded from the store instead of trusting the principal kept in
                // the session. An unknown id yields null.
                User current = users.findByIdWithTenant(principal.getModel().getId()).orElse(null);
                // Answers 403 if the session principal no longer matches the stored security
                // state, a password change is pending, two-factor setup is missing, or a required
                // challenge is unverified for this HTTP session. getSession(false) avoids creating
                // a session.
                if (!principal.matchesCurrentSecurityState(current) || current.isPasswordChangeRequired()
                        || factors.requiresTwoFactorSetup(current)
                        || (factors.requiresTwoFactorChallenge(current)
                        && !sessions.isVerified(current, req.getSession(false)))) {
                    res.sendError(jakarta.servlet.http.HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                // Ejecuta el endpoint con la identidad de protocolo del usuario y restaura el
                // contexto original al terminar.
                var original = org.springframework.security.core.context.SecurityContextHolder.getContext();
                var protocol = org.springframework.security.core.context.SecurityContextHolder.createEmptyContext();
                // The customizer later restores a BackendUser from this protocol authentication
                // through DesktopServerIdentity.restore.
                protocol.setAuthentication(DesktopServerIdentity.capture(current));
                try {
                    org.springframework.security.core.context.SecurityContextHolder.setContext(protocol);
                    chain.doFilter(request, response);
                } finally {
                    // The finally block puts the user's own context back even when the endpoint
                    // throws, so the protocol identity never outlives this request's endpoint
                    // call.
                    org.springframework.security.core.context.SecurityContextHolder.setContext(original);
                }
                // The authorize request is fully handled at this point; falling through would run
                // the rest of the chain a second time.
                return;
            }
            if (token.matches(req)) {
                // The exchange receives the chain and decides for itself whether the token
                // endpoint runs.
                exchange.execute(req, res, chain);
            } else {
                chain.doFilter(request, response);
            }
        };
        // Placed right after HeaderWriterFilter, so it answers 400, 403 or redirects before the
        // authorization rule below is applied.
        http.addFilterAfter(completedLogin, org.springframework.security.web.header.HeaderWriterFilter.class);
        // Any request that gets past the custom filter must be authenticated to reach an endpoint.
        http.authorizeHttpRequests(a -> a.anyRequest().authenticated());
        // El endpoint de token sin autenticar recibe 401; el resto redirige a /login.
        http.exceptionHandling(ex -> ex
                .defaultAuthenticationEntryPointFor(
                        new HttpStatusEntryPoint(org.springframework.http.HttpStatus.UNAUTHORIZED),
                        request -> request.getRequestURI().equals("/desktop/oauth2/token"))
                .defaultAuthenticationEntryPointFor(new LoginUrlAuthenticationEntryPoint("/login"), request -> true));
        return http.build();
    }

}
