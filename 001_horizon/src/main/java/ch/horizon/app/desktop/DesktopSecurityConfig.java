/*
 * Configures web security for the desktop profile, where password login does not exist. The
 * authentication manager rejects every attempt. The desktop entry, start and callback paths are
 * public, and GET /desktop/export needs the USER role. Shared rules come from
 * AbstractSecurityConfig through the two overridden hooks. When a DesktopAccess bean exists, a
 * DesktopResumeFilter is inserted directly after the security context filter.
 */
package ch.horizon.app.desktop;

import ch.horizon.shell.security.AbstractSecurityConfig;
import ch.horizon.user.service.UserService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.context.SecurityContextRepository;

/** Desktop security: password login is disabled. */
@Configuration
@Profile("desktop")
@EnableWebSecurity
@EnableMethodSecurity(jsr250Enabled = true)
public class DesktopSecurityConfig extends AbstractSecurityConfig {

    /**
     * ObjectProvider lets this configuration load even without a DesktopAccess bean; the lookup
     * happens lazily in configureAppSpecificSecurity.
     */
    @Autowired private ObjectProvider<DesktopAccess> access;
    @Autowired private ObjectProvider<UserService> users;
    @Autowired private ObjectProvider<SecurityContextRepository> repository;

    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) {
        // Every authentication request routed through this manager fails with
        // BadCredentialsException.
        return authentication -> { throw new BadCredentialsException("Lokale Passwortanmeldung ist deaktiviert."); };
    }

    @Override
    protected String[] getAppSpecificPublicRequestMatchers() {
        return new String[]{"/desktop", "/desktop/start", "/desktop/callback"};
    }

    @Override
    protected void configureAppSpecificSecurity(HttpSecurity http) {
        http.authorizeHttpRequests(auth -> auth
                .requestMatchers(HttpMethod.GET, "/desktop/export").hasRole("USER"));
        DesktopAccess desktopAccess = access.getIfAvailable();
        // Without DesktopAccess no filter is added, and users and repository are never resolved;
        // when it exists, getObject requires both other beans to be present.
        if (desktopAccess != null) {
            // Placed after SecurityContextHolderFilter, so it runs once the request's stored
            // security context has been loaded.
            http.addFilterAfter(new DesktopResumeFilter(desktopAccess, users.getObject(),
                            repository.getObject()),
                    SecurityContextHolderFilter.class);
        }
    }
}
