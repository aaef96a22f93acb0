/*
 * Writes the per-app subscription catalog, FinFlow's demo tenants with their subscriptions, and
 * the tenant grants of TenantEntitlementSeedingService, and can remove them again. seed, syncDemo
 * and syncFinflowCatalog all reach syncCatalog, which writes features before plans because plan
 * entitlements look features up by key. syncAll then creates the demo tenants, whose subscriptions
 * need the plan prices just written, and finally the tenant grants. Each public method checks
 * DemoAccess first and runs in one transaction. The seedManaged flag on every row decides what may
 * be overwritten or deleted.
 */
package ch.horizon.subscription.service;

import ch.horizon.core.common.FeatureKey;
import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.FeatureType;
import ch.horizon.subscription.model.PlanAvailabilityStatus;
import ch.horizon.subscription.model.PlanEntitlement;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.model.PlanType;
import ch.horizon.subscription.model.PriceInterval;
import ch.horizon.subscription.model.Subscription;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.model.SubscriptionStatus;
import ch.horizon.subscription.model.TaxBehavior;
import ch.horizon.subscription.repository.FeatureRepository;
import ch.horizon.subscription.repository.PlanEntitlementRepository;
import ch.horizon.subscription.repository.PlanPriceRepository;
import ch.horizon.subscription.repository.SubscriptionPlanRepository;
import ch.horizon.subscription.repository.SubscriptionRepository;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.TenantStatus;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.tenant.service.TenantService;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Seeds the subscription catalog (features, plans, prices, plan entitlements) per app, the FinFlow
 * demo tenants with their subscriptions, and the tenant grants of TenantEntitlementSeedingService.
 * Every row written here is seed-managed; rows made by hand under the same key are left alone.
 * Demo users live in the user slice and are not created here.
 */
@Service
@RequiredArgsConstructor
public class SubscriptionSeedingService {

	private static final Logger LOG = LoggerFactory.getLogger(SubscriptionSeedingService.class);

	/**
	 * Hand-made rows that still point at seed-managed rows of the app; any hit blocks a reset.
	 */
	private static final List<String> RESET_BLOCKERS = List.of(
		"SELECT COUNT(s) FROM Subscription s WHERE s.seedManaged = false AND s.planPrice.seedManaged = true AND s.planPrice.plan.appId = :appId",
		"SELECT COUNT(p) FROM PlanPrice p WHERE p.seedManaged = false AND p.plan.seedManaged = true AND p.plan.appId = :appId",
		"SELECT COUNT(e) FROM PlanEntitlement e WHERE e.seedManaged = false AND ((e.plan.seedManaged = true AND e.plan.appId = :appId) OR (e.feature.seedManaged = true AND e.feature.appId = :appId))",
		"SELECT COUNT(e) FROM TenantEntitlement e WHERE e.seedManaged = false AND e.feature.seedManaged = true AND e.feature.appId = :appId",
		"SELECT COUNT(p) FROM SubscriptionPlan p JOIN p.includedPlans i WHERE p.seedManaged = false AND i.seedManaged = true AND i.appId = :appId");

	private final EntityManager entityManager;
	private final FeatureRepository featureRepository;
	private final SubscriptionPlanRepository subscriptionPlanRepository;
	private final PlanPriceRepository planPriceRepository;
	private final PlanEntitlementRepository planEntitlementRepository;
	private final SubscriptionRepository subscriptionRepository;
	private final TenantRepository tenantRepository;
	private final TenantService tenantService;
	private final TenantEntitlementSeedingService tenantEntitlementSeedingService;
	private final Clock clock;

	/**
	 * One option per app; the dialog builds its message keys from the lowercased app name.
	 */
	public List<SeedingOption> getAvailableSeedingOptions() {
		// Options follow the declaration order of AppIdentifier.
		return Arrays.stream(AppIdentifier.values()).map(SeedingOption::new).toList();
	}

	/**
	 * Adds what is missing and keeps seeded rows as they were edited.
	 */
	@Transactional
	public void seed(AppIdentifier appId) {
		DemoAccess.checkWriteAllowed();
		// With overwrite false, existing rows keep their values whether seeded or not; only
		// missing rows are created.
		syncAll(appId, false);
		log("SUBSCRIPTION_SEED_COMPLETED", appId, "seed");
	}

