/*
 * Declares tenant entitlement operations: finding one entitlement by tenant and feature, listing
 * all of a tenant's entitlements, and bulk-deleting a tenant's entitlements for one application's
 * features.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.subscription.model.TenantEntitlement;

import java.util.List;
import java.util.Optional;

public interface TenantEntitlementJpaRepository extends BaseRepository<TenantEntitlement> {

    Optional<TenantEntitlement> findByTenantIdAndFeatureId(Long tenantId, Long featureId);

    List<TenantEntitlement> findAllByTenantId(Long tenantId);

    void deleteByTenantIdAndAppId(Long tenantId, AppIdentifier appId);
}
