/*
 * Decides whether a feature of an app is on for the current user and builds the full flag map for
 * an app. For a signed-in user, the principal is first reloaded with its tenant. Users of the
 * "system" tenant get every feature switched on. Other tenants are checked against the feature
 * catalogue and their entitlements, and anything still unresolved, including callers who are not
 * signed in, falls back to a fixed table of defaults per app. The injected services are the only
 * state, so calls need no ordering.
 */
package ch.horizon.shell.service.feature;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.security.domain.AuthenticatedUser;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.service.EntitlementService;
import ch.horizon.subscription.service.FeatureService;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.user.model.User;
import ch.horizon.user.service.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
@Primary
@Profile("!desktop")
public class DynamicFeatureFlagService implements FeatureFlagService {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicFeatureFlagService.class);

    private final EntitlementService entitlementService;
    private final FeatureService featureService;
    private final AuthenticatedUser authenticatedUser;
    private final UserService userService;

    public DynamicFeatureFlagService(
            EntitlementService entitlementService,
            FeatureService featureService,
            AuthenticatedUser authenticatedUser,
            UserService userService) {
        this.entitlementService = entitlementService;
        this.featureService = featureService;
        this.authenticatedUser = authenticatedUser;
        this.userService = userService;
    }

    /**
     * Resolution order:
     * 1. Current user is present and member of the 'system' tenant => all enabled.
     * 2. FeatureService successfully identifies the (AppIdentifier, key) pair AND EntitlementService returns a value => use it.
     * 3. Otherwise the hardcoded fallback.
     *
     * Returns false for a null appId or featureKey, or when the authenticated user cannot be reloaded.
     */
    @Override
    public boolean isFeatureEnabled(String appId, String featureKey) {
        // Null is rejected before toUpperCase, which would otherwise throw.
        if (appId == null || featureKey == null) {
            return false;
        }
        // The key is upper-cased once so that "dashboard" matches "DASHBOARD" both in the database
        // lookup and in the case-sensitive fallback switches; the appId case is handled separately
        // in each lookup.
        String normalizedKey = featureKey.toUpperCase();

        Optional<User> principal = authenticatedUser.get();
        if (principal.isPresent()) {
            // The principal is reloaded so its tenant is available; if the reload finds nothing
            // the answer is false, even for a feature the fallback table would enable.
            Optional<User> currentUserOpt = currentUserWithTenant(principal.get());
            if (currentUserOpt.isEmpty()) {
                return false;
            }
            User currentUser = currentUserOpt.get();
            // The check ignores case, so "SYSTEM" also counts, and it skips the database entirely.
            if (currentUser.getTenant() != null && "system".equalsIgnoreCase(currentUser.getTenant().getIdentifier())) {
                return true;
            }

            // An empty result covers an unknown appId, a feature with no catalogue entry, a tenant
            // with no entitlement value, or a failed data access; all of these fall through to the
            // fallback.
            Optional<Boolean> fromDatabase = resolveFromDatabase(appId, normalizedKey, currentUser);
            if (fromDatabase.isPresent()) {
                return fromDatabase.get();
            }
        }

        // Anonymous callers always land here. Example: appId "Portal" with key "registration"
        // becomes "portal"/"REGISTRATION", which gives false.
        return isHardcodedFallbackEnabled(appId, normalizedKey);
    }

    /**
     * Returns a map of all relevant feature flags for the given appId,
     * mapping them to their current state for the authenticated user,
     * or system defaults if unauthenticated or failure.
     */
    @Override
    public Map<String, Boolean> getAllFeatureStates(String appId) {
        // Keys are upper-cased feature keys, the same form the single-flag method uses.
        Map<String, Boolean> states = new java.util.HashMap<>();
        Optional<User> principal = authenticatedUser.get();
        if (principal.isPresent()) {
            Optional<User> currentUserOpt = currentUserWithTenant(principal.get());
            if (currentUserOpt.isEmpty()) {
                // A failed reload returns an empty map and skips the base fallbacks added at the
                // end.
                return states;
            }
            User currentUser = currentUserOpt.get();
            // For the system tenant, every feature registered for the app is set to true.
            if (currentUser.getTenant() != null && "system".equalsIgnoreCase(currentUser.getTenant().getIdentifier())) {
                // System tenant has all features enabled
                try {
                    // Gracefully parse appId to AppIdentifier
                    var appIdentifier = ch.horizon.core.common.model.AppIdentifier.valueOf(appId.toUpperCase());
                    featureService.findAllByAppId(appIdentifier).forEach(feature ->
                            states.put(feature.getFeatureKey().toUpperCase(), true));
                    // Add missing base features explicitly mapped
                    addMissingFallbacks(appId, states);
                    return states;
                } catch (IllegalArgumentException | DataAccessException e) {
                    // On failure the system tenant does not return early; it drops to the base
                    // fallbacks below, so those flags get their fixed defaults instead of true.
                    logBulkLoadFallback(appId, "system_tenant");
                }
            } else {
                try {
                    var appIdentifier = ch.horizon.core.common.model.AppIdentifier.valueOf(appId.toUpperCase());
                    
                    // Batch fetch all relevant entitlements for this tenant and app
                    Map<String, String> entitlements = entitlementService.getAllEntitlements(currentUser.getTenant(), appIdentifier);
                    
                    List<Feature> allFeatures = featureService.findAllByAppId(appIdentifier);
                    for (Feature f : allFeatures) {
                        String key = f.getFeatureKey().toUpperCase();
                        String value = entitlements.get(key);
                        if (value != null) {
                            // Any value other than "true" (in any case) counts as disabled, so
                            // "yes" or "1" give false.
                            states.put(key, "true".equalsIgnoreCase(value));
                        } else {
                            // Fallback to hardcoded default for this specific feature if no entitlement exists
                            states.put(key, isHardcodedFallbackEnabled(appId, key));
                        }
                    }
                } catch (IllegalArgumentException | DataAccessException e) {
                    // Entries put before the exception stay in the map; only the missing base
                    // flags are filled in afterwards.
                    logBulkLoadFallback(appId, "tenant_entitlements");
                }
            }
        }
        // Always set base fallbacks for critical base features if they are missing from the states map
        addMissingFallbacks(appId, states);
        // A caller who is not signed in gets only the three base flags, taken from the fixed
        // table.
        return states;
    }

    private Optional<User> currentUserWithTenant(User principal) {
        // An empty Optional here means the principal's id no longer resolves to a user.
        return userService.findByIdWithTenant(principal.getId());
    }

    /**
     * Fills in keys that are absent and never overwrites, so a false that came from an entitlement
     * is kept. Example: an empty map for "portal" ends with DASHBOARD and PASSWORD_RESET true and
     * REGISTRATION false.
     */
    private void addMissingFallbacks(String appId, Map<String, Boolean> states) {
        // Ensure the base flags are always present in the result
        String[] relevantFlags = {"DASHBOARD", "PASSWORD_RESET", "REGISTRATION"};
        for (String flag : relevantFlags) {
            if (!states.containsKey(flag)) {
                states.put(flag, isHardcodedFallbackEnabled(appId, flag));
            }
        }
    }

    private Optional<Boolean> resolveFromDatabase(String appId, String normalizedKey, User currentUser) {
        try {
            // An unknown appId makes valueOf throw IllegalArgumentException, which is treated
            // quietly as "no value".
            var appIdentifier = ch.horizon.core.common.model.AppIdentifier.valueOf(appId.toUpperCase());
            return featureService.findByAppIdAndFeatureKey(appIdentifier, normalizedKey)
                    .flatMap(feature -> entitlementService
                            .getEntitlementValue(currentUser.getTenant(), feature)
                            .map(value -> "true".equalsIgnoreCase(value)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        } catch (DataAccessException e) {
            // A data access failure is logged as an issue candidate with app and key and is not
            // rethrown, so the caller falls back to the defaults.
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.FEATURE_ENTITLEMENT_LOOKUP_FAILED)
                    .with(StructuredLogField.APP, appId)
                    .with(StructuredLogField.FEATURE_KEY, normalizedKey)
                    .logError(LOG, "Feature entitlement lookup failed", e);
            return Optional.empty();
        }
    }

    private static void logBulkLoadFallback(String appId, String operation) {
        // The operation tag records which branch of getAllFeatureStates fell back: system tenant
        // or tenant entitlements.
        StructuredLogEvent.operational("FEATURE_BULK_LOAD_FALLBACK", "authorization")
                .with(StructuredLogField.APP, appId)
                .with(StructuredLogField.OPERATION, operation)
                .with(StructuredLogField.RESULT, "fallback")
                .logWarn(LOG, "Feature bulk load used fallback");
    }

    /**
     * Hardcoded defaults, used when no state could be resolved from the database.
     */
    private boolean isHardcodedFallbackEnabled(String appId, String normalizedKey) {
        // The appId is matched case-insensitively, but keys must already be upper-case; for any
        // unlisted app every key is false.
        return switch (appId.toLowerCase()) {
            case "portal" -> isPortalFeatureFallback(normalizedKey);
            case "finflow" -> isFinFlowFeatureFallback(normalizedKey);
            default -> false;
        };
    }

    private boolean isPortalFeatureFallback(String featureKey) {
        return switch (featureKey) {
            // Unlike "finflow", "portal" leaves REGISTRATION off by default.
            case "DASHBOARD", "PASSWORD_RESET" -> true;
            default -> false;
        };
    }

    private boolean isFinFlowFeatureFallback(String featureKey) {
        return switch (featureKey) {
            case "DASHBOARD", "PASSWORD_RESET", "REGISTRATION" -> true;
            default -> false;
        };
    }
}
