/*
 * Builds the Spring Security filter chains for the web shell, plus shared beans for client address
 * lookup, the authentication manager and the security context store. Five chains are ordered so
 * that the first whose matcher fits a request handles it: health probes, then actuator, then
 * public static assets and CSP reports, then the PWA session-status endpoint, then a catch-all
 * chain for the Vaadin application. The first three disable sessions, the security context, the
 * request cache and CSRF. Every chain receives the same response headers from
 * configureSecurityHeaders. Subclasses extend the catch-all chain through the protected hooks for
 * extra public routes, indexable routes and further configuration.
 */
package ch.horizon.shell.security;

import ch.horizon.core.service.security.ratelimit.ClientAddressProvider;
import ch.horizon.shell.view.LoginView;
import ch.horizon.ui.base.util.ClientAddressResolver;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.spring.security.VaadinSecurityConfigurer;

import jakarta.servlet.DispatcherType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.security.autoconfigure.web.servlet.PathRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.context.DelegatingSecurityContextRepository;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.RequestAttributeSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.security.web.header.HeaderWriterFilter;
import org.springframework.security.web.header.writers.DelegatingRequestMatcherHeaderWriter;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.StaticHeadersWriter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@EnableConfigurationProperties(HorizonCspProperties.class)
public abstract class AbstractSecurityConfig {
    /**
     * Any path under /actuator, at any depth, is caught by the order -2 chain before the catch-all
     * chain can see it.
     */
    private static final String ACTUATOR_PATH_PATTERN = "/actuator/**";
    /**
     * Must list the same paths as HEALTH_PROBE_PATH_MATCHER. The matcher picks which requests
     * enter the probe chain, and this array decides which of them are permitted, so a path added
     * only to the matcher would be denied.
     */
    private static final String[] HEALTH_PROBE_PATHS = {
            "/livez",
            "/readyz"
    };
    private static final RequestMatcher HEALTH_PROBE_PATH_MATCHER = new OrRequestMatcher(
            PathPatternRequestMatcher.pathPattern("/livez"),
            PathPatternRequestMatcher.pathPattern("/readyz")
    );

