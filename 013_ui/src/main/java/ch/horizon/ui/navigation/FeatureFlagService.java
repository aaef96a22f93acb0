/*
 * Looks up feature switches per tenant, one key at a time or as a key-to-state map.
 */
package ch.horizon.ui.navigation;

import java.util.Map;

public interface FeatureFlagService {

    boolean isFeatureEnabled(String tenant, String featureKey);

    Map<String, Boolean> getAllFeatureStates(String tenant);

}