	/**
	 * Like seed, but seeded catalog rows are brought back to the values defined here. Idempotent,
	 * so it runs at every startup.
	 */
	@Transactional
	public void syncDemo(AppIdentifier appId) {
		DemoAccess.checkWriteAllowed();
		// With overwrite true, seed-managed rows are rewritten to the values below, while
		// hand-made rows under the same key still stay as they are.
		syncAll(appId, true);
		log("SUBSCRIPTION_SEED_COMPLETED", appId, "sync_demo");
	}

	/**
	 * Brings only the FinFlow catalog up to date; demo tenants and grants stay as they are.
	 */
	@Transactional
	public void syncFinflowCatalog(String administrator) {
		DemoAccess.checkWriteAllowed();
		// The administrator is only checked for presence; a null or blank value throws before
		// anything is written.
		if (administrator == null || administrator.isBlank()) {
			throw new IllegalArgumentException("An administrator is required for the catalog sync.");
		}
		syncCatalog(AppIdentifier.FINFLOW, true);
		log("SUBSCRIPTION_CATALOG_SYNCED", AppIdentifier.FINFLOW, "sync_finflow_catalog");
	}

	/**
	 * Removes the app's seeded demo tenants (their cleanup listeners take subscriptions, users and
	 * data along), then the seeded grants, entitlements, prices, plans and features. Refused while
	 * hand-made rows still depend on seeded ones.
	 */
	@Transactional
	public void resetDemo(AppIdentifier appId) {
		DemoAccess.checkWriteAllowed();
		// All blockers are checked before the first delete, so a refused reset changes nothing.
		for (String blocker : RESET_BLOCKERS) {
			if (entityManager.createQuery(blocker, Long.class).setParameter("appId", appId).getSingleResult() > 0) {
				log("SUBSCRIPTION_SEED_RESET_BLOCKED", appId, "reset_demo");
				throw new SeedCatalogResetBlockedException("Seeded " + appId + " catalog is in use and cannot be reset.");
			}
		}
		// Only tenants with a seeded identifier that are themselves seed-managed are deleted, so a
		// hand-made tenant under the same identifier survives.
		demoTenants(appId).forEach(seed -> tenantRepository.findByIdentifier(seed.identifier())
				.filter(Tenant::isSeedManaged)
				.ifPresent(tenantService::deleteEntity));
		// Grants are cleared before the bulk deletes below remove the features they refer to.
		tenantEntitlementSeedingService.clearByAppId(appId);
		// The bulk JPQL deletes run in dependency order: subscriptions before the prices they use,
		// entitlements and prices before their plans, and features last. Bulk deletes skip entity
		// callbacks and cascades, so only the rows matched here go.
		for (String delete : List.of(
				"DELETE FROM Subscription s WHERE s.seedManaged = true AND s.appId = :appId",
				"DELETE FROM PlanEntitlement e WHERE e.seedManaged = true AND (e.plan IN (SELECT p FROM SubscriptionPlan p WHERE p.appId = :appId) OR e.feature IN (SELECT f FROM Feature f WHERE f.appId = :appId))",
				"DELETE FROM PlanPrice p WHERE p.seedManaged = true AND p.plan IN (SELECT sp FROM SubscriptionPlan sp WHERE sp.appId = :appId)",
				"DELETE FROM SubscriptionPlan p WHERE p.seedManaged = true AND p.appId = :appId",
				"DELETE FROM Feature f WHERE f.seedManaged = true AND f.appId = :appId")) {
			entityManager.createQuery(delete).setParameter("appId", appId).executeUpdate();
		}
		log("SUBSCRIPTION_SEED_CLEARED", appId, "reset_demo");
	}

	private void syncAll(AppIdentifier appId, boolean overwrite) {
		// The catalog comes first because syncDemoTenant looks up the plan prices it creates.
		syncCatalog(appId, overwrite);
		demoTenants(appId).forEach(this::syncDemoTenant);
		tenantEntitlementSeedingService.syncTenantGrants(appId);
	}

	private void syncCatalog(AppIdentifier appId, boolean overwrite) {
		features(appId).forEach(seed -> syncFeature(appId, seed, overwrite));
		// Plans are defined only for FinFlow; for other apps only the feature table is written.
		if (appId == AppIdentifier.FINFLOW) {
			finflowPlans().forEach(seed -> syncPlan(seed, overwrite));
		}
	}

