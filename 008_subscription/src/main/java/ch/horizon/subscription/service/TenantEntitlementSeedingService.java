/*
 * Seeds a fixed table of feature grants for named tenants into tenant entitlements, and can remove
 * those seeded rows again. The public entry points filter the static seed list by app or by tenant
 * identifier, then each seed is resolved to a tenant and a feature and upserted. Only rows flagged
 * seedManaged are created, overwritten or deleted here, so entitlements granted by other means
 * stay untouched. Every public method first calls DemoAccess.checkWriteAllowed, and a missing
 * tenant or feature is logged and skipped instead of failing the run.
 */
package ch.horizon.subscription.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.TenantEntitlement;
import ch.horizon.subscription.repository.FeatureRepository;
import ch.horizon.subscription.repository.TenantEntitlementRepository;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.repository.TenantRepository;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Seeds default tenant entitlements:
 * - system tenant for PORTAL core features and FinFlow regulatory access
 * - horizon tenant (partner, datastore)
 * - muster tenant (customer, partner)
 * - demoprivat tenant for FinFlow
 * - demofamilie tenant for FinFlow
 *
 */
@Service
@RequiredArgsConstructor
public class TenantEntitlementSeedingService {

	private static final Logger LOG = LoggerFactory.getLogger(TenantEntitlementSeedingService.class);

	private final EntityManager entityManager;
	private final FeatureRepository featureRepository;
	private final TenantEntitlementRepository tenantEntitlementRepository;
	private final TenantRepository tenantRepository;

	@Transactional
	public void clear(Tenant tenant) {
		DemoAccess.checkWriteAllowed();
		// Bulk JPQL delete that goes past the persistence context, so TenantEntitlement entities
		// already loaded for this tenant are not refreshed by it; only seed-managed rows are
		// removed.
		entityManager.createQuery("DELETE FROM TenantEntitlement te WHERE te.tenant = :tenant AND te.seedManaged = true")
					 .setParameter("tenant", tenant)
					 .executeUpdate();
	}

	@Transactional
	public void clearByAppId(AppIdentifier appId) {
		DemoAccess.checkWriteAllowed();
		// Removes seed-managed entitlements of every tenant whose feature belongs to the given
		// app, selected through a subquery on Feature.appId.
		entityManager.createQuery("DELETE FROM TenantEntitlement te WHERE te.seedManaged = true AND te.feature IN "
								  + "(SELECT f FROM Feature f WHERE f.appId = :appId)")
					 .setParameter("appId", appId)
					 .executeUpdate();
	}

	@Transactional
	public void seedAll() {
		DemoAccess.checkWriteAllowed();

		// Each call handles the seeds of one app; together they cover the whole seed list, since
		// every entry uses either PORTAL or FINFLOW.
		syncTenantGrants(AppIdentifier.PORTAL);
		syncTenantGrants(AppIdentifier.FINFLOW);
	}

	@Transactional
	public void syncTenantGrants(AppIdentifier appId) {
		DemoAccess.checkWriteAllowed();
		// Each seed looks up its own tenant by identifier, so seeds for a tenant that does not
		// exist are skipped one by one with a warning.
		grantSeeds(appId)
				.forEach(this::seedEntitlement);
	}

	@Transactional
	public void seed(Tenant tenant) {
		DemoAccess.checkWriteAllowed();
		// A null tenant or identifier makes this a no-op rather than an error.
		if (tenant == null || tenant.getIdentifier() == null) {
			return;
		}
		// Matching ignores case, so a tenant with identifier "SYSTEM" receives all five "system"
		// seeds; the tenant's id is used later to find existing rows.
		grantSeeds().stream()
					.filter(seed -> seed.tenantIdentifier().equalsIgnoreCase(tenant.getIdentifier()))
					.forEach(seed -> seedEntitlement(tenant, seed));
	}

