/*
 * Presents another DataSource under the HikariDataSource type, so pool properties can bind to it
 * without this bean starting a pool of its own.
 */
package ch.horizon.app.desktop;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The application's view of the store's connection pool. Boot binds its Hikari settings onto the
 * dataSource bean, so this is a HikariDataSource, but its own pool never starts: every connection
 * comes from the store's pool, and closing this closes nothing. The store closes the pool when it
 * is closed after this bean.
 */
final class DesktopDataSource extends HikariDataSource {

    private final DataSource target;

    DesktopDataSource(DataSource target) {
        this.target = target;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call is passed straight to the wrapped source, so the inherited pool is never
        // started by a connection request.
        return target.getConnection();
    }
}
