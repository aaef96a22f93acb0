/*
 * Deletes a tenant's user-side data inside the transaction of the tenant deletion. Dependent rows
 * go first: privacy cases and acceptances, then recovery codes and tokens, and finally the users.
 * This order holds because most deletes find their rows through a subquery on users by tenant_id,
 * and that subquery returns nothing once those users are gone. Privacy cases of other tenants are
 * kept, but any assignment to this tenant's users is cleared.
 */
package ch.horizon.user.event.listener;

import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.tenant.event.TenantDeletingEvent;
import ch.horizon.user.repository.UserRepository;
import ch.horizon.user.repository.UserTwoFactorRecoveryCodeRepository;

import jakarta.persistence.EntityManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Löscht Users, Recovery Codes, Tokens und Privacy-Zeilen, die direkt oder über
 * ihren Benutzer dem Tenant zugeordnet sind. Externe Assignee-Spalten anderer Tenants
 * werden nur entkoppelt, nicht gelöscht.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class UserTenantCleanupListener {

    private final UserRepository userRepository;
    private final UserTwoFactorRecoveryCodeRepository recoveryCodeRepository;
    private final EntityManager entityManager;

    /**
     * LOWEST_PRECEDENCE puts this after listeners with a higher order, such as one annotated
     * HIGHEST_PRECEDENCE, so those listeners still see the users rows. The default REQUIRED
     * propagation joins the deleting transaction.
     */
    @EventListener
    @Order(Ordered.LOWEST_PRECEDENCE)
    @Transactional
    public void onTenantDeleting(TenantDeletingEvent event) {
        Long tenantId = event.getTenant().getId();
        // Matches rows either by their own tenant_id or by belonging to a user of the tenant, so a
        // case filed under another tenant by one of these users is also removed.
        deletePrivacyRows(tenantId);
        // Runs after the deletes above, so it only touches surviving cases of other tenants that
        // are still assigned to one of this tenant's users.
        clearExternalPrivacyAssignments(tenantId);
        recoveryCodeRepository.deleteAllByTenantId(tenantId);
        // Must precede the users delete, since both token queries locate rows solely through the
        // users subquery.
        deleteTokens(tenantId);
        userRepository.deleteAllByTenantId(tenantId);
        // Logged after every step returns, including when the tenant had no users and each
        // statement affected zero rows.
        StructuredLogEvent.operational("TENANT_CLEANUP_COMPLETED", "lifecycle")
                .with(StructuredLogField.SLICE, "user")
                .with(StructuredLogField.RESULT, "success")
                .logInfo(log, "Tenant cleanup completed");
    }

    private void deletePrivacyRows(Long tenantId) {
        entityManager.createNativeQuery("""
                DELETE FROM privacy_case
                WHERE tenant_id = :tenantId
                   OR user_id IN (SELECT id FROM users WHERE tenant_id = :tenantId)
                """).setParameter("tenantId", tenantId).executeUpdate();
        entityManager.createNativeQuery("""
                DELETE FROM privacy_legal_acceptance
                WHERE tenant_id = :tenantId
                   OR user_id IN (SELECT id FROM users WHERE tenant_id = :tenantId)
                """).setParameter("tenantId", tenantId).executeUpdate();
    }

    private void deleteTokens(Long tenantId) {
        entityManager.createNativeQuery("""
                DELETE FROM verification_token
                WHERE user_id IN (SELECT id FROM users WHERE tenant_id = :tenantId)
                """).setParameter("tenantId", tenantId).executeUpdate();
        entityManager.createNativeQuery("""
                DELETE FROM password_reset_token
                WHERE user_id IN (SELECT id FROM users WHERE tenant_id = :tenantId)
                """).setParameter("tenantId", tenantId).executeUpdate();
    }

    private void clearExternalPrivacyAssignments(Long tenantId) {
        entityManager.createNativeQuery("""
                UPDATE privacy_case
                SET assigned_to_user_id = NULL
                WHERE assigned_to_user_id IN (SELECT id FROM users WHERE tenant_id = :tenantId)
                """).setParameter("tenantId", tenantId).executeUpdate();
    }
}
