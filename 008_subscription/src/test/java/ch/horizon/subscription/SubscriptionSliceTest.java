/*
 * Checks catalog seeding, registration subscriptions, entitlement resolution and deletion against
 * a JPA slice whose catalog is rebuilt before every test. First a 'system' tenant is saved, then
 * syncDemo runs for AppIdentifier.FINFLOW and seed for AppIdentifier.PORTAL. Tests create tenants
 * with the tenant helper and subscribe them through createInitialSubscription. They add
 * tenant-level entitlements with grant or grantPortal, then read results back through
 * EntitlementService or the repositories. Everything runs in one rolled-back test transaction, so
 * changes to managed entities such as setActive or setEndDate reach later queries without a save.
 * Where deletes must cascade, flush and clear force the SQL and drop cached entities.
 */
package ch.horizon.subscription;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.model.Currency;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.PriceInterval;
import ch.horizon.subscription.model.Subscription;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.model.SubscriptionStatus;
import ch.horizon.subscription.model.TenantEntitlement;
import ch.horizon.subscription.repository.FeatureRepository;
import ch.horizon.subscription.repository.PlanPriceRepository;
import ch.horizon.subscription.repository.SubscriptionPlanRepository;
import ch.horizon.subscription.repository.SubscriptionRepository;
import ch.horizon.subscription.repository.TenantEntitlementRepository;
import ch.horizon.subscription.service.EntitlementService;
import ch.horizon.subscription.service.EntitlementSnapshot;
import ch.horizon.subscription.service.SeedCatalogResetBlockedException;
import ch.horizon.subscription.service.SubscriptionPlanService;
import ch.horizon.subscription.service.SubscriptionSeedingService;
import ch.horizon.subscription.service.SubscriptionService;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.tenant.service.TenantService;

import jakarta.persistence.EntityManager;

import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.boot.jdbc.autoconfigure.JdbcTemplateAutoConfiguration;

/**
 * Catalog seeding, registration subscriptions, entitlement resolution and the deletion rules,
 * on an in-memory database with the FinFlow catalog seeded as at startup.
 */
@DataJpaTest
@ImportAutoConfiguration(JdbcTemplateAutoConfiguration.class)
class SubscriptionSliceTest {

    @Autowired SubscriptionSeedingService seeding;
    @Autowired SubscriptionService subscriptions;
    @Autowired SubscriptionPlanService plans;
    @Autowired EntitlementService entitlements;
    @Autowired TenantService tenants;
    @Autowired TenantRepository tenantRepository;
    @Autowired SubscriptionRepository subscriptionRepository;
    @Autowired SubscriptionPlanRepository planRepository;
    @Autowired PlanPriceRepository priceRepository;
    @Autowired FeatureRepository featureRepository;
    @Autowired TenantEntitlementRepository tenantEntitlementRepository;
    @Autowired EntityManager entityManager;

    /**
     * Saved before the seeders run. The first test expects the seeders to have granted it
     * FINANCE_REGULATORY, SYSTEM and SUBSCRIPTION, and the reset test expects it to survive
     * resetDemo.
     */
    Tenant system;

    /**
     * Runs inside each test's transaction, so the seeded catalog is rolled back with the test and
     * every test starts from a fresh seed.
     */
    @BeforeEach
    void seedCatalog() {
        system = tenant("system");
        seeding.syncDemo(AppIdentifier.FINFLOW);
        seeding.seed(AppIdentifier.PORTAL);
    }

    @Test
    void syncDemoSeedsPricedDefaultPlanDemoTenantsAndGrantsOnceOnly() {
        // A second syncDemo on an already seeded catalog: the counts below show it adds nothing,
        // with still three plans and one subscription for the demo tenant.
        seeding.syncDemo(AppIdentifier.FINFLOW);

        SubscriptionPlan free = plans.getDefaultPlan(AppIdentifier.FINFLOW).orElseThrow();
        assertThat(free.getNameKey()).isEqualTo("plan.free.name");
        assertThat(planRepository.count()).isEqualTo(3);
        // Three plans, two prices per plan for each currency: with three Currency constants, for
        // example, that is 3 * 2 * 3 = 18 rows.
        assertThat(priceRepository.count()).isEqualTo(3L * 2 * Currency.values().length);
        Tenant demo = tenantRepository.findByIdentifier("demofamilie").orElseThrow();
        assertThat(subscriptionRepository.countByTenantId(demo.getId())).isEqualTo(1);
        assertThat(entitlements.getAllEntitlements(demo, AppIdentifier.FINFLOW))
                .containsEntry("FINANCE_COCKPIT", "true").containsEntry("MAX_USERS", "5");
        // Each app's seeding grants the system tenant that app's features, so FINFLOW and PORTAL
        // are checked separately.
        assertThat(entitlements.getAllEntitlements(system, AppIdentifier.FINFLOW)).containsEntry("FINANCE_REGULATORY", "true");
        assertThat(entitlements.getAllEntitlements(system, AppIdentifier.PORTAL))
                .containsEntry("SYSTEM", "true").containsEntry("SUBSCRIPTION", "true");
    }

