package ch.horizon.ui.partner;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.shell.security.AbstractSecurityConfig;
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
public class PartnerUiTestApplication {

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
     * Signs in an active user of a tenant entitled to the PARTNER feature, the way the login
     * leaves one: a BackendUser.
     */
    @Component
    public static class Member {
        private final TenantRepository tenants;
        private final UserRepository users;
        private final FeatureRepository features;
        private final TenantEntitlementRepository entitlements;

        Member(TenantRepository tenants, UserRepository users, FeatureRepository features,
                TenantEntitlementRepository entitlements) {
            this.tenants = tenants;
            this.users = users;
            this.features = features;
            this.entitlements = entitlements;
        }

        public User signIn() {
            User user = users.findByEmail("member@example.com").orElseGet(this::create);
            BackendUser principal = new BackendUser(user);
            SecurityContextHolder.getContext().setAuthentication(
                    UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
            return user;
        }

        private User create() {
            Tenant tenant = new Tenant();
            tenant.setIdentifier("acme");
            tenant.setName("Acme");
            tenant = tenants.save(tenant);
            Feature feature = new Feature();
            feature.setAppId(AppIdentifier.FINFLOW);
            feature.setFeatureKey("PARTNER");
            feature.setName("Partners");
            feature.setType(FeatureType.BOOLEAN);
            TenantEntitlement entitlement = new TenantEntitlement();
            entitlement.setTenant(tenant);
            entitlement.setFeature(features.save(feature));
            entitlement.setValue("true");
            entitlements.save(entitlement);
            User user = new User();
            user.setEmail("member@example.com");
            user.setName("Member");
            user.setStatus(UserStatus.ACTIVE);
            user.setLanguage("en");
            user.setCountry("CH");
            user.setRoles(Set.of(Role.USER));
            user.setTenant(tenant);
            return users.save(user);
        }
    }
}