	private void syncFeature(AppIdentifier appId, FeatureSeed seed, boolean overwrite) {
		Optional<Feature> existing = featureRepository.findByAppIdAndFeatureKey(appId, seed.featureKey());
		// A feature made by hand under the same key is never changed.
		if (existing.isPresent() && (!existing.get().isSeedManaged() || !overwrite)) {
			return;
		}
		// This point is reached for a missing feature or, with overwrite, a seeded one. For
		// example, a seeded Budget feature renamed by hand gets its name back from syncDemo but
		// keeps the new name under seed.
		Feature feature = existing.orElseGet(Feature::new);
		feature.setAppId(appId);
		feature.setFeatureKey(seed.featureKey());
		feature.setName(seed.name());
		feature.setType(seed.type());
		feature.setUnitKey(seed.unitKey());
		feature.setVisibleInPricing(seed.visibleInPricing());
		// Numeric features such as MAX_USERS and STORAGE_MB become hard limits; boolean features
		// never do.
		feature.setHardLimit(seed.type() == FeatureType.NUMERIC);
		feature.setSeedManaged(true);
		featureRepository.save(feature);
	}

	private void syncPlan(PlanSeed seed, boolean overwrite) {
		Optional<SubscriptionPlan> existing = subscriptionPlanRepository.findByAppIdAndNameKey(AppIdentifier.FINFLOW, seed.nameKey());
		// A hand-made plan under the same key keeps its own prices and entitlements.
		if (existing.isPresent() && !existing.get().isSeedManaged()) {
			return;
		}
		// A seeded plan under overwrite false keeps its own fields, but the price and entitlement
		// loops below still run and add what is missing.
		SubscriptionPlan plan = existing.orElseGet(SubscriptionPlan::new);
		if (existing.isEmpty() || overwrite) {
			plan.setAppId(AppIdentifier.FINFLOW);
			plan.setNameKey(seed.nameKey());
			// Keys are derived from the name key: plan.pro.name gives plan.pro.description and,
			// because pro is highlighted, plan.pro.ribbon. The other plans get no ribbon.
			plan.setDescriptionKey(seed.nameKey().replace(".name", ".description"));
			plan.setRibbonKey(seed.highlighted() ? seed.nameKey().replace(".name", ".ribbon") : null);
			plan.setSortOrder(seed.sortOrder());
			plan.setHighlighted(seed.highlighted());
			plan.setActive(true);
			plan.setAvailabilityStatus(PlanAvailabilityStatus.AVAILABLE);
			plan.setPlanType(PlanType.BASE);
			// The seeded plan becomes the default only when no other plan of the app already is.
			plan.setDefaultPlan(seed.defaultPlan()
					&& !subscriptionPlanRepository.existsAnotherDefaultPlan(AppIdentifier.FINFLOW, plan.getId()));
			plan.setSeedManaged(true);
			// The saved instance is used from here on, so a new plan has its id when its prices
			// and entitlements are looked up.
			plan = subscriptionPlanRepository.save(plan);
		}
		// Every currency gets both intervals at the same amount. For example, pro costs 9.90
		// monthly and 99.00 yearly in CHF and in every other Currency alike.
		for (Currency currency : Currency.values()) {
			syncPrice(plan, PriceInterval.MONTHLY, currency, seed.monthly(), overwrite);
			syncPrice(plan, PriceInterval.YEARLY, currency, seed.yearly(), overwrite);
		}
		for (Map.Entry<String, String> value : seed.entitlements().entrySet()) {
			syncPlanEntitlement(plan, value.getKey(), value.getValue(), overwrite);
		}
	}

	private void syncPrice(SubscriptionPlan plan, PriceInterval interval, Currency currency, BigDecimal amount, boolean overwrite) {
		Optional<PlanPrice> existing = planPriceRepository.findByPlanIdAndIntervalAndCurrency(plan.getId(), interval, currency);
		// Prices follow the same rule as features: hand-made prices are never changed, and seeded
		// ones only with overwrite.
		if (existing.isPresent() && (!existing.get().isSeedManaged() || !overwrite)) {
			return;
		}
		PlanPrice price = existing.orElseGet(PlanPrice::new);
		price.setPlan(plan);
		price.setInterval(interval);
		price.setCurrency(currency);
		price.setPrice(amount);
		price.setTaxBehavior(TaxBehavior.INCLUSIVE);
		price.setSeedManaged(true);
		planPriceRepository.save(price);
	}

