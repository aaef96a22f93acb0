package ch.horizon.ui.finance;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.shell.security.AbstractSecurityConfig;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.FeatureType;
import ch.horizon.subscription.model.TenantEntitlement;
import ch.horizon.subscription.repository.FeatureRepository;
import ch.horizon.subscription.repository.TenantEntitlementRepository;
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
import java.util.UUID;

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
public class FinanceUiTestApplication {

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
     * Signs in an active user with the given roles the way the login leaves one (second factor
     * verified in this session), of a new tenant of its own entitled to the given FinFlow features.
     */
    @Component
    public static class Customer {
        private final TenantRepository tenants;
        private final UserRepository users;
        private final FeatureRepository features;
        private final TenantEntitlementRepository entitlements;

        private final TwoFactorSessionService twoFactorSessions;

        Customer(TenantRepository tenants, UserRepository users, FeatureRepository features,
                 TenantEntitlementRepository entitlements, TwoFactorSessionService twoFactorSessions) {
            this.tenants = tenants;
            this.users = users;
            this.features = features;
            this.entitlements = entitlements;
            this.twoFactorSessions = twoFactorSessions;
        }

        public void signIn(Set<Role> roles, String... featureKeys) {
            String name = "customer-" + UUID.randomUUID();
            Tenant tenant = new Tenant();
            tenant.setIdentifier(name);
            tenant.setName(name);
            tenant = tenants.save(tenant);
            for (String key : featureKeys) {
                Feature feature = features.findByAppIdAndFeatureKey(AppIdentifier.FINFLOW, key).orElseGet(() -> {
                    Feature created = new Feature();
                    created.setAppId(AppIdentifier.FINFLOW);
                    created.setFeatureKey(key);
                    created.setName(key);
                    created.setType(FeatureType.BOOLEAN);
                    return features.save(created);
                });
                TenantEntitlement entitlement = new TenantEntitlement();
                entitlement.setTenant(tenant);
                entitlement.setFeature(feature);
                entitlement.setValue("true");
                entitlements.save(entitlement);
            }
            User user = new User();
            user.setEmail(name + "@example.com");
            user.setName(name);
            user.setStatus(UserStatus.ACTIVE);
            user.setLanguage("en");
            user.setCountry("CH");
            user.setRoles(roles);
            user.setTwoFactorEnabled(true);
            user.setTwoFactorConfirmedAt(LocalDateTime.of(2025, 1, 1, 0, 0));
            user.setTenant(tenant);
            user = users.save(user);
            BackendUser principal = new BackendUser(user);
            SecurityContextHolder.getContext().setAuthentication(
                    UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
            twoFactorSessions.markVerified(user);
        }
    }
}
