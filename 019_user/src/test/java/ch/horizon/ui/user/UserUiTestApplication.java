package ch.horizon.ui.user;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.model.Currency;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.shell.security.AbstractSecurityConfig;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.user.encoder.UserPasswordEncoder;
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
public class UserUiTestApplication {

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
     * Active users signed in the way the login leaves them: a BackendUser, administrators with a
     * second factor verified in this session.
     */
    @Component
    public static class Accounts {
        public static final String PASSWORD = "Start-Passwort-1";

        private final TenantRepository tenants;
        private final UserRepository users;
        private final UserPasswordEncoder passwordEncoder;
        private final TwoFactorSessionService twoFactorSessions;

        Accounts(TenantRepository tenants, UserRepository users, UserPasswordEncoder passwordEncoder,
                TwoFactorSessionService twoFactorSessions) {
            this.tenants = tenants;
            this.users = users;
            this.passwordEncoder = passwordEncoder;
            this.twoFactorSessions = twoFactorSessions;
        }

        public User create(String email, String tenantIdentifier, Role... roles) {
            Tenant tenant = tenants.findByIdentifier(tenantIdentifier).orElseGet(() -> {
                Tenant created = new Tenant();
                created.setIdentifier(tenantIdentifier);
                created.setName(tenantIdentifier);
                return tenants.save(created);
            });
            boolean admin = Set.of(roles).contains(Role.ADMIN);
            User user = new User();
            user.setEmail(email);
            user.setName(email);
            user.setPassword(passwordEncoder.encode(PASSWORD));
            user.setStatus(UserStatus.ACTIVE);
            user.setLanguage("en");
            user.setCountry("CH");
            user.setCurrency(Currency.CHF);
            user.setRoles(Set.of(roles));
            user.setTwoFactorEnabled(admin);
            user.setTwoFactorConfirmedAt(admin ? LocalDateTime.of(2025, 1, 1, 0, 0) : null);
            user.setTenant(tenant);
            return users.save(user);
        }

        public User signIn(User user) {
            BackendUser principal = new BackendUser(user);
            SecurityContextHolder.getContext().setAuthentication(
                    UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
            twoFactorSessions.markVerified(user);
            return user;
        }
    }
}
