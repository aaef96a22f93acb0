/*
 * Works out the entitlement value of each feature for a tenant in one app. Every lookup goes
 * through resolveEntitlements, which takes plan values from the single active subscription valid
 * at a given instant and then lays the tenant's overrides on top. The snapshot also pages through
 * the tenant's active subscriptions to find the next start or end after now, which tells callers
 * how long the values hold. Time comes only from the injected Clock.
 */
package ch.horizon.subscription.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.subscription.domain.PlanEntitlementSearch;
import ch.horizon.subscription.domain.SubscriptionSearch;
import ch.horizon.subscription.domain.TenantEntitlementSearch;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.PlanEntitlement;
import ch.horizon.subscription.model.Subscription;
import ch.horizon.subscription.model.SubscriptionStatus;
import ch.horizon.subscription.model.TenantEntitlement;
import ch.horizon.subscription.repository.PlanEntitlementRepository;
import ch.horizon.subscription.repository.SubscriptionRepository;
import ch.horizon.subscription.repository.TenantEntitlementRepository;
import ch.horizon.subscription.specification.PlanEntitlementSpecifications;
import ch.horizon.subscription.specification.SubscriptionSpecifications;
import ch.horizon.subscription.specification.TenantEntitlementSpecifications;
import ch.horizon.tenant.model.Tenant;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class EntitlementService {

    private final SubscriptionRepository subscriptionRepository;

    private final PlanEntitlementRepository planEntitlementRepository;

    private final TenantEntitlementRepository tenantEntitlementRepository;

    private final SubscriptionSpecifications subscriptionSpecifications;

    private final PlanEntitlementSpecifications planEntitlementSpecifications;

    private final TenantEntitlementSpecifications tenantEntitlementSpecifications;

    private final Clock clock;

    /**
     * Resolves all entitlements of the feature's app and picks this feature's entry, so the match
     * relies on Feature's equality. A null feature, a feature without an id, or a feature with no
     * plan or override value gives empty.
     */
    public Optional<String> getEntitlementValue(Tenant tenant, Feature feature) {
        if (feature == null || feature.getId() == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(resolveEntitlements(tenant, feature.getAppId()).get(feature));
    }

    /**
     * Re-keys the map by feature key upper-cased with Locale.ROOT, so the result does not depend
     * on the default locale. Keys that differ only in case collapse into one entry, and the one
     * that comes later in HashMap order wins.
     */
    public Map<String, String> getAllEntitlements(Tenant tenant, AppIdentifier appId) {
        Map<String, String> values = new HashMap<>();
        resolveEntitlements(tenant, appId)
            .forEach((feature, value) -> values.put(normalizedKey(feature), value));
        return values;
    }

    /**
     * Resolves entitlements together with the earliest effective change after the current time.
     */
    public EntitlementSnapshot snapshot(Tenant tenant, AppIdentifier appId, LocalDateTime requestedUntil) {
        LocalDateTime now = LocalDateTime.now(clock);
        // Requiring now strictly before requestedUntil also keeps the EntitlementSnapshot
        // constructor check from failing, because until only ever moves to boundaries after now.
        if (tenant == null || tenant.getId() == null || appId == null || requestedUntil == null
            || !now.isBefore(requestedUntil)) {
            throw new IllegalArgumentException("Ung\u00fcltige Berechtigungsanfrage.");
        }
        Map<String, String> values = new HashMap<>();
        resolveEntitlements(tenant, appId, now)
            .forEach((feature, value) -> values.put(normalizedKey(feature), value));

        // Unlike the resolution search, this one sets no validAt, so subscriptions that have not
        // started yet or have already ended are examined too.
        SubscriptionSearch search = new SubscriptionSearch();
        search.setTenantId(tenant.getId());
        search.setAppId(appId);
        search.setStatus(SubscriptionStatus.ACTIVE);
        LocalDateTime until = requestedUntil;
        int page = 0;
        Slice<Subscription> candidates;
        // Pages of 100 sorted by id keep the order stable across pages, and the loop stops when a
        // slice reports no next page.
        do {
            candidates = subscriptionRepository.findAllBy(
                subscriptionSpecifications.findByCriteria(search),
                PageRequest.of(page++, 100, Sort.by("id")));
            for (Subscription subscription : candidates.getContent()) {
                until = earlierBoundary(now, until, subscription.getStartDate());
                LocalDateTime end = subscription.getEndDate();
                if (end != null) {
                    // The grace period counts only when it outlasts the end date: with an end of
                    // 11:00 and grace until 11:30, the boundary is 11:30.
                    LocalDateTime grace = subscription.getGracePeriodUntil();
                    if (grace != null && grace.isAfter(end)) {
                        end = grace;
                    }
                    until = earlierBoundary(now, until, end);
                }
            }
        } while (candidates.hasNext());
        return new EntitlementSnapshot(values, now, until);
    }

    /**
     * Narrows until to boundary only when boundary lies strictly between now and until. For
     * example, with now 10:00 and until 12:00, a boundary of 11:00 gives 11:00, while 10:00, 13:00
     * or null keep 12:00.
     */
    private static LocalDateTime earlierBoundary(LocalDateTime now, LocalDateTime until, LocalDateTime boundary) {
        if (boundary == null || !boundary.isAfter(now) || !boundary.isBefore(until)) {
            return until;
        }
        return boundary;
    }

    private Map<Feature, String> resolveEntitlements(Tenant tenant, AppIdentifier appId) {
        return resolveEntitlements(tenant, appId, LocalDateTime.now(clock));
    }

    private Map<Feature, String> resolveEntitlements(Tenant tenant, AppIdentifier appId, LocalDateTime now) {
        Map<Feature, String> resolved = new HashMap<>();
        // A missing tenant, tenant id or app returns an empty mutable map rather than null.
        if (tenant == null || tenant.getId() == null || appId == null) {
            return resolved;
        }

        SubscriptionSearch subscriptions = new SubscriptionSearch();
        subscriptions.setTenantId(tenant.getId());
        subscriptions.setAppId(appId);
        subscriptions.setStatus(SubscriptionStatus.ACTIVE);
        subscriptions.setValidAt(now);
        subscriptions.setFetchPlan(true);
        // Fetching two rows is enough to tell one match from several. Plan values apply only when
        // there is exactly one valid active subscription; otherwise only tenant overrides remain.
        List<Subscription> candidates = subscriptionRepository
            .findAllBy(subscriptionSpecifications.findByCriteria(subscriptions), PageRequest.of(0, 2))
            .getContent();
        if (candidates.size() == 1) {
            PlanEntitlementSearch planRights = new PlanEntitlementSearch();
            planRights.setPlanId(candidates.getFirst().getPlanPrice().getPlan().getId());
            planRights.setFetchFeature(true);
            for (PlanEntitlement entitlement : planEntitlementRepository.findAllBy(
                planEntitlementSpecifications.findByCriteria(planRights))) {
                // Keeps only plan entitlements whose feature belongs to the requested app.
                if (entitlement.getFeature().getAppId() == appId) {
                    resolved.put(entitlement.getFeature(), entitlement.getValue());
                }
            }
        }

        // Overrides are read after the plan values, so for the same feature the tenant value
        // replaces the plan value.
        TenantEntitlementSearch overrides = new TenantEntitlementSearch();
        overrides.setTenantId(tenant.getId());
        overrides.setAppId(appId);
        overrides.setFetchFeature(true);
        for (TenantEntitlement entitlement : tenantEntitlementRepository.findAllBy(
            tenantEntitlementSpecifications.findByCriteria(overrides))) {
            resolved.put(entitlement.getFeature(), entitlement.getValue());
        }

        return resolved;
    }

    private static String normalizedKey(Feature feature) {
        return feature.getFeatureKey().toUpperCase(Locale.ROOT);
    }
}
