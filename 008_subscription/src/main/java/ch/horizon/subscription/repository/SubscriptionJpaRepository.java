/*
 * Declares subscription queries by tenant: the one subscription a tenant has in a given status,
 * and the number of subscriptions the tenant holds.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.subscription.model.Subscription;
import ch.horizon.subscription.model.SubscriptionStatus;

import java.util.Optional;

public interface SubscriptionJpaRepository extends BaseRepository<Subscription> {

    Optional<Subscription> findByTenantIdAndStatus(Long tenantId, SubscriptionStatus status);

    long countByTenantId(Long tenantId);
}
