/*
 * Criteria for tenant entitlement queries by tenant and app; the two fetch flags are nullable
 * Booleans whose hand-written Optional getters take the place of the ones Lombok would generate.
 */
package ch.horizon.subscription.domain;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

/**
 * Search criteria for tenant entitlement filtering.
 */
@lombok.Getter
@lombok.Setter
public class TenantEntitlementSearch extends BaseSearch {
    private Long tenantId;
    private AppIdentifier appId;
    private Boolean fetchTenant;
    private Boolean fetchFeature;

    public Optional<Boolean> getFetchTenant() {
        return Optional.ofNullable(fetchTenant);
    }

    public Optional<Boolean> getFetchFeature() {
        return Optional.ofNullable(fetchFeature);
    }
}
