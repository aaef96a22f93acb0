/*
 * Reacts to a tenant-deletion event by removing that tenant's rows from the entitlement and
 * subscription tables with native SQL inside a transaction, then writing a structured completion
 * log entry. The fixed order value gives this listener a set place among the other listeners for
 * the same event.
 */
package ch.horizon.subscription.event.listener;

import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.tenant.event.TenantDeletingEvent;

import jakarta.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cleans up subscription slice data when a tenant is being deleted.
 */
@Component
@RequiredArgsConstructor
public class SubscriptionTenantCleanupListener {

    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionTenantCleanupListener.class);
    private final EntityManager entityManager;

    /**
     * HIGHEST_PRECEDENCE + 40 runs this after listeners with smaller order values; with the
     * default propagation the deletes join the publisher's transaction if one is active, so a
     * later failure rolls them back too.
     */
    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE + 40)
    @Transactional
    public void onTenantDeleting(TenantDeletingEvent event) {
        // Native bulk deletes skip JPA lifecycle callbacks and leave any already loaded entities
        // in the persistence context unchanged.
        Long tenantId = event.getTenant().getId();

        // Delete tenant_entitlement rows
        entityManager.createNativeQuery("DELETE FROM tenant_entitlement WHERE tenant_id = :tenantId").setParameter("tenantId", tenantId).executeUpdate();

        // Delete subscription rows
        entityManager.createNativeQuery("DELETE FROM subscription WHERE tenant_id = :tenantId").setParameter("tenantId", tenantId).executeUpdate();

        StructuredLogEvent.operational("TENANT_CLEANUP_COMPLETED", "lifecycle").with(StructuredLogField.SLICE, "subscription")
                .with(StructuredLogField.RESULT, "success").logInfo(LOG, "Tenant cleanup completed");
    }
}
