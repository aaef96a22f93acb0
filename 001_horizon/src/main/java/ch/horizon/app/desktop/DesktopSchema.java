/*
 * Tracks which bundled SQL migration scripts have been applied to the local database, then checks
 * the Hibernate entity mapping against the result. Each applied script is stored in desktop_schema
 * as its one-based position plus the SHA-256 of its bytes. version reads those rows and rejects
 * gaps, unknown versions or changed scripts. migrate runs the remaining scripts in order, records
 * each one, then validates. model builds the entity manager factory that validation starts and
 * closes again.
 */
package ch.horizon.app.desktop;

import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.boot.model.naming.PhysicalNamingStrategySnakeCaseImpl;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * Verwaltet die lokale Schemahistorie und validiert das Hibernate-Datenmodell.
 */
public final class DesktopSchema {

    /**
     * Packages scanned for entity classes; validation only compares entities found in these
     * packages.
     */
    static final String[] ENTITY_PACKAGES = {
            "ch.horizon.tenant.model", "ch.horizon.user.model", "ch.horizon.partner.model",
            "ch.horizon.customer.model", "ch.horizon.finance.model", "ch.horizon.subscription.model",
            "ch.horizon.system.model"};
    /**
     * Classpath locations of the migration scripts in order; a script's version is its one-based
     * position, so recorded checksums only keep matching while entries are appended at the end.
     */
    private final List<String> migrations;

    /**
     * Two scripts, so the current version here is 2.
     */
    public DesktopSchema() { this(List.of("desktop/schema-v1.sql", "desktop/schema-v2.sql")); }

    DesktopSchema(List<String> migrations) { this.migrations = List.copyOf(migrations); }

    int currentVersion() { return migrations.size(); }

    /**
     * Walks the history rows in ascending order while counting: rows 1,2 pass and return 2, while
     * rows 1,3 fail at 3 because the counter expects 2.
     */
    int version(DataSource source) throws Exception {
        try (Connection c = source.getConnection(); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT version, checksum FROM desktop_schema ORDER BY version")) {
            int installed = 0;
            while (r.next()) {
                int version = r.getInt(1);
                // The version > currentVersion() test runs before checksum(version), so an unknown
                // version is rejected instead of indexing past the migration list.
                if (version != ++installed || version > currentVersion()
                        || !r.getString(2).equals(checksum(version))) {
                    throw new DesktopStorageException("Der lokale Schemastand ist neuer oder inkompatibel. Bitte eine passende App-Version verwenden.");
                }
            }
            // An empty history table is refused rather than treated as version 0, so migrate is
            // never reached from here with from = 0.
            if (installed == 0) throw new DesktopStorageException("Der lokale Schemastand fehlt. Bestand unverändert.");
            return installed;
        }
    }

    /**
     * from is the installed version: from 0 runs every script, and from equal to currentVersion
     * runs none but still validates. Each script executes before its row is inserted, so a failing
     * script leaves no record while earlier versions stay recorded.
     */
    void migrate(DataSource source, int from) throws Exception {
        for (int version = from + 1; version <= currentVersion(); version++) {
            // version - 1 turns the one-based version into the list index.
            new ResourceDatabasePopulator(new ClassPathResource(migrations.get(version - 1))).execute(source);
            try (Connection c = source.getConnection();
                 PreparedStatement s = c.prepareStatement("INSERT INTO desktop_schema(version, checksum) VALUES (?, ?)")) {
                s.setInt(1, version); s.setString(2, checksum(version)); s.executeUpdate();
            }
        }
        // Runs after all scripts, so an entity/table mismatch surfaces as an exception once the
        // scripts are already applied.
        validate(source);
    }

    void validate(DataSource source) {
        var factory = model(source, Map.of("hibernate.hbm2ddl.auto", "validate"));
        // With hbm2ddl validate, starting the factory makes Hibernate compare mappings to the
        // existing tables and throw on mismatch; destroy in finally closes the factory whether or
        // not the check passed.
        try { factory.afterPropertiesSet(); } finally { factory.destroy(); }
    }

    /**
     * Returns an unstarted factory; the caller must call afterPropertiesSet and later destroy.
     * jpaProperties are added last, so they override the naming strategy and show_sql defaults.
     */
    static LocalContainerEntityManagerFactoryBean model(DataSource source, Map<String, ?> jpaProperties) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(source); factory.setPackagesToScan(ENTITY_PACKAGES);
        factory.setPersistenceUnitName("portal");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        // Snake-case naming maps a field such as birthDate to the column birth_date.
        factory.getJpaPropertyMap().put("hibernate.physical_naming_strategy",
                PhysicalNamingStrategySnakeCaseImpl.class.getName());
        factory.getJpaPropertyMap().put("hibernate.show_sql", false);
        factory.getJpaPropertyMap().putAll(jpaProperties);
        return factory;
    }

    /**
     * Hex-encoded SHA-256 of the script bytes, 64 lowercase characters; any byte change,
     * whitespace included, changes it and makes version reject the stored row.
     */
    private String checksum(int version) throws Exception {
        try (InputStream in = new ClassPathResource(migrations.get(version - 1)).getInputStream()) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        }
    }
}