    @Bean
    public ClientAddressProvider clientAddressProvider() {
        // The lambda reads the current Vaadin request on each call rather than once, so the
        // address belongs to whichever request is being served on the calling thread. With no
        // current Vaadin request it passes null to the resolver.
        return () -> {
            VaadinServletRequest request = VaadinServletRequest.getCurrent();
            return ClientAddressResolver.resolve(
                    request == null ? null : request.getHttpServletRequest()
            );
        };
    }

    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) throws Exception {
        // Exposes the manager Spring builds from the registered authentication setup, so other
        // beans can inject it and call it directly.
        return configuration.getAuthenticationManager();
    }

    @Bean
    public SecurityContextRepository securityContextRepository() {
        // Loading checks the request attribute first and then the HTTP session, and saving writes
        // to both. The session-status chain and the application chain share this bean, so a login
        // saved by one is seen by the other.
        return new DelegatingSecurityContextRepository(
                new RequestAttributeSecurityContextRepository(),
                new HttpSessionSecurityContextRepository()
        );
    }

    @Bean
    @Order(-3)
    public SecurityFilterChain healthProbeFilterChain(HttpSecurity http, HorizonCspProperties cspProperties) throws Exception {
        // Use a dedicated filter chain so health probes stay anonymous and do not inherit
        // session, CSRF, or Vaadin behavior from the application security chain.
        http.securityMatcher(HEALTH_PROBE_PATH_MATCHER);
        // GET and HEAD on a probe path are permitted. Any other method, for example POST /livez,
        // falls through to denyAll.
        http.authorizeHttpRequests(auth -> auth
                .requestMatchers(org.springframework.http.HttpMethod.GET, HEALTH_PROBE_PATHS).permitAll()
                .requestMatchers(org.springframework.http.HttpMethod.HEAD, HEALTH_PROBE_PATHS).permitAll()
                .anyRequest().denyAll()
        );
        // An anonymous request that is denied gets a bare 403 instead of a redirect to the login
        // view.
        http.exceptionHandling(exceptionHandling -> exceptionHandling
                .authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.FORBIDDEN))
        );
        configureStatelessSecurity(http);
        configureSecurityHeaders(http, cspProperties);
        return http.build();
    }

    @Bean
    @Order(-2)
    public SecurityFilterChain actuatorDenyFilterChain(HttpSecurity http, HorizonCspProperties cspProperties) throws Exception {
        // Actuator endpoints are denied to every request.
        http.securityMatcher(PathPatternRequestMatcher.pathPattern(ACTUATOR_PATH_PATTERN));
        http.authorizeHttpRequests(auth -> auth.anyRequest().denyAll());
        http.exceptionHandling(exceptionHandling -> exceptionHandling
                .authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.FORBIDDEN))
        );
        configureStatelessSecurity(http);
        configureSecurityHeaders(http, cspProperties);
        return http.build();
    }

    @Bean
    @Order(0)
    public SecurityFilterChain publicResourceFilterChain(
            HttpSecurity http,
            HorizonCspProperties cspProperties
    ) throws Exception {
        // Only the static list plus /csp-report enter this chain. Because it sits at order 0,
        // these paths never reach the application chain, even where they also appear in its public
        // list.
        http.securityMatcher(getPublicStatelessRequestMatchers());
        // Method and path are checked together: POST is allowed only for /csp-report, and GET and
        // HEAD only for static paths. So GET /csp-report or POST /sw.js is denied.
        http.authorizeHttpRequests(auth -> auth
                .requestMatchers(org.springframework.http.HttpMethod.POST, "/csp-report").permitAll()
                .requestMatchers(org.springframework.http.HttpMethod.GET, getPublicStaticRequestMatchers()).permitAll()
                .requestMatchers(org.springframework.http.HttpMethod.HEAD, getPublicStaticRequestMatchers()).permitAll()
                .anyRequest().denyAll()
        );

        // Keep public assets stateless and isolate bootstrap metadata from authenticated Vaadin requests.
        configureStatelessSecurity(http);
        configureSecurityHeaders(http, cspProperties);
        return http.build();
    }

    @Bean
    @Order(1)
    public SecurityFilterChain pwaSessionStatusFilterChain(
            HttpSecurity http,
            ObjectProvider<UserService> userService,
            SecurityContextRepository securityContextRepository,
            HorizonCspProperties cspProperties
    ) throws Exception {
        http.securityMatcher("/pwa/session-status");
        http.authorizeHttpRequests(auth -> auth.anyRequest().authenticated());
        // A caller without a valid login gets 401 here rather than a redirect to the login view.
        http.exceptionHandling(exceptionHandling -> exceptionHandling
                .authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED))
        );

        // This endpoint must resolve the current HTTP session and must not create a new one.
        http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.NEVER));
        // Uses the shared repository, so a login stored in the existing session by the application
        // chain is found here.
        http.securityContext(securityContext -> securityContext.securityContextRepository(securityContextRepository));
        // Adds the same filter type at the same position as the application chain, so both
        // session-based chains run it.
        http.addFilterAfter(new SessionSecurityValidationFilter(userService), HeaderWriterFilter.class);
        // Disabling the request cache keeps a rejected status call from being saved as the page to
        // return to after login.
        http.requestCache(requestCache -> requestCache.disable());
        configureSecurityHeaders(http, cspProperties);
        return http.build();
    }

    @Bean
    @Order(2)
    public SecurityFilterChain filterChain(HttpSecurity http,
                                           ObjectProvider<UserService> userService,
                                           SecurityContextRepository securityContextRepository,
                                           ObjectProvider<TwoFactorHttpEnforcementFilter> twoFactorHttpEnforcementFilter,
                                           ObjectProvider<RequestMappingHandlerMapping> controllerMappings,
                                           HorizonCspProperties cspProperties) throws Exception {
        // Rules are tried in this order and the first match decides. Error dispatches pass, so
        // error pages render for anyone; OPTIONS is refused on every path; then static locations
        // and public routes are opened. Requests matching none of these are left to the rules
        // added later in this method.
        http
                .authorizeHttpRequests(auth -> auth
                        .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
                        .requestMatchers(org.springframework.http.HttpMethod.OPTIONS, "/**").denyAll()
                        .requestMatchers(PathRequest.toStaticResources().atCommonLocations()).permitAll()
                        .requestMatchers(getCommonPublicRequestMatchers()).permitAll()
                        .requestMatchers(getAppSpecificPublicRequestMatchers()).permitAll()
                );

        http.securityContext(securityContext -> securityContext.securityContextRepository(securityContextRepository));
        http.exceptionHandling(exceptionHandling -> exceptionHandling
                .accessDeniedHandler(new UnknownDocumentAccessDeniedHandler(controllerMappings)));

        http.addFilterAfter(new SessionSecurityValidationFilter(userService), HeaderWriterFilter.class);
        configureSecurityHeaders(http, cspProperties);
        // The two-factor filter is added only when such a bean exists, and it runs after the
        // form-login filter. The native login filter runs before that filter.
        twoFactorHttpEnforcementFilter.ifAvailable(filter -> http.addFilterAfter(filter, UsernamePasswordAuthenticationFilter.class));
        http.addFilterBefore(new NativeLoginEndpointFilter(), UsernamePasswordAuthenticationFilter.class);

        // Registers LoginView as the login page. configureAppSpecificSecurity is called after
        // this, so subclass changes are applied on top of the Vaadin setup.
        http.with(VaadinSecurityConfigurer.vaadin(), vaadin -> vaadin.loginView(LoginView.class));

        configureAppSpecificSecurity(http);

        return http.build();
    }

    private void configureSecurityHeaders(HttpSecurity http, HorizonCspProperties cspProperties) throws Exception {
        // 31536000 seconds is 365 days, and HSTS also covers subdomains.
        http.headers(headers -> headers
                .addHeaderWriter(searchIndexingHeaderWriter())
                .httpStrictTransportSecurity(hsts -> hsts
                        .includeSubDomains(true)
                        .maxAgeInSeconds(31536000)
                )
                .referrerPolicy(referrer -> referrer
                        .policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.STRICT_ORIGIN_WHEN_CROSS_ORIGIN)
                )
                .permissionsPolicyHeader(permissions -> permissions
                        .policy("camera=(), microphone=(), geolocation=()")
                )
        );
        // Strict mode ignores the configured directives and uses the fixed strict set. A null or
        // blank mode means compat, while an unknown mode throws while the chain is being built, so
        // the bean cannot be created.
        String policyDirectives = CspMode.from(cspProperties.mode()).isStrict()
                ? StrictCspPolicy.fallbackDirectives()
                : cspProperties.directives();
        // This second headers call adds to the same headers configuration as the first.
        // Reporting-Endpoints is sent in either mode.
        http.headers(headers -> headers
                .addHeaderWriter(new StaticHeadersWriter(
                        "Reporting-Endpoints",
                        StrictCspPolicy.reportingEndpoints()
                ))
                .contentSecurityPolicy(csp -> {
                    csp.policyDirectives(policyDirectives);
                    // With reportOnly set, the policy is sent as
                    // Content-Security-Policy-Report-Only, so violations are reported but not
                    // blocked.
                    if (cspProperties.reportOnly()) {
                        csp.reportOnly();
                    }
                })
        );
    }

    /**
     * Hook called last in the application chain, after the Vaadin setup and just before build; it
     * is empty by default.
     */
    protected void configureAppSpecificSecurity(HttpSecurity http) throws Exception {
    }

    /**
     * These patterns are added to the application chain's permitAll rules after the common public
     * routes; there are none by default.
     */
    protected String[] getAppSpecificPublicRequestMatchers() {
        return new String[0];
    }

    /**
     * Routes that should remain crawlable for GET/HEAD. All other requests are marked noindex by default.
     */
    protected String[] getIndexableRequestMatchers() {
        // Empty by default, so every response gets noindex.
        return new String[0];
    }

    protected final HeaderWriter searchIndexingHeaderWriter() {
        // Patterns are read once, while a chain is being built, so an override must return its
        // final list at configuration time.
        List<PathPatternRequestMatcher> indexableMatchers = Arrays.stream(getIndexableRequestMatchers())
                .map(PathPatternRequestMatcher::pathPattern)
                .toList();
        // A response is excluded unless the method is GET or HEAD and an indexable pattern
        // matches. With "/pricing" indexable, GET /pricing gets no header, while POST /pricing and
        // GET /demo get X-Robots-Tag: noindex.
        RequestMatcher excludedFromIndexing = request ->
                (!HttpMethod.GET.matches(request.getMethod()) && !HttpMethod.HEAD.matches(request.getMethod()))
                        || indexableMatchers.stream().noneMatch(matcher -> matcher.matches(request));
        return new DelegatingRequestMatcherHeaderWriter(
                excludedFromIndexing,
                new StaticHeadersWriter("X-Robots-Tag", "noindex")
        );
    }

    private void configureStatelessSecurity(HttpSecurity http) throws Exception {
        // Static resources and public bootstrap metadata must stay session-less.
        http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
        // With no security context store, nothing from an existing session is loaded or saved in
        // these chains.
        http.securityContext(securityContext -> securityContext.disable());
        http.requestCache(requestCache -> requestCache.disable());
        http.csrf(csrf -> csrf.disable());
    }

    private String[] getPublicStatelessRequestMatchers() {
        // Copied into an ArrayList because the List.of result cannot be modified.
        List<String> matchers = new ArrayList<>(List.of(getPublicStaticRequestMatchers()));
        matchers.add("/csp-report");
        return matchers.toArray(String[]::new);
    }

    /**
     * This also serves as the GET/HEAD allow list in the public chain. The wider list from
     * getPublicStatelessRequestMatchers only decides which requests enter that chain.
     */
    private String[] getPublicStaticRequestMatchers() {
        return List.of(
                "/robots.txt",
                "/.well-known/security.txt",
                "/icons/**",
                "/images/**",
                "/offline.html",
                "/pwa/start-status",
                "/manifest.webmanifest",
                "/sw.js",
                "/VAADIN/build/**",
                "/VAADIN/static/**",
                "/horizon-theme/**",
                "/csp/**",
                "/webjars/**"
        ).toArray(String[]::new);
    }

    private String[] getCommonPublicRequestMatchers() {
        return List.of(
                "/",
                "/images/**",
                "/icons/**",
                "/register",
                "/register/**",
                "/activate",
                "/activate/**",
                "/forgot-password",
                "/forgot-password/**",
                "/reset-password",
                "/reset-password/**",
                "/resend-activation",
                "/resend-activation/**",
                "/demo",
                "/demo/**",
                "/pricing",
                "/pricing/**",
                "/security",
                "/security/**",
                "/about",
                "/about/**",
                "/blog",
                "/blog/**",
                "/partners",
                "/partners/**",
                "/contact",
                "/contact/**",
                "/imprint",
                "/imprint/**",
                "/privacy",
                "/privacy/**",
                "/terms",
                "/terms/**",
                "/compliance",
                "/compliance/**",
                "/errors/**"
        ).toArray(String[]::new);
    }
}