	/**
	 * A new list is built on each call; every value is the string "true", and sortOrder is copied
	 * unchanged onto the entitlement, e.g. 10 to 40 for the four system PORTAL grants and 50 for
	 * its FinFlow grant.
	 */
	private List<TenantGrantSeed> grantSeeds() {
		return List.of(
			new TenantGrantSeed("system", AppIdentifier.PORTAL, "USER", "true", 10),
			new TenantGrantSeed("system", AppIdentifier.PORTAL, "TENANT", "true", 20),
			new TenantGrantSeed("system", AppIdentifier.PORTAL, "SYSTEM", "true", 30),
			new TenantGrantSeed("system", AppIdentifier.PORTAL, "SUBSCRIPTION", "true", 40),
			new TenantGrantSeed("system", AppIdentifier.FINFLOW, "FINANCE_REGULATORY", "true", 50),
			new TenantGrantSeed("horizon", AppIdentifier.PORTAL, "PARTNER", "true", 10),
			new TenantGrantSeed("horizon", AppIdentifier.PORTAL, "DATASTORE", "true", 20),
			new TenantGrantSeed("muster", AppIdentifier.PORTAL, "CUSTOMER", "true", 10),
			new TenantGrantSeed("muster", AppIdentifier.PORTAL, "PARTNER", "true", 20),
			new TenantGrantSeed("demoprivat", AppIdentifier.FINFLOW, "FINANCE_BUDGET", "true", 15),
			new TenantGrantSeed("demoprivat", AppIdentifier.FINFLOW, "FINANCE_PORTFOLIO", "true", 20),
			new TenantGrantSeed("demoprivat", AppIdentifier.FINFLOW, "FINANCE_MONEY_FLOW_DIAGRAM", "true", 25),
			new TenantGrantSeed("demoprivat", AppIdentifier.FINFLOW, "FINANCE_RETIREMENT_PROJECTION", "true", 30),
			new TenantGrantSeed("demoprivat", AppIdentifier.FINFLOW, "FINANCE_COCKPIT", "true", 40),
			new TenantGrantSeed("demofamilie", AppIdentifier.FINFLOW, "FINANCE_BUDGET", "true", 15),
			new TenantGrantSeed("demofamilie", AppIdentifier.FINFLOW, "FINANCE_PORTFOLIO", "true", 20),
			new TenantGrantSeed("demofamilie", AppIdentifier.FINFLOW, "FINANCE_MONEY_FLOW_DIAGRAM", "true", 25),
			new TenantGrantSeed("demofamilie", AppIdentifier.FINFLOW, "FINANCE_RETIREMENT_PROJECTION", "true", 30),
			new TenantGrantSeed("demofamilie", AppIdentifier.FINFLOW, "FINANCE_COCKPIT", "true", 40)
		);
	}

	/**
	 * Filters by enum identity: FINFLOW yields 11 seeds (one for system, five each for demoprivat
	 * and demofamilie), PORTAL yields the other 8.
	 */
	private List<TenantGrantSeed> grantSeeds(AppIdentifier appId) {
		return grantSeeds().stream()
						   .filter(seed -> seed.appId() == appId)
						   .toList();
	}

	private void seedEntitlement(TenantGrantSeed seed) {
		Optional<Tenant> tenant = tenantRepository.findByIdentifier(seed.tenantIdentifier());
		if (tenant.isEmpty()) {
			StructuredLogEvent.operational("TENANT_GRANT_SKIPPED", "subscription")
							 .with(StructuredLogField.APP, seed.appId())
							 .with(StructuredLogField.FEATURE_KEY, seed.featureKey())
							 .with(StructuredLogField.REASON, "tenant_missing")
							 .logWarn(LOG, "Tenant grant skipped");
			return;
		}
		seedEntitlement(tenant.get(), seed);
	}

	private void seedEntitlement(Tenant tenant, TenantGrantSeed seed) {
		// The feature is resolved by app and key together, so a key that exists only under another
		// app does not match.
		Optional<Feature> featureOpt = featureRepository.findByAppIdAndFeatureKey(seed.appId(), seed.featureKey());
		if (featureOpt.isEmpty()) {
			StructuredLogEvent.operational("TENANT_GRANT_SKIPPED", "subscription")
							 .with(StructuredLogField.APP, seed.appId())
							 .with(StructuredLogField.FEATURE_KEY, seed.featureKey())
							 .with(StructuredLogField.REASON, "feature_missing")
							 .logWarn(LOG, "Tenant grant skipped");
			return;
		}

		Feature feature = featureOpt.get();
		Optional<TenantEntitlement> existing = tenantEntitlementRepository.findByTenantIdAndFeatureId(tenant.getId(), feature.getId());
		// An existing entitlement not flagged seedManaged was created outside the seeder and is
		// left as is, including its value and sort order.
		if (existing.isPresent() && !existing.get().isSeedManaged()) {
			return;
		}

		// Reusing the existing seeded row lets repeated runs update value and sort order in place
		// instead of inserting a second row for the same tenant and feature.
		TenantEntitlement entitlement = existing.orElseGet(TenantEntitlement::new);
		entitlement.setTenant(tenant);
		entitlement.setFeature(feature);
		entitlement.setValue(seed.value());
		entitlement.setSortOrder(seed.sortOrder());
		// The flag makes the row eligible for later overwrite here and for deletion by clear and
		// clearByAppId.
		entitlement.setSeedManaged(true);
		tenantEntitlementRepository.save(entitlement);
	}

	/**
	 * One grant: the target tenant identifier, app and feature key, plus the value and sort order
	 * written to the entitlement.
	 */
	private record TenantGrantSeed(String tenantIdentifier, AppIdentifier appId, String featureKey, String value, int sortOrder) {
	}
}
