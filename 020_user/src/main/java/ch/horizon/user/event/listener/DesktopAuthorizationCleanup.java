package ch.horizon.user.event.listener;

import ch.horizon.tenant.event.TenantDeletingEvent;
import ch.horizon.user.event.UserDeletedEvent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Löscht die {@code oauth2_authorization}-Zeilen des Desktop-Clients {@code finavita-desktop},
 * sobald der zugehörige Nutzer oder dessen Mandant gelöscht wird, und räumt abgelaufene
 * Desktop-Grants auf.
 *
 * <p>Existiert die Tabelle nicht, ist jeder Aufruf ein No-op.
 */
@Component
@Profile("!desktop")
public class DesktopAuthorizationCleanup {

    /**
     * Every statement filters on this registered_client_id, so grants of other clients are never
     * touched.
     */
    private static final String CLIENT = "finavita-desktop";

    private final JdbcTemplate jdbc;
    private final Clock clock;

    /** {@code null} solange nicht geprüft, {@code true} sobald die Tabelle existiert (ewig gecacht). */
    private volatile Boolean available;

    public DesktopAuthorizationCleanup(@Qualifier("dataSource") DataSource dataSource, Clock clock) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.clock = clock;
    }

    /**
     * MANDATORY throws if no transaction is active, so this delete commits or rolls back together
     * with the user deletion.
     */
    @EventListener
    @Transactional(propagation = Propagation.MANDATORY)
    public void onUserDeleted(UserDeletedEvent event) {
        if (!available()) {
            return;
        }
        // principal_name des Desktop-Flows ist die User-ID
        jdbc.update("DELETE FROM oauth2_authorization WHERE registered_client_id=? AND principal_name=?",
                CLIENT, Long.toString(event.userId()));
    }

    /** Läuft VOR {@link UserTenantCleanupListener} (@Order(MAX)), solange die {@code users}-Zeilen
     *  des Mandanten für die Subquery noch existieren. */
    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @Transactional(propagation = Propagation.MANDATORY)
    public void onTenantDeleting(TenantDeletingEvent event) {
        if (!available()) {
            return;
        }
        // principal_name holds the user ID as text, so the numeric id is cast and trimmed to
        // match, e.g. id 42 becomes "42".
        jdbc.update("""
                DELETE FROM oauth2_authorization WHERE registered_client_id=?
                AND principal_name IN (SELECT TRIM(CAST(id AS CHAR(20))) FROM users WHERE tenant_id=?)
                """, CLIENT, event.getTenant().getId());
    }

    /**
     * Löscht bis zu 100 Desktop-Grants, deren Access-Token (bzw. Authorization-Code ohne
     * Access-Token) seit mehr als einem Tag abgelaufen ist.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void purgeExpired() {
        if (!available()) {
            return;
        }
        // Grants are kept for one day past expiry. With the clock at 12:00, the cutoff is 12:00
        // the previous day: a token expired at 11:00 that day is purged, one expired at 13:00 is
        // not.
        Timestamp cutoff = Timestamp.from(clock.instant().minus(Duration.ofDays(1)));
        // Zuerst höchstens 100 IDs lesen, dann in Batches löschen
        List<String> ids = jdbc.query(con -> {
            PreparedStatement stmt = con.prepareStatement("""
                    SELECT id FROM oauth2_authorization WHERE registered_client_id=?
                    AND (access_token_expires_at < ? OR
                        (access_token_value IS NULL AND authorization_code_expires_at < ?)) ORDER BY id
                    """);
            stmt.setString(1, CLIENT);
            stmt.setTimestamp(2, cutoff);
            stmt.setTimestamp(3, cutoff);
            // Caps each run at 100 rows, and ORDER BY id keeps the pick stable; later calls delete
            // the rest.
            stmt.setMaxRows(100);
            return stmt;
        }, (rs, i) -> rs.getString(1));
        // The batch size equals the row cap, so all IDs go in one batch. The id condition repeats
        // the client filter.
        jdbc.batchUpdate("DELETE FROM oauth2_authorization WHERE registered_client_id=? AND id=?",
                ids, 100, (stmt, id) -> {
            stmt.setString(1, CLIENT);
            stmt.setString(2, id);
        });
    }

    /** Prüft, ob die Tabelle existiert (Name ohne Beachtung der Gross-/Kleinschreibung).
     *  Gecacht, sobald {@code true}. */
    private boolean available() {
        // Reads the volatile field once so the check and the return see the same value.
        Boolean known = available;
        if (Boolean.TRUE.equals(known)) {
            return true;
        }
        // Boolean.TRUE.equals also treats a null result from execute as "missing".
        boolean exists = Boolean.TRUE.equals(jdbc.execute((ConnectionCallback<Boolean>) con -> {
            try (ResultSet tables = con.getMetaData()
                    .getTables(con.getCatalog(), null, null, null)) {
                while (tables.next()) {
                    if ("oauth2_authorization".equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
                return false;
            }
        }));
        // Only a positive result is cached. While the table is missing, every call scans the
        // metadata again, so a table created later is found without a restart.
        if (exists) {
            available = true;
        }
        return exists;
    }
}
