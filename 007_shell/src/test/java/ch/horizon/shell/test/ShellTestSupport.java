/*
 * Test configuration shared through the shell's test-jar. It provides an AppIdentity bean fixed to
 * FINFLOW, a security configuration built on AbstractSecurityConfig, and the Accounts component,
 * which creates tenants, users and feature grants through the real repositories. Tests first
 * create or reuse a user with Accounts.create and then sign in with signIn, signInVerified or
 * signInAdministrator. These write to the thread's SecurityContextHolder and, for verification, to
 * TwoFactorSessionService.
 */
package ch.horizon.shell.test;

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
import ch.horizon.user.encoder.UserPasswordEncoder;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.repository.UserRepository;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * What the tests of the shell and of the UI parts (through the shell's test-jar, found by their
 * scan of ch.horizon) share: the application's identity and its security configuration, which come
 * from the application part and are stood in here as it declares them, and the accounts they sign
 * in with.
 */
@Configuration
public class ShellTestSupport {

    @Bean
    AppIdentity appIdentity(@Lazy FeatureFlagService featureFlagService) {
        // Title, logo path and tenant are fixed values; only isFeatureEnabled reaches another
        // bean.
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
                // Feature checks go to FeatureFlagService with the FINFLOW app id, so tests must
                // create their features and grants under FINFLOW.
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
     * Active users of their tenant with the password {@link #PASSWORD}, signed in the way the login
     * leaves them: a BackendUser, whose second factor may still wait for verification.
     */
    @Component
    public static class Accounts {
        /**
         * Plain-text password of every created account; only its encoded form is stored.
         */
        public static final String PASSWORD = "Start-Passwort-1";

        private final TenantRepository tenants;
        private final UserRepository users;
        private final FeatureRepository features;
        private final TenantEntitlementRepository entitlements;
        private final UserPasswordEncoder passwordEncoder;
        private final TwoFactorSessionService twoFactorSessions;

        Accounts(TenantRepository tenants, UserRepository users, FeatureRepository features,
                TenantEntitlementRepository entitlements, UserPasswordEncoder passwordEncoder,
                TwoFactorSessionService twoFactorSessions) {
            this.tenants = tenants;
            this.users = users;
            this.features = features;
            this.entitlements = entitlements;
            this.passwordEncoder = passwordEncoder;
            this.twoFactorSessions = twoFactorSessions;
        }

        /**
         * The user of the email, else a new one of the tenant (created when missing) with the roles
         * and, where asked, a confirmed second factor.
         */
        public User create(String email, String tenantIdentifier, boolean twoFactorEnabled, Role... roles) {
            // An existing email returns that user as stored, and the tenant, role and two-factor
            // arguments are then ignored. Tests that share one application context and one email
            // therefore share one account.
            return users.findByEmail(email).orElseGet(() -> {
                // Tenants are found by identifier first, so several users of one identifier join
                // the same tenant.
                Tenant tenant = tenants.findByIdentifier(tenantIdentifier).orElseGet(() -> {
                    Tenant created = new Tenant();
                    created.setIdentifier(tenantIdentifier);
                    created.setName(tenantIdentifier);
                    return tenants.save(created);
                });
                User user = new User();
                user.setEmail(email);
                user.setName(email);
                user.setPassword(passwordEncoder.encode(PASSWORD));
                user.setStatus(UserStatus.ACTIVE);
                user.setLanguage("en");
                user.setCountry("CH");
                // Set.of throws IllegalArgumentException when the same role is passed twice.
                user.setRoles(Set.of(roles));
                user.setTwoFactorEnabled(twoFactorEnabled);
                // The confirmation time is set exactly when twoFactorEnabled is true, so an
                // enabled second factor is always also confirmed.
                user.setTwoFactorConfirmedAt(twoFactorEnabled ? LocalDateTime.of(2025, 1, 1, 0, 0) : null);
                user.setTenant(tenant);
                return users.save(user);
            });
        }

        /**
         * Entitles the tenant to the FinFlow features of the keys, each created when missing.
         */
        public void entitle(Tenant tenant, String... featureKeys) {
            for (String key : featureKeys) {
                // Features are looked up and created under FINFLOW only, whatever app the tenant
                // uses.
                Feature feature = features.findByAppIdAndFeatureKey(AppIdentifier.FINFLOW, key).orElseGet(() -> {
                    Feature created = new Feature();
                    created.setAppId(AppIdentifier.FINFLOW);
                    created.setFeatureKey(key);
                    created.setName(key);
                    created.setType(FeatureType.BOOLEAN);
                    return features.save(created);
                });
                // An existing grant is kept unchanged, even with a value other than true, so
                // calling entitle twice creates no duplicate. The tenant must already be saved,
                // since its id is used in the lookup.
                if (entitlements.findByTenantIdAndFeatureId(tenant.getId(), feature.getId()).isEmpty()) {
                    TenantEntitlement entitlement = new TenantEntitlement();
                    entitlement.setTenant(tenant);
                    entitlement.setFeature(feature);
                    entitlement.setValue("true");
                    entitlements.save(entitlement);
                }
            }
        }

        /**
         * Signs the user in; a second factor is not yet verified in this session.
         */
        public static Authentication signIn(User user) {
            // The token holds the principal's authorities and no credentials; the context is set
            // for the current thread only.
            BackendUser principal = new BackendUser(user);
            Authentication authentication = UsernamePasswordAuthenticationToken.authenticated(principal, null,
                    principal.getAuthorities());
            SecurityContextHolder.getContext().setAuthentication(authentication);
            return authentication;
        }

        /**
         * Signs the user in with the second factor, where confirmed, verified in this session.
         */
        public User signInVerified(User user) {
            signIn(user);
            twoFactorSessions.markVerified(user);
            return user;
        }

        /**
         * Signs in the administrator of the 'system' tenant, second factor verified.
         */
        public User signInAdministrator() {
            // create returns an existing account for the administrator's email as stored. If
            // another test made that email under a different tenant first, that account is the one
            // signed in.
            return signInVerified(create("admin@example.com", "system", true, Role.ADMIN, Role.USER));
        }
    }
}
