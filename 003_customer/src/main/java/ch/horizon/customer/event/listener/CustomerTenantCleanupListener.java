/*
 * When a TenantDeletingEvent is published, deletes that tenant's customer rows with one native SQL
 * statement inside a transaction. It then writes a structured operational log entry marking the
 * customer slice's cleanup as successful.
 */
package ch.horizon.customer.event.listener;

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
 * Hard-deletes all customers of a tenant while that tenant is being deleted.
 */
@RequiredArgsConstructor
@Component
public class CustomerTenantCleanupListener {

    private static final Logger LOG = LoggerFactory.getLogger(CustomerTenantCleanupListener.class);

    private final EntityManager entityManager;

    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE + 20)
    @Transactional
    public void onTenantDeleting(TenantDeletingEvent event) {
        Long tenantId = event.getTenant().getId();
        // A native bulk delete skips JPA lifecycle callbacks and cascades, and Customer entities
        // already loaded in this persistence context are not updated. The row count is discarded,
        // so a tenant with zero customers is not an error.
        entityManager.createNativeQuery("DELETE FROM customer WHERE tenant_id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();
        // Reached only if the delete returned; an exception skips the log and rolls the
        // transaction back.
        logCompletion("customer");
    }

    private static void logCompletion(String slice) {
        StructuredLogEvent.operational("TENANT_CLEANUP_COMPLETED", "lifecycle")
                .with(StructuredLogField.SLICE, slice)
                .with(StructuredLogField.RESULT, "success")
                .logInfo(LOG, "Tenant cleanup completed");
    }
}
