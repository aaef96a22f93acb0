/*
 * Reads and updates the single desktop_access row (singleton=1), which binds the local store to an
 * account, a tenant, the stored grant token and a resume digest. read returns that row as State.
 * The package-private methods work on a Connection taken from connection(). validateInitialBinding
 * requires empty users and tenant tables before the first binding. accept creates or refreshes the
 * local tenant and user and writes the binding in one transaction. clearResume removes the digest.
 * SQL failures surface as DesktopGrantException.
 */
package ch.horizon.app.desktop;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import javax.sql.DataSource;

public final class DesktopIdentityStore {
    private final DataSource dataSource;

    public DesktopIdentityStore(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Throws if the row is missing. accountId and tenantId come back null while the store is still
     * unbound.
     */
    public State read() {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet row = statement.executeQuery(
                     "SELECT store_id, account_id, tenant_id, grant_token, resume_digest "
                             + "FROM desktop_access WHERE singleton=1")) {
            if (!row.next()) {
                throw new DesktopGrantException();
            }
            return new State(
                    row.getObject(1, UUID.class),
                    row.getObject(2, Long.class),
                    row.getObject(3, Long.class),
                    row.getString(4),
                    row.getBytes(5));
        } catch (SQLException exception) {
            throw new DesktopGrantException();
        }
    }

    /**
     * Does nothing once an account is bound. While unbound, the combined row count of users and
     * tenant must be zero, so one leftover tenant row gives 1 and is rejected.
     */
    void validateInitialBinding(Connection connection, State before) {
        if (before.accountId() != null) {
            return;
        }
        try (Statement statement = connection.createStatement();
             ResultSet row = statement.executeQuery(
                     "SELECT (SELECT COUNT(*) FROM users) + (SELECT COUNT(*) FROM tenant)")) {
            if (!row.next() || row.getLong(1) != 0) {
                throw new DesktopGrantException();
            }
        } catch (SQLException exception) {
            throw new DesktopGrantException();
        }
    }

    /**
     * The caller owns the returned connection and must close it.
     */
    Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Checks the grant against the previous state, then writes the tenant, the user and the
     * binding so that they commit or roll back together.
     */
    void accept(Connection connection, State before, DesktopGrant grant, String encoded, byte[] resumeDigest) {
        try {
            connection.setAutoCommit(false);
            try {
                // The store must always match; once bound, the account and tenant must match as
                // well.
                if (!before.storeId().equals(grant.storeId())
                        || before.accountId() != null
                        && (before.accountId() != grant.accountId() || before.tenantId() != grant.tenantId())) {
                    throw new DesktopGrantException();
                }
                // First binding: a revoked grant is refused, and the tenant and user rows are
                // inserted using the grant's ids. The user gets a fixed password marker in place
                // of a real password.
                if (before.accountId() == null) {
                    if (grant.revoked()) {
                        throw new DesktopGrantException();
                    }
                    try (PreparedStatement tenant = connection.prepareStatement(
                            "INSERT INTO tenant(id,version,identifier,name,status,tenant_type,seed_managed) "
                                    + "VALUES (?,0,'desktop','Lokaler Bestand','ACTIVE','PERSONAL',false)")) {
                        tenant.setLong(1, grant.tenantId());
                        tenant.executeUpdate();
                    }
                    try (PreparedStatement account = connection.prepareStatement(
                            "INSERT INTO users(id,tenant_id,version,email,name,status,language,country,currency,"
                                    + "roles,password,password_change_required,two_factor_enabled) "
                                    + "VALUES (?,?,0,?,'Lokales Konto','ACTIVE',?,?,?,?,'DESKTOP_LOGIN_DISABLED',"
                                    + "false,false)")) {
                        account.setLong(1, grant.accountId());
                        account.setLong(2, grant.tenantId());
                        // The placeholder address is used when the profile carried no email.
                        account.setString(3, grant.preferences().getOrDefault("email", "desktop@local.invalid"));
                        account.setString(4, grant.preferences().get("language"));
                        account.setString(5, grant.preferences().get("country"));
                        account.setString(6, grant.preferences().get("currency"));
                        // Roles are stored sorted and comma-joined: {USER, CRYPTO} becomes
                        // "CRYPTO,USER".
                        account.setString(7, String.join(",", grant.roles().stream().sorted().toList()));
                        account.executeUpdate();
                    }
                } else if (!grant.revoked()) {
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE users SET roles=?,language=?,country=?,currency=?,email=?,version=version+1 "
                                    + "WHERE id=? AND tenant_id=?")) {
                        update.setString(1, String.join(",", grant.roles().stream().sorted().toList()));
                        update.setString(2, grant.preferences().get("language"));
                        update.setString(3, grant.preferences().get("country"));
                        update.setString(4, grant.preferences().get("currency"));
                        update.setString(5, grant.preferences().getOrDefault("email", "desktop@local.invalid"));
                        update.setLong(6, grant.accountId());
                        update.setLong(7, grant.tenantId());
                        if (update.executeUpdate() != 1) {
                            throw new DesktopGrantException();
                        }
                    }
                }
                // The store_id condition ties the binding update to the grant's store, and exactly
                // one row must change.
                try (PreparedStatement binding = connection.prepareStatement(
                        "UPDATE desktop_access SET account_id=?,tenant_id=?,grant_token=?,resume_digest=? "
                                + "WHERE singleton=1 AND store_id=?")) {
                    binding.setLong(1, grant.accountId());
                    binding.setLong(2, grant.tenantId());
                    binding.setString(3, encoded);
                    binding.setBytes(4, resumeDigest);
                    binding.setObject(5, grant.storeId());
                    if (binding.executeUpdate() != 1) {
                        throw new DesktopGrantException();
                    }
                }
                connection.commit();
            } catch (Exception exception) {
                // Any failure inside the transaction rolls it back. If the rollback itself fails,
                // its SQLException reaches the outer catch.
                connection.rollback();
                throw new DesktopGrantException();
            }
        } catch (SQLException exception) {
            throw new DesktopGrantException();
        }
    }

    /**
     * Clears only the resume digest, leaving the binding and token in place; exactly one row must
     * change.
     */
    void clearResume(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            if (statement.executeUpdate("UPDATE desktop_access SET resume_digest=NULL WHERE singleton=1") != 1) {
                throw new DesktopGrantException();
            }
        } catch (SQLException exception) {
            throw new DesktopGrantException();
        }
    }

    /**
     * The digest is cloned on the way in and out, so callers cannot alter the stored bytes.
     * toString is redacted to keep the token and digest out of logs.
     */
    public record State(UUID storeId, Long accountId, Long tenantId, String encoded, byte[] resumeDigest) {
        public State {
            resumeDigest = resumeDigest == null ? null : resumeDigest.clone();
        }

        @Override
        public byte[] resumeDigest() {
            return resumeDigest == null ? null : resumeDigest.clone();
        }

        @Override
        public String toString() {
            return "DesktopIdentityState[redacted]";
        }
    }
}
