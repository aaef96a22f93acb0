/*
 * Web security setup for every profile except desktop, filling hooks of AbstractSecurityConfig. It
 * supplies no indexable request matchers and inserts RetiredPublicPageFilter before
 * AuthorizationFilter. Only with the h2 profile and horizon.csp.smoke-fixtures.enabled=true, it
 * adds a separate stateless chain for a single internal path.
 */
package ch.horizon.ui.security;

import ch.horizon.shell.security.AbstractSecurityConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;

@EnableWebSecurity
@EnableMethodSecurity(jsr250Enabled = true)
@Configuration
@Profile("!desktop")
public class SecurityConfig extends AbstractSecurityConfig {

	@Override
	protected String[] getIndexableRequestMatchers() {
		// An empty array, so the base class receives no indexable paths.
		return new String[0];
	}

	@Override
	protected void configureAppSpecificSecurity(HttpSecurity http) {
		// Because the filter ends matching requests without calling the chain, redirects and 410
		// replies never reach AuthorizationFilter and need no access rule.
		http.addFilterBefore(new RetiredPublicPageFilter(), AuthorizationFilter.class);
	}

	@Bean
	@Order(-1)
	@Profile("h2")
	@ConditionalOnProperty(prefix = "horizon.csp.smoke-fixtures", name = "enabled", havingValue = "true")
	public SecurityFilterChain cspSmokeFixtureFilterChain(HttpSecurity http) throws Exception {
		// This chain only handles requests to this one path.
		http.securityMatcher("/internal/csp-smoke-fixtures");
		http.headers(headers -> headers.addHeaderWriter(searchIndexingHeaderWriter()));
		// No CSRF token, session, security context or request cache, so each POST is handled on
		// its own.
		http.csrf(csrf -> csrf.disable());
		http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
		http.securityContext(securityContext -> securityContext.disable());
		http.requestCache(requestCache -> requestCache.disable());
		http.exceptionHandling(exceptionHandling ->
				exceptionHandling.authenticationEntryPoint(new Http403ForbiddenEntryPoint()));
		// Only POST is allowed here; every other method on the path is denied.
		http.authorizeHttpRequests(auth -> auth
				.requestMatchers(HttpMethod.POST, "/internal/csp-smoke-fixtures").permitAll()
				.anyRequest().denyAll());
		return http.build();
	}
}