    @Test
    void registrationSubscribesToDefaultPlanInChosenIntervalAndCurrency() {
        Tenant tenant = tenant("ann");
        // A null plan id selects the default plan. Lowercase 'yearly' and 'eur' still resolve to
        // PriceInterval.YEARLY and Currency.EUR, as the assertions below show.
        subscriptions.createInitialSubscription(tenant, AppIdentifier.FINFLOW, null, "yearly", "eur");

        Subscription subscription = subscriptionRepository.findByTenantIdAndStatus(tenant.getId(), SubscriptionStatus.ACTIVE).orElseThrow();
        assertThat(subscription.getPlanPrice().getInterval()).isEqualTo(PriceInterval.YEARLY);
        assertThat(subscription.getPlanPrice().getCurrency()).isEqualTo(Currency.EUR);
        // The default plan reports FINANCE_COCKPIT explicitly as 'false' rather than leaving it
        // out.
        assertThat(entitlements.getAllEntitlements(tenant, AppIdentifier.FINFLOW))
                .containsEntry("FINANCE_BUDGET", "true").containsEntry("FINANCE_COCKPIT", "false");

        SubscriptionPlan pro = planRepository.findByAppIdAndNameKey(AppIdentifier.FINFLOW, "plan.pro.name").orElseThrow();
        // The plan is a managed entity in this transaction, so the service sees it as inactive
        // without a save.
        pro.setActive(false);
        assertThatThrownBy(() -> subscriptions.createInitialSubscription(tenant, AppIdentifier.FINFLOW, pro.getId(), null, null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("not active");
        // An unrecognised currency string is rejected with a message naming the currency, not
        // replaced by a default.
        assertThatThrownBy(() -> subscriptions.createInitialSubscription(tenant, AppIdentifier.FINFLOW, null, null, "xyz"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("currency");
    }

    @Test
    void overridesBeatPlanValuesAndPlanValuesEndWithTheSubscription() {
        Tenant tenant = tenant("bob");
        subscriptions.createInitialSubscription(tenant, AppIdentifier.FINFLOW, null, null, null);
        // A tenant-level value that comes from no plan.
        grant(tenant, "FINANCE_COCKPIT", "true");

        // FINANCE_COCKPIT is 'true' although the default plan alone gives 'false', so a tenant
        // override takes precedence over the plan value.
        assertThat(entitlements.getAllEntitlements(tenant, AppIdentifier.FINFLOW))
                .containsEntry("FINANCE_BUDGET", "true").containsEntry("FINANCE_COCKPIT", "true");

        Subscription subscription = subscriptionRepository.findByTenantIdAndStatus(tenant.getId(), SubscriptionStatus.ACTIVE).orElseThrow();
        // Ending the subscription yesterday drops every plan value, including its 'false' entries.
        // Only the override remains, hence the exact one-entry map.
        subscription.setEndDate(LocalDateTime.now().minusDays(1));
        assertThat(entitlements.getAllEntitlements(tenant, AppIdentifier.FINFLOW)).isEqualTo(Map.of("FINANCE_COCKPIT", "true"));
    }

    @Test
    void snapshotEndsAtTheNextSubscriptionBoundaryIncludingGrace() {
        Tenant tenant = tenant("carl");
        subscriptions.createInitialSubscription(tenant, AppIdentifier.FINFLOW, null, null, null);
        Subscription subscription = subscriptionRepository.findByTenantIdAndStatus(tenant.getId(), SubscriptionStatus.ACTIVE).orElseThrow();
        // validUntil is compared for exact equality with values derived from this instant, so one
        // instant is reused for every offset.
        LocalDateTime now = LocalDateTime.now(java.time.Clock.systemUTC());
        subscription.setEndDate(now.plusDays(1));
        subscription.setGracePeriodUntil(now.plusDays(2));

        // End is +1 day, grace is +2 days and the requested horizon is +7 days. The snapshot stops
        // at the grace boundary, +2 days, and not at the end date or the request.
        EntitlementSnapshot snapshot = entitlements.snapshot(tenant, AppIdentifier.FINFLOW, now.plusDays(7));

        assertThat(snapshot.validUntil()).isEqualTo(now.plusDays(2));
        assertThat(snapshot.values()).containsEntry("FINANCE_BUDGET", "true");
        // A horizon one minute in the past is rejected.
        assertThatThrownBy(() -> entitlements.snapshot(tenant, AppIdentifier.FINFLOW, now.minusMinutes(1)))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void defaultPlanMustBeActivePurchasableAndUnique() {
        // Never saved. As a second BASE default plan for FINFLOW it collides with the seeded
        // default.
        SubscriptionPlan second = new SubscriptionPlan();
        second.setAppId(AppIdentifier.FINFLOW);
        second.setNameKey("plan.second.name");
        second.setPlanType(ch.horizon.subscription.model.PlanType.BASE);
        second.setDefaultPlan(true);

        // This fails on uniqueness, so a new plan must count as active by default, or the active
        // message would appear here.
        assertThatThrownBy(() -> plans.saveEntity(second)).hasMessageContaining("already a default plan");
        // Now both rules are broken and the active message wins, so that check comes before the
        // uniqueness check.
        second.setActive(false);
        assertThatThrownBy(() -> plans.saveEntity(second)).hasMessageContaining("must be active");
    }

    @Test
    void deletingLastSubscriptionDeletesTenantWithItsRemainingEntitlements() {
        Tenant tenant = tenant("dora");
        subscriptions.createInitialSubscription(tenant, AppIdentifier.FINFLOW, null, null, null);
        grant(tenant, "FINANCE_COCKPIT", "true");
        TenantEntitlement portal = grantPortal(tenant);
        // Flush writes the pending inserts and clear detaches everything, so the subscription
        // below is reloaded from the database rather than taken from the cached graph.
        entityManager.flush();
        entityManager.clear();
        Subscription subscription = subscriptionRepository.findByTenantIdAndStatus(tenant.getId(), SubscriptionStatus.ACTIVE).orElseThrow();
        // dora has only this subscription, so it counts as the last one.
        assertThat(subscriptions.isLastSubscription(subscription)).isTrue();

        // Deleting the last subscription also deletes the tenant, and with it the PORTAL
        // entitlement, which has nothing to do with this subscription's plan.
        subscriptions.deleteEntity(subscription);
        // Forces the delete statements, then clears so the lookups below hit the database.
        entityManager.flush();
        entityManager.clear();

        assertThat(tenantRepository.findByIdentifier("dora")).isEmpty();
        // Looked up by the saved id, because the tenant it would be reached through no longer
        // exists.
        assertThat(tenantEntitlementRepository.findById(portal.getId())).isEmpty();
    }

    @Test
    void resetIsBlockedWhileCustomersUseTheSeededCatalogAndClearsItOtherwise() {
        Tenant customer = tenant("eve");
        subscriptions.createInitialSubscription(customer, AppIdentifier.FINFLOW, null, null, null);

        // eve is subscribed to a seeded plan, so the reset is refused.
        assertThatThrownBy(() -> seeding.resetDemo(AppIdentifier.FINFLOW)).isInstanceOf(SeedCatalogResetBlockedException.class);

        entityManager.flush();
        entityManager.clear();
        // Re-read after clear so a managed instance is deleted. Removing the customer is what lets
        // the later reset go through.
        tenants.deleteEntity(tenants.getEntity(customer.getId()).orElseThrow());
        entityManager.clear();
        seeding.resetDemo(AppIdentifier.FINFLOW);
        entityManager.clear();

        // Zero plans in total and not just FINFLOW's: the first test's count of 3 already shows
        // that the PORTAL seeding creates no plans.
        assertThat(planRepository.count()).isZero();
        assertThat(featureRepository.findAllByAppId(AppIdentifier.FINFLOW)).isEmpty();
        // The seeded demo tenant goes with the catalog, while the system tenant saved in
        // seedCatalog stays.
        assertThat(tenantRepository.findByIdentifier("demoprivat")).isEmpty();
        assertThat(tenantRepository.findByIdentifier("system")).isPresent();
    }

    /**
     * Identifier and name are both set to the given string. Lookups such as findByIdentifier use
     * the identifier.
     */
    private Tenant tenant(String identifier) {
        Tenant tenant = new Tenant();
        tenant.setIdentifier(identifier);
        tenant.setName(identifier);
        tenant.setType(TenantType.PERSONAL);
        return tenantRepository.save(tenant);
    }

    /**
     * orElseThrow fails the test if seeding did not create the FINFLOW feature with this key.
     */
    private TenantEntitlement grant(Tenant tenant, String featureKey, String value) {
        return save(tenant, featureRepository.findByAppIdAndFeatureKey(AppIdentifier.FINFLOW, featureKey).orElseThrow(), value);
    }

    private TenantEntitlement grantPortal(Tenant tenant) {
        return save(tenant, featureRepository.findByAppIdAndFeatureKey(AppIdentifier.PORTAL, "CUSTOMER").orElseThrow(), "true");
    }

    /**
     * Writes the tenant entitlement straight through the repository, not through a service.
     */
    private TenantEntitlement save(Tenant tenant, Feature feature, String value) {
        TenantEntitlement entitlement = new TenantEntitlement();
        entitlement.setTenant(tenant);
        entitlement.setFeature(feature);
        entitlement.setValue(value);
        return tenantEntitlementRepository.save(entitlement);
    }
}