	private void syncPlanEntitlement(SubscriptionPlan plan, String featureKey, String value, boolean overwrite) {
		Optional<Feature> feature = featureRepository.findByAppIdAndFeatureKey(plan.getAppId(), featureKey);
		// A key whose feature is missing is skipped. A hand-made feature found under the key is
		// linked as it is.
		if (feature.isEmpty()) {
			return;
		}
		Optional<PlanEntitlement> existing = planEntitlementRepository.findByPlanIdAndFeatureId(plan.getId(), feature.get().getId());
		if (existing.isPresent() && (!existing.get().isSeedManaged() || !overwrite)) {
			return;
		}
		PlanEntitlement entitlement = existing.orElseGet(PlanEntitlement::new);
		entitlement.setPlan(plan);
		entitlement.setFeature(feature.get());
		entitlement.setValue(value);
		// The sort order is ten times the key's position in the app's feature table.
		// FINANCE_COCKPIT is fifth, at index 4, so its sort order is 40.
		entitlement.setSortOrder(features(plan.getAppId()).stream().map(FeatureSeed::featureKey).toList().indexOf(featureKey) * 10);
		entitlement.setSeedManaged(true);
		planEntitlementRepository.save(entitlement);
	}

	/**
	 * Creates the demo tenant and its subscription when missing. A tenant made by hand under the
	 * same identifier is left alone.
	 */
	private void syncDemoTenant(DemoTenantSeed seed) {
		// A missing tenant is created as a seed-managed personal tenant; an existing one is reused
		// as found.
		Tenant tenant = tenantRepository.findByIdentifier(seed.identifier()).orElseGet(() -> {
			Tenant created = new Tenant();
			created.setIdentifier(seed.identifier());
			created.setName(seed.name());
			created.setType(TenantType.PERSONAL);
			created.setStatus(TenantStatus.ACTIVE);
			created.setSeedManaged(true);
			return tenantRepository.save(created);
		});
		// A hand-made tenant, or any tenant that already holds a subscription of any kind, gets
		// none added, so reruns never subscribe a tenant twice.
		if (!tenant.isSeedManaged() || subscriptionRepository.countByTenantId(tenant.getId()) > 0) {
			return;
		}
		// The demo subscription uses the plan's monthly CHF price. Without the plan or that price
		// nothing is created, though a newly created tenant remains.
		Optional<PlanPrice> price = subscriptionPlanRepository.findByAppIdAndNameKey(AppIdentifier.FINFLOW, seed.planNameKey())
				.flatMap(plan -> planPriceRepository.findByPlanIdAndIntervalAndCurrency(plan.getId(), PriceInterval.MONTHLY, Currency.CHF));
		if (price.isEmpty()) {
			return;
		}
		Subscription subscription = new Subscription();
		subscription.setTenant(tenant);
		subscription.setPlanPrice(price.get());
		subscription.setAppId(AppIdentifier.FINFLOW);
		subscription.setStatus(SubscriptionStatus.ACTIVE);
		subscription.setStartDate(LocalDateTime.now(clock));
		subscription.setSeedManaged(true);
		subscriptionRepository.save(subscription);
	}

	private static void log(String eventCode, AppIdentifier appId, String operation) {
		// Every seeding outcome is logged as an operational event of the subscription area, with
		// the app and the operation as fields.
		StructuredLogEvent.operational(eventCode, "subscription")
						 .with(StructuredLogField.APP, appId)
						 .with(StructuredLogField.OPERATION, operation)
						 .logInfo(LOG, "Subscription seeding " + operation);
	}

