/*
 * Removes a tenant's finance rows when a TenantDeletingEvent arrives, at the FINANCE order and
 * inside a transaction. It first reads the database metadata. With no finance tables it does
 * nothing, and with finance tables but no finance_portfolio it throws. Otherwise it deletes
 * persona link rows through their parent ids and clears self and cross references. It then deletes
 * each listed table's tenant rows in array order, and logs completion only after every statement
 * has succeeded.
 */
package ch.horizon.tenant.event.listener;

import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.tenant.event.TenantCleanupOrder;
import ch.horizon.tenant.event.TenantDeletingEvent;

import jakarta.persistence.EntityManager;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
@Slf4j
public class FinanceTenantCleanupListener {

    /**
     * Tables are emptied front to back, so a new table must go ahead of any table whose rows it
     * references.
     */
    private static final String[] TENANT_TABLE_DELETE_ORDER = {
            "finance_budget_item",
            "finance_budget",
            "finance_budget_category",
            "finance_budget_account",
            "finance_projection_event",
            "finance_projection_target_allocation",
            "finance_projection_real_estate",
            "finance_employment_income",
            "finance_recurring_stream",
            "finance_financial_goal",
            "finance_projection_portfolio",
            "finance_projection",
            "finance_financial_plan",
            "finance_scenario_asset_parameter",
            "finance_scenario",
            "finance_portfolio_transaction",
            "finance_portfolio_snapshot",
            "finance_asset_allocation_entry",
            "finance_tax_context",
            "finance_real_estate",
            "finance_persona",
            "finance_money_flow_diagram",
            "finance_portfolio"
    };

    private final EntityManager entityManager;
    private final JdbcTemplate jdbcTemplate;

    @EventListener
    @Order(TenantCleanupOrder.FINANCE)
    @Transactional
    public void onTenantDeleting(TenantDeletingEvent event) {
        // This runs before the schema check, so it applies even when no finance tables exist.
        DemoAccess.checkWriteAllowed();
        // With no finance tables there is nothing to delete, and the native statements below would
        // fail on missing tables.
        if (!financeTablesAvailable()) {
            return;
        }
        Long tenantId = event.getTenant().getId();

        // Link rows are picked through their parent's ids rather than by tenant_id, so they must
        // go while finance_budget still holds the tenant's rows. For tenant 7, every link whose
        // budget_id belongs to a budget with tenant_id 7 is removed.
        entityManager.createNativeQuery("""
                        DELETE FROM finance_budget_persona
                        WHERE budget_id IN (
                            SELECT id FROM finance_budget WHERE tenant_id = :tenantId
                        )
                        """)
                .setParameter("tenantId", tenantId)
                .executeUpdate();

        // Portfolio links use the same pattern and must run before the loop deletes
        // finance_portfolio rows.
        entityManager.createNativeQuery("""
                        DELETE FROM finance_portfolio_persona
                        WHERE portfolio_id IN (
                            SELECT id FROM finance_portfolio WHERE tenant_id = :tenantId
                        )
                        """)
                .setParameter("tenantId", tenantId)
                .executeUpdate();

        // Clearing the parent link lets the loop delete all of the tenant's categories in one
        // statement, whatever their nesting.
        entityManager.createNativeQuery("UPDATE finance_budget_category SET parent_id = NULL WHERE tenant_id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();

        // Projection links are removed while finance_projection still holds the tenant's rows.
        entityManager.createNativeQuery("""
                        DELETE FROM finance_projection_persona
                        WHERE projection_id IN (
                            SELECT id FROM finance_projection WHERE tenant_id = :tenantId
                        )
                        """)
                .setParameter("tenantId", tenantId)
                .executeUpdate();
        // Clearing these columns before the loop means the loop never deletes a row that these
        // columns still name.
        entityManager.createNativeQuery("UPDATE finance_projection SET primary_cash_member_id = NULL WHERE tenant_id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();
        entityManager.createNativeQuery("UPDATE finance_projection_portfolio SET liquidation_target_member_id = NULL WHERE tenant_id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();

        // Table names come only from the constant array. Identifiers cannot be bound as
        // parameters, which is why they are concatenated into the statement.
        for (String table : TENANT_TABLE_DELETE_ORDER) {
            entityManager.createNativeQuery("DELETE FROM " + table + " WHERE tenant_id = :tenantId")
                    .setParameter("tenantId", tenantId)
                    .executeUpdate();
        }

        // This is reached only when every statement succeeded, because any failing executeUpdate
        // throws and skips the log.
        StructuredLogEvent.operational("TENANT_CLEANUP_COMPLETED", "lifecycle")
                .with(StructuredLogField.SLICE, "finance")
                .with(StructuredLogField.RESULT, "success")
                .logInfo(log, "Tenant cleanup completed");

    }

    /**
     * Collects every table in the connection's current catalog, lowercased with Locale.ROOT so
     * that matching depends neither on how the database cases names nor on the default locale.
     */
    private boolean financeTablesAvailable() {
        Set<String> tables = jdbcTemplate.execute((ConnectionCallback<Set<String>>) connection -> {
            Set<String> available = new HashSet<>();
            try (ResultSet result = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[]{"TABLE"})) {
                while (result.next()) {
                    available.add(result.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
            return available;
        });
        // Finance tables without finance_portfolio mean a partial schema. That case throws before
        // any delete, and by Spring's default the unchecked exception rolls back the transaction.
        if (tables == null || tables.stream().noneMatch(name -> name.startsWith("finance_"))) {
            return false;
        }
        if (!tables.contains("finance_portfolio")) {
            throw new IllegalStateException("Incomplete finance schema during tenant cleanup");
        }
        return true;
    }
}
