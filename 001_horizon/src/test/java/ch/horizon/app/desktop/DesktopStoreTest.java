/*
 * Exercises the encrypted desktop store through a shell wrapper around the keychain helper in
 * stubs/keychain. It covers first-time setup and backup through DesktopMaintenance on a faked
 * macOS home, restoring a backup on a second machine only with the right code, and upgrading an
 * older schema after an automatic backup. Each simulated machine gets its own keychain folder.
 */
package ch.horizon.app.desktop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

/** The encrypted store with the keychain stand-in of stubs/keychain. */
class DesktopStoreTest {
    @TempDir
    Path temporary;

    /** The stand-in helper, keeping its entries in a folder of its own, as one machine's keychain. */
    static Path keychain(Path folder) throws Exception {
        // Writes a wrapper script named finavita-keychain that sets FINAVITA_KEYCHAIN_DIR to this
        // folder's entries and executes the helper with all its arguments.
        var helper = Files.createDirectories(folder).resolve("finavita-keychain");
        Files.writeString(helper, "#!/bin/sh\nFINAVITA_KEYCHAIN_DIR='" + folder.resolve("entries") + "' exec '"
                + Path.of("../stubs/keychain/finavita-keychain").toAbsolutePath().normalize() + "' \"$@\"\n");
        // Owner-only read, write and execute, so the script can be run.
        Files.setPosixFilePermissions(helper, PosixFilePermissions.fromString("rwx------"));
        return helper;
    }

    static UUID storeId(DataSource source) {
        // The access table holds one row, marked singleton=1, whose store_id identifies the store.
        return new JdbcTemplate(source).queryForObject("SELECT store_id FROM desktop_access WHERE singleton=1", UUID.class);
    }

    @Test
    void maintenanceSetsUpTheMacOsStoreAndBacksItUp() throws Exception {
        var home = Files.createDirectories(temporary.resolve("home"));
        // The original values are saved so the finally block can put them back for later tests in
        // the same JVM.
        var osName = System.getProperty("os.name");
        var userHome = System.getProperty("user.home");
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("user.home", home.toString());
        System.setProperty("finavita.desktop.keychain-helper", keychain(temporary.resolve("keychain")).toString());
        try {
            // Order matters: the backup is taken of the store that setup creates.
            DesktopMaintenance.main(new String[] {"setup", temporary.resolve("code.txt").toString()});
            DesktopMaintenance.main(new String[] {"backup", temporary.resolve("backup.zip").toString()});
        } finally {
            System.setProperty("os.name", osName);
            System.setProperty("user.home", userHome);
            // Cleared rather than restored, since no earlier value was saved.
            System.clearProperty("finavita.desktop.keychain-helper");
        }
        var root = home.resolve("Library/Application Support/Finavita/storage");
        assertThat(root.resolve("CURRENT")).isRegularFile();
        // The code is 64 lower-case hex characters, and the file is readable and writable by its
        // owner only.
        assertThat(Files.readString(temporary.resolve("code.txt"))).matches("[0-9a-f]{64}");
        assertThat(Files.getPosixFilePermissions(temporary.resolve("code.txt")))
                .isEqualTo(PosixFilePermissions.fromString("rw-------"));
        assertThat(temporary.resolve("backup.zip")).isRegularFile();
        try (var store = new DesktopStore(root, new MacOsDesktopKeychain(keychain(temporary.resolve("keychain"))))) {
            var source = store.open();
            // A fresh store carries both schema versions, 1 and 2.
            assertThat(new JdbcTemplate(source).queryForList("SELECT version FROM desktop_schema ORDER BY version", Integer.class))
                    .containsExactly(1, 2);
            assertThat(storeId(source)).isNotNull();
        }
    }

    @Test
    void backupRestoresOnAnotherMachineOnlyWithItsCode() throws Exception {
        UUID original;
        try (var store = new DesktopStore(temporary.resolve("one/Finavita/storage"), new MacOsDesktopKeychain(keychain(temporary.resolve("one")))) ) {
            store.initialize(temporary.resolve("code.txt"));
            store.backup(temporary.resolve("backup.zip"));
            original = storeId(store.open());
        }
        var code = Files.readString(temporary.resolve("code.txt"));
        var root = temporary.resolve("two/Finavita/storage");
        try (var store = new DesktopStore(root, new MacOsDesktopKeychain(keychain(temporary.resolve("two"))))) {
            // Changes only the first character: "0" becomes "1" and anything else becomes "0", so
            // the code always differs.
            var wrong = (code.charAt(0) == '0' ? "1" : "0") + code.substring(1);
            assertThatThrownBy(() -> store.restore(temporary.resolve("backup.zip"), wrong.toCharArray()))
                    .isInstanceOf(DesktopStorageException.class);
            // The failed restore leaves no CURRENT file in the new location.
            assertThat(root.resolve("CURRENT")).doesNotExist();
            store.restore(temporary.resolve("backup.zip"), code.toCharArray());
            assertThat(storeId(store.open())).isEqualTo(original);
        }
    }

    @Test
    void openUpgradesAVersionOneStoreAfterBackingItUp() throws Exception {
        var root = temporary.resolve("Finavita/storage");
        var keys = new MacOsDesktopKeychain(keychain(temporary.resolve("keychain")));
        // Creates the store with only the version-one script.
        try (var store = new DesktopStore(root, keys, new DesktopSchema(List.of("desktop/schema-v1.sql")))) {
            store.initialize(temporary.resolve("code.txt"));
        }
        // Opening with the default schema must upgrade the store and keep its store id.
        try (var store = new DesktopStore(root, keys)) {
            assertThat(storeId(store.open())).isNotNull();
        }
        // The upgrade leaves exactly one backup, named with the before-upgrade- prefix.
        try (var backups = Files.list(root.resolve("backups"))) {
            assertThat(backups.map(path -> path.getFileName().toString()).toList())
                    .singleElement().asString().startsWith("before-upgrade-");
        }
    }
}
