/*
 * Removes partner data when a tenant is being deleted. On the tenant-deleting event it runs two
 * native bulk deletes scoped by the tenant's id, contacts first and then companies, inside one
 * transaction, and then writes a structured completion log.
 */
package ch.horizon.partner.event.listener;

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

@Component
@RequiredArgsConstructor
public class PartnerTenantCleanupListener {

    private static final Logger LOG = LoggerFactory.getLogger(PartnerTenantCleanupListener.class);

    private final EntityManager entityManager;

    /**
     * The order value places this handler among other listeners of the same event; handlers with a
     * lower value run first.
     */
    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE + 30)
    @Transactional
    public void onTenantDeleting(TenantDeletingEvent event) {
        Long tenantId = event.getTenant().getId();

        // Contacts are removed before companies because a contact can point to a company.
        entityManager.createNativeQuery("DELETE FROM contact WHERE tenant_id = :tenantId")
            .setParameter("tenantId", tenantId)
            .executeUpdate();

        entityManager.createNativeQuery("DELETE FROM company WHERE tenant_id = :tenantId")
            .setParameter("tenantId", tenantId)
            .executeUpdate();

        // Logged only after both deletes return; a delete that throws skips this line.
        StructuredLogEvent.operational("TENANT_CLEANUP_COMPLETED", "lifecycle")
            .with(StructuredLogField.SLICE, "partner")
            .with(StructuredLogField.RESULT, "success")
            .logInfo(LOG, "Tenant cleanup completed");
    }
}