	/**
	 * Feature table per app. The order gives the sort order of plan entitlements.
	 */
	private static List<FeatureSeed> features(AppIdentifier appId) {
		// PORTAL features use their key as their name, are boolean and are hidden from pricing;
		// every other app gets the finance table below.
		if (appId == AppIdentifier.PORTAL) {
			return List.of(FeatureKey.USER, FeatureKey.TENANT, FeatureKey.SYSTEM, FeatureKey.SUBSCRIPTION, FeatureKey.CUSTOMER,
						   FeatureKey.PARTNER, FeatureKey.DATASTORE, FeatureKey.DASHBOARD).stream()
					   .map(key -> new FeatureSeed(key, key, FeatureType.BOOLEAN, null, false))
					   .toList();
		}
		// FINANCE_REGULATORY is sixth in this table but no plan lists it, so no plan entitlement
		// is seeded for it.
		return List.of(
			new FeatureSeed(FeatureKey.FINANCE_BUDGET, "Budget", FeatureType.BOOLEAN, null, true),
			new FeatureSeed(FeatureKey.FINANCE_PORTFOLIO, "Portfolio", FeatureType.BOOLEAN, null, true),
			new FeatureSeed(FeatureKey.FINANCE_MONEY_FLOW_DIAGRAM, "Money flow diagram", FeatureType.BOOLEAN, null, true),
			new FeatureSeed(FeatureKey.FINANCE_RETIREMENT_PROJECTION, "Retirement projection", FeatureType.BOOLEAN, null, true),
			new FeatureSeed(FeatureKey.FINANCE_COCKPIT, "Cockpit", FeatureType.BOOLEAN, null, true),
			new FeatureSeed(FeatureKey.FINANCE_REGULATORY, "Regulatory data", FeatureType.BOOLEAN, null, false),
			new FeatureSeed(FeatureKey.PREMIUM_SUPPORT, "Premium support", FeatureType.BOOLEAN, null, true),
			new FeatureSeed(FeatureKey.MAX_USERS, "Users", FeatureType.NUMERIC, "feature.unit.users", true),
			new FeatureSeed(FeatureKey.STORAGE_MB, "Storage", FeatureType.NUMERIC, "feature.unit.mb", true));
	}

	/**
	 * FinFlow plans. Every plan is priced in every currency and both intervals, so registration
	 * finds a price whatever the user picks.
	 */
	private static List<PlanSeed> finflowPlans() {
		// The arguments are name key, sort order, highlighted, default, monthly and yearly price,
		// and feature values. Free is the default plan at zero cost, and pro is the highlighted
		// one.
		return List.of(
			new PlanSeed("plan.free.name", 10, false, true, BigDecimal.ZERO, BigDecimal.ZERO,
						 planValues("true", "true", "false", "false", "false", "false", "1", "100")),
			new PlanSeed("plan.pro.name", 20, true, false, new BigDecimal("9.90"), new BigDecimal("99.00"),
						 planValues("true", "true", "true", "true", "false", "false", "2", "1000")),
			new PlanSeed("plan.business.name", 30, false, false, new BigDecimal("19.90"), new BigDecimal("199.00"),
						 planValues("true", "true", "true", "true", "true", "true", "5", "5000")));
	}

	private static Map<String, String> planValues(String budget, String portfolio, String moneyFlow, String retirement,
			String cockpit, String support, String users, String storageMb) {
		// Values are taken by position. For pro, cockpit and support are false, users is 2 and
		// storage is 1000.
		return Map.of(FeatureKey.FINANCE_BUDGET, budget, FeatureKey.FINANCE_PORTFOLIO, portfolio,
					  FeatureKey.FINANCE_MONEY_FLOW_DIAGRAM, moneyFlow, FeatureKey.FINANCE_RETIREMENT_PROJECTION, retirement,
					  FeatureKey.FINANCE_COCKPIT, cockpit, FeatureKey.PREMIUM_SUPPORT, support,
					  FeatureKey.MAX_USERS, users, FeatureKey.STORAGE_MB, storageMb);
	}

	/**
	 * The demo tenants that TenantEntitlementSeedingService grants FinFlow features to.
	 */
	private static List<DemoTenantSeed> demoTenants(AppIdentifier appId) {
		// Other apps have no demo tenants, so seeding or resetting them never touches tenants.
		if (appId != AppIdentifier.FINFLOW) {
			return List.of();
		}
		// Each tenant names the plan whose monthly CHF price its subscription uses: demoprivat
		// takes pro and demofamilie takes business.
		return List.of(
			new DemoTenantSeed("demoprivat", "Demo Privat", "plan.pro.name"),
			new DemoTenantSeed("demofamilie", "Demo Familie", "plan.business.name"));
	}

	/**
	 * One entry of the seeding dialog.
	 */
	public record SeedingOption(AppIdentifier appId) {
	}

	/**
	 * unitKey is null for boolean features; numeric features name the message key of their unit.
	 */
	private record FeatureSeed(String featureKey, String name, FeatureType type, String unitKey, boolean visibleInPricing) {
	}

	/**
	 * defaultPlan only asks to be the default; syncPlan sets the flag only when no other plan of
	 * the app is already the default.
	 */
	private record PlanSeed(String nameKey, int sortOrder, boolean highlighted, boolean defaultPlan, BigDecimal monthly,
			BigDecimal yearly, Map<String, String> entitlements) {
	}

	private record DemoTenantSeed(String identifier, String name, String planNameKey) {
	}
}
