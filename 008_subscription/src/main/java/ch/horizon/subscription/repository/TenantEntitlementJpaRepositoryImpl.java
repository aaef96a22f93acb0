/*
 * Implements the tenant entitlement queries with Criteria predicates over the tenant and feature
 * associations. Deletion is a single bulk JPQL statement that picks features by application
 * through a subquery.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.subscription.model.TenantEntitlement;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

public class TenantEntitlementJpaRepositoryImpl extends BaseRepositoryJpaSpec<TenantEntitlement>
        implements TenantEntitlementJpaRepository {

    public TenantEntitlementJpaRepositoryImpl(final EntityManager em) {
        super(TenantEntitlement.class, em);
    }

    @Override
    public Optional<TenantEntitlement> findByTenantIdAndFeatureId(final Long tenantId, final Long featureId) {
        // Matches tenant.id and feature.id together and seeks the entitlement this tenant holds
        // for this feature.
        return findOneBy((root, query, cb) -> cb.and(
                cb.equal(root.get("tenant").get("id"), tenantId),
                cb.equal(root.get("feature").get("id"), featureId)
        ));
    }

    @Override
    public List<TenantEntitlement> findAllByTenantId(final Long tenantId) {
        return findAllBy((root, query, cb) -> {
            // Fetch-joining feature loads each entitlement's feature in the same query, so reading
            // it afterwards needs no further select.
            root.fetch("feature");
            return cb.equal(root.get("tenant").get("id"), tenantId);
        });
    }

    /**
     * Runs as a bulk JPQL delete, which bypasses the persistence context, so entitlements already
     * loaded stay managed in memory, and executeUpdate needs an active transaction. The
     * entitlement is tied to the app only through the Feature subquery, because it is matched
     * directly on tenant id alone.
     */
    @Override
    public void deleteByTenantIdAndAppId(final Long tenantId, final AppIdentifier appId) {
        // Delete all TenantEntitlements where the feature belongs to the specified app
        em.createQuery(
                "DELETE FROM TenantEntitlement te WHERE te.tenant.id = :tenantId " +
                        "AND te.feature IN (SELECT f FROM Feature f WHERE f.appId = :appId)")
                .setParameter("tenantId", tenantId)
                .setParameter("appId", appId)
                .executeUpdate();
    }
}
