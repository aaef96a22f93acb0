/*
 * Seeds access data and demo data when the application is ready, only under the h2 profile and
 * when horizon.seed.enabled is true. initializeAccessData finds or creates the SYSTEM tenant and
 * two accounts, then seeds partner demo data for that tenant and the admin. syncDemo runs
 * afterwards for FINFLOW, and a completion event is logged. Every row is looked up first, by
 * tenant identifier or user email, so repeated startups reuse existing rows; on existing users
 * only the password-change flag is adjusted. @Order(1) sorts it ahead of the preview sample-data
 * listener at @Order(20), which needs the plain user created here.
 */
package ch.horizon.app.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.partner.service.PartnerDemoDataSeedingService;
import ch.horizon.subscription.service.SubscriptionSeedingService;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.service.UserService;

import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Order(1)
@Profile("h2")
@ConditionalOnProperty(name = "horizon.seed.enabled", havingValue = "true")
@RequiredArgsConstructor
public class FinflowSeedInitializationService implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(FinflowSeedInitializationService.class);

    private final SubscriptionSeedingService seedingService;

    private final TenantService tenantService;

    private final UserService userService;

    private final PartnerDemoDataSeedingService partnerDemoDataSeedingService;

    /**
     * All seeding runs in one transaction, so a runtime exception from syncDemo also rolls back
     * the tenant and users created in this call.
     */
    @Override
    @Transactional
    public void onApplicationEvent(ApplicationReadyEvent event) {
        initializeAccessData();
        seedingService.syncDemo(AppIdentifier.FINFLOW);
        StructuredLogEvent.operational("SEED_INITIALIZATION_COMPLETED", "startup")
                .with(StructuredLogField.APP, "finflow")
                .with(StructuredLogField.OPERATION, "access_and_demo_data")
                .with(StructuredLogField.RESULT, "success")
                .logInfo(LOG, "Seed initialization completed");
    }

    private void initializeAccessData() {
        // The tenant is found by the identifier "system"; the name and type are applied only when
        // it is created.
        Tenant system = createTenant("SYSTEM", "system", TenantType.SYSTEM);

        // ADMIN in the role set makes createUser require a password change for this account; the
        // plain user below gets none, as the preview loader demands.
        User admin = createUser("admin@sample-company.example", "admin", system, Set.of(Role.ADMIN, Role.USER));
        createUser("user@sample-company.example", "user", system, Set.of(Role.USER));
        // Partner demo data is tied to the system tenant and the admin account, so both must exist
        // before this call.
        partnerDemoDataSeedingService.seed(system, admin);
    }

    /**
     * An existing tenant is returned as stored, even if its name or type differ from the
     * arguments.
     */
    private Tenant createTenant(String name, String identifier, TenantType type) {
        return tenantService.findByIdentifier(identifier).orElseGet(() -> {
            Tenant tenant = new Tenant();
            tenant.setName(name);
            tenant.setIdentifier(identifier);
            tenant.setType(type);
            tenant.setSeedManaged(false);
            tenantService.saveEntity(tenant);
            return tenant;
        });
    }

    private User createUser(String username, String password, Tenant tenant, Set<Role> roles) {
        // Rule: a password change is required exactly when the roles include ADMIN, for new and
        // existing accounts alike.
        boolean passwordChangeRequired = roles.contains(Role.ADMIN);
        Optional<User> existing = userService.findByEmail(username);
        // For an existing account only the flag is reconciled; password, roles and tenant stay as
        // stored. Example: an admin whose flag was cleared gets it set back to true at the next
        // startup.
        if (existing.isPresent()) {
            User user = existing.get();
            if (user.isPasswordChangeRequired() != passwordChangeRequired) {
                user.setPasswordChangeRequired(passwordChangeRequired);
                userService.saveEntity(user);
            }
            return user;
        }
        User user = new User();
        user.setEmail(username);
        // The display name is the part before "@", e.g. "admin@sample-company.example" becomes
        // "admin".
        user.setName(username.split("@")[0]);
        // The plaintext argument goes through userService.encodePassword before it is stored.
        user.setPassword(userService.encodePassword(password));
        user.setStatus(UserStatus.ACTIVE);
        user.setPasswordChangeRequired(passwordChangeRequired);
        user.setRoles(roles);
        user.setTenant(tenant);
        user.setLanguage("de");
        user.setCountry("CH");
        userService.saveEntity(user);
        return user;
    }
}
