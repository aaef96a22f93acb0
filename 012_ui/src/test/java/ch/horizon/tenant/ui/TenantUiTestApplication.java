package ch.horizon.tenant.ui;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.shell.security.AbstractSecurityConfig;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.repository.UserRepository;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Set;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The parts as the program joins them. The application's identity and its security configuration
 * come from the application part, which builds on this one, so they are stood in here as it
 * declares them.
 */
@SpringBootApplication(scanBasePackages = "ch.horizon")
public class TenantUiTestApplication {

    @Bean
    AppIdentity appIdentity(@Lazy FeatureFlagService featureFlagService) {
        return new AppIdentity() {
            public String getAppTitle() {
                return "Horizon";
            }

            public String getPublicWebsiteUrl(Locale locale) {
                return "/";
            }

            public String getAppDescription() {
                return "";
            }

            public String getLogoPath() {
                return "images/logo.png";
            }

            public AppIdentifier getAppId() {
                return AppIdentifier.FINFLOW;
            }

            public String getTenant() {
                return "finflow";
            }

            public boolean isFeatureEnabled(String featureKey) {
                return featureFlagService.isFeatureEnabled(getAppId().getId(), featureKey);
            }
        };
    }

    @EnableWebSecurity
    @EnableMethodSecurity(jsr250Enabled = true)
    @Configuration
    static class SecurityConfig extends AbstractSecurityConfig {
    }

    /**
     * Signs in an active user of the given tenant the way the login leaves one: a BackendUser
     * whose second factor, where enabled, was verified in this session.
     */
    @Component
    public static class Accounts {
        private final TenantRepository tenants;
        private final UserRepository users;
        private final TwoFactorSessionService twoFactorSessions;

        Accounts(TenantRepository tenants, UserRepository users, TwoFactorSessionService twoFactorSessions) {
            this.tenants = tenants;
            this.users = users;
            this.twoFactorSessions = twoFactorSessions;
        }

        public User signIn(String tenantIdentifier, Role... roles) {
            Tenant tenant = tenants.findByIdentifier(tenantIdentifier).orElseGet(() -> {
                Tenant created = new Tenant();
                created.setIdentifier(tenantIdentifier);
                created.setName(tenantIdentifier);
                return tenants.save(created);
            });
            String email = tenantIdentifier + "@example.com";
            User user = users.findByEmail(email).orElseGet(() -> {
                User created = new User();
                created.setEmail(email);
                created.setName(tenantIdentifier);
                created.setStatus(UserStatus.ACTIVE);
                created.setLanguage("en");
                created.setCountry("CH");
                created.setRoles(Set.of(roles));
                created.setTwoFactorEnabled(true);
                created.setTwoFactorConfirmedAt(LocalDateTime.of(2025, 1, 1, 0, 0));
                created.setTenant(tenant);
                return users.save(created);
            });
            BackendUser principal = new BackendUser(user);
            SecurityContextHolder.getContext().setAuthentication(
                    UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
            twoFactorSessions.markVerified(user);
            return user;
        }
    }
}
