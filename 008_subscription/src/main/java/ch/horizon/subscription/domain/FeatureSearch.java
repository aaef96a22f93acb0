/*
 * Filter criteria for feature lookups by app and feature key; both getters wrap the nullable
 * fields in Optional, so an unset criterion reads as empty.
 */
package ch.horizon.subscription.domain;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

@lombok.Setter
public class FeatureSearch extends BaseSearch {
    private AppIdentifier appId;
    private String featureKey;

    public Optional<AppIdentifier> getAppId() {
        return Optional.ofNullable(appId);
    }

    public Optional<String> getFeatureKey() {
        return Optional.ofNullable(featureKey);
    }
}
