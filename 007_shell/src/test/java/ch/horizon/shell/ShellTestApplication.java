package ch.horizon.shell;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.shell.security.AbstractSecurityConfig;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.ui.navigation.AppIdentity;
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
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Core, tenant, subscription, user, security, ui and shell as the program joins them. The
 * application's identity and its concrete security configuration come from the application part,
 * which builds on this one, so they are stood in here the way it declares them.
 */
@SpringBootApplication(scanBasePackages = "ch.horizon")
public class ShellTestApplication {

    @Bean
    AppIdentity appIdentity() {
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
                return false;
            }
        };
    }

    @EnableWebSecurity
    @EnableMethodSecurity(jsr250Enabled = true)
    @Configuration
    static class SecurityConfig extends AbstractSecurityConfig {
    }

    /**
     * Active users of their own tenant, signed in the way the login stores them: a BackendUser.
     */
    @Component
    public static class Accounts {
        private final TenantRepository tenants;
        private final UserRepository users;

        Accounts(TenantRepository tenants, UserRepository users) {
            this.tenants = tenants;
            this.users = users;
        }

        public User create(String email, boolean twoFactorEnabled, Role... roles) {
            Tenant tenant = new Tenant();
            tenant.setIdentifier(email.replaceAll("[^a-z0-9]", "-"));
            tenant.setName(email);
            User user = new User();
            user.setEmail(email);
            user.setName(email);
            user.setStatus(UserStatus.ACTIVE);
            user.setLanguage("en");
            user.setCountry("CH");
            user.setRoles(Set.of(roles));
            user.setTwoFactorEnabled(twoFactorEnabled);
            user.setTwoFactorConfirmedAt(twoFactorEnabled ? LocalDateTime.of(2025, 1, 1, 0, 0) : null);
            user.setTenant(tenants.save(tenant));
            return users.save(user);
        }

        public static Authentication signIn(User user) {
            BackendUser principal = new BackendUser(user);
            Authentication authentication = UsernamePasswordAuthenticationToken.authenticated(principal, null,
                    principal.getAuthorities());
            SecurityContextHolder.getContext().setAuthentication(authentication);
            return authentication;
        }
    }
}
