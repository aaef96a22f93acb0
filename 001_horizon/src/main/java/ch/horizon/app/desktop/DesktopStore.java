/*
 * Keeps the application's H2 database, encrypted with per-generation key material, in a storage
 * root of UUID-named generation directories, where the file CURRENT names the active one. A file
 * lock on storage.lock is held from construction until close, which keeps a second instance off
 * the root, and the operation lock serializes the instance methods. initialize, restore and an
 * upgrade in open each build a fresh stage directory, store its material in the keychain under the
 * directory's name, and then publish it by atomically replacing CURRENT. discardUnlessActive then
 * deletes the stage unless it became active. Maintenance calls pass through writable, which
 * refuses them once open has handed a pool to the application or close has run.
 */
package ch.horizon.app.desktop;

import ch.horizon.core.service.security.DemoAccess;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Manages the generations of the encrypted desktop database under a locked storage root. */
public final class DesktopStore implements AutoCloseable {
    /**
     * Serializes the instance methods, so stage creation, publishing and the handedToApp and
     * closed flags are never changed by two threads at once.
     */
    private final ReentrantLock operation = new ReentrantLock();
    private final Path root;
    private final DesktopKeychain keychain;
    private final DesktopSchema schema;
    /**
     * Stays open together with lock until close, because closing the channel would also release
     * the lock.
     */
    private final FileChannel lockChannel;
    private final FileLock lock;
    /**
     * Created by open and closed by close; it is null until open succeeds.
     */
    private HikariDataSource applicationPool;
    /**
     * Set once open returns a pool; after that, writable refuses every further maintenance call on
     * this instance.
     */
    private boolean handedToApp;
    private boolean closed;

    public DesktopStore(Path root, DesktopKeychain keychain) {
        this(root, keychain, new DesktopSchema());
    }

    /**
     * Any failure, including a lock already held, closes whatever was acquired and becomes the
     * same storage exception, so a half-built instance never escapes.
     */
    DesktopStore(Path root, DesktopKeychain keychain, DesktopSchema schema) {
        this.keychain = keychain;
        this.schema = schema;
        FileChannel channel = null;
        FileLock acquired = null;
        try {
            // The path later becomes part of the H2 URL built by source, where a semicolon would
            // start another setting, so such roots are refused along with symbolic links.
            if (Files.isSymbolicLink(root) || root.toString().contains(";")) {
                throw failure();
            }
            Files.createDirectories(root,
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
            this.root = root.toRealPath();
            // createDirectories applies the attribute only to directories it creates, so an
            // existing root is narrowed to owner-only access here as well.
            Files.setPosixFilePermissions(this.root, PosixFilePermissions.fromString("rwx------"));
            channel = FileChannel.open(this.root.resolve("storage.lock"), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            // tryLock returns null when another process holds the lock; a lock already held inside
            // this JVM throws instead, and the catch below maps both cases to the same error.
            acquired = channel.tryLock();
            if (acquired == null) {
                throw failure();
            }
            lockChannel = channel;
            lock = acquired;
        } catch (Exception ex) {
            try {
                if (acquired != null) {
                    acquired.close();
                }
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException ignored) {
            }
            throw new DesktopStorageException("Der lokale Speicher ist nicht verfügbar oder bereits geöffnet. Bitte Finavita beenden und erneut versuchen.");
        }
    }

    public static Path defaultRoot() {
        if (!System.getProperty("os.name").startsWith("Mac")) {
            throw new DesktopStorageException("Desktop-Speicher wird derzeit nur auf macOS unterstützt.");
        }
        return Path.of(System.getProperty("user.home"),
                "Library", "Application Support", "Finavita", "storage");
    }

    /**
     * Creates the first generation in a root that holds nothing but storage.lock, and writes the
     * recovery half of the new material to recoveryCodeFile. The code file and keychain entry are
     * written before publish, so CURRENT never names a generation whose key is missing.
     */
    public void initialize(Path recoveryCodeFile) {
        operation.lock();
        try {
            writable();
            var material = newMaterial();
            try {
                if (Files.exists(root.resolve("CURRENT"), LinkOption.NOFOLLOW_LINKS)) {
                    throw failure();
                }
                try (var paths = Files.list(root)) {
                    if (paths.anyMatch(path -> !path.getFileName().toString().equals("storage.lock"))) {
                        throw failure();
                    }
                }
                var requested = recoveryCodeFile.toAbsolutePath().normalize();
                // Only the parent is resolved to a real path, so the parent must exist while the
                // file itself must not; a missing parent makes toRealPath throw, which ends as
                // failure.
                var codeFile = requested.getParent().toRealPath().resolve(requested.getFileName());
                // Refuses a code file anywhere under the root's parent (for the default root, the
                // Finavita folder), inside a Git working tree or app bundle, or at a path that
                // already exists.
                if (codeFile.startsWith(root.getParent())
                        || unsafeCodeDirectory(codeFile.getParent())
                        || Files.exists(codeFile, LinkOption.NOFOLLOW_LINKS)) {
                    throw failure();
                }
                var stage = stage();
                try {
                    // Version 0 with create set to true omits IFEXISTS, so H2 creates the database
                    // file and the schema is migrated from nothing.
                    schema.migrate(source(stage, material, false, true), 0);
                    try (FileChannel output = FileChannel.open(codeFile, Set.of(StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS),
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))) {
                        // Bytes 64 to 127 are the recovery half; source uses only bytes 0 to 63 as
                        // the database key, so the two halves never overlap.
                        var buffer = ByteBuffer.wrap(material, 64, 64);
                        while (buffer.hasRemaining()) {
                            output.write(buffer);
                        }
                        output.force(true);
                    }
                    // Forcing the parent directory makes the new directory entry durable, not just
                    // the file contents.
                    try (FileChannel directory = FileChannel.open(codeFile.getParent(), StandardOpenOption.READ)) {
                        directory.force(true);
                    }
                    // The account is the stage directory name, which is the name secret later
                    // looks up once CURRENT names this directory.
                    keychain.create(stage.getFileName().toString(), material);
                    publish(stage);
                } finally {
                    discardUnlessActive(stage);
                }
            } catch (Exception ex) {
                throw safe(ex);
            } finally {
                Arrays.fill(material, (byte) 0);
            }
        } finally {
            operation.unlock();
        }
    }

    /**
     * Returns a pooled data source for the application after bringing the active generation to the
     * current schema version. Afterwards this instance accepts no more maintenance until it is
     * closed, and a second call to open is refused too.
     */
    public DataSource open() {
        operation.lock();
        try {
            writable();
            byte[] material = null;
            try {
                var active = active();
                material = secret(active);
                int version = schema.version(source(active, material, true, false));
                // Example: a stored version of 3 with currentVersion 5 first writes a
                // before-upgrade archive and then migrates a copy from 3. The old generation stays
                // untouched, and CURRENT moves only when publish succeeds.
                if (version < schema.currentVersion()) {
                    var backups = root.resolve("backups");
                    Files.createDirectories(backups);
                    backupFile(active, material, backups.resolve("before-upgrade-" + UUID.randomUUID() + ".zip"));
                    var stage = stage();
                    try {
                        Files.copy(database(active), database(stage));
                        schema.migrate(source(stage, material, false, false), version);
                        // The same material is stored again under the new directory name, because
                        // keys are looked up by generation name.
                        keychain.create(stage.getFileName().toString(), material);
                        publish(stage);
                        active = stage;
                    } finally {
                        discardUnlessActive(stage);
                    }
                }
                schema.validate(source(active, material, true, false));
                var connection = source(active, material, false, false);
                var pool = new HikariConfig();
                pool.setJdbcUrl(connection.getUrl());
                pool.setUsername(connection.getUsername());
                pool.setPassword(connection.getPassword());
                pool.setPoolName("finavita-desktop");
                // The pool holds up to four connections with one kept idle. They use the URL and
                // doubled-key password from source, without the read-only setting.
                pool.setMaximumPoolSize(4);
                pool.setMinimumIdle(1);
                applicationPool = new HikariDataSource(pool);
                handedToApp = true;
                return new DesktopDataSource(applicationPool);
            } catch (Exception ex) {
                throw safe(ex);
            } finally {
                if (material != null) {
                    Arrays.fill(material, (byte) 0);
                }
            }
        } finally {
            operation.unlock();
        }
    }

    /**
     * Reports the size of the active generation's database file. It skips writable, so it still
     * works after open has handed out a pool.
     */
    public long allocatedBytes() {
        operation.lock();
        try {
            return Files.size(database(active()));
        } catch (IOException ex) {
            throw failure();
        } finally {
            operation.unlock();
        }
    }

    /**
     * The read-only version and validate calls make the backup fail, before any archive is
     * written, for a database this code cannot read or check.
     */
    public void backup(Path destination) {
        operation.lock();
        try {
            writable();
            byte[] material = null;
            try {
                var active = active();
                material = secret(active);
                schema.version(source(active, material, true, false));
                schema.validate(source(active, material, true, false));
                backupFile(active, material, destination);
            } catch (Exception ex) {
                throw safe(ex);
            } finally {
                if (material != null) {
                    Arrays.fill(material, (byte) 0);
                }
            }
        } finally {
            operation.unlock();
        }
    }

    /**
     * Unpacks the archive into a new stage, taking the key material from it, migrates the copy if
     * it is older, validates it and only then publishes it. The caller's recoveryCode is zeroed
     * whether or not this succeeds.
     */
    public void restore(Path archive, char[] recoveryCode) {
        operation.lock();
        try {
            writable();
            byte[] material = null;
            Path stage = null;
            try {
                stage = stage();
                material = DesktopBackup.read(archive, recoveryCode, database(stage));
                int version = schema.version(source(stage, material, true, false));
                if (version < schema.currentVersion()) {
                    schema.migrate(source(stage, material, false, false), version);
                }
                schema.validate(source(stage, material, true, false));
                keychain.create(stage.getFileName().toString(), material);
                publish(stage);
            } catch (Exception ex) {
                throw safe(ex);
            } finally {
                Arrays.fill(recoveryCode, '\0');
                if (material != null) {
                    Arrays.fill(material, (byte) 0);
                }
                if (stage != null) {
                    discardUnlessActive(stage);
                }
            }
        } finally {
            operation.unlock();
        }
    }

    /**
     * Writes the archive to a temporary file beside the target. It then proves the archive can be
     * read back with the recovery code into a scratch stage and yields the same material, and only
     * then links it to the target name.
     */
    private void backupFile(Path active, byte[] material, Path destination) throws Exception {
        var target = destination.toAbsolutePath().normalize();
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw failure();
        }
        var temporary = Files.createTempFile(target.getParent(), ".finavita-backup-", ".partial",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                DesktopBackup.write(database(active), material, output);
            }
            force(temporary);
            var verification = stage();
            byte[] verified = null;
            // Uses the recovery code that DesktopBackup.code derives from material, which is the
            // code a restore would receive.
            var recovery = DesktopBackup.code(material);
            try {
                verified = DesktopBackup.read(temporary, recovery, database(verification));
                if (!Arrays.equals(material, verified)) {
                    throw failure();
                }
                // Opening the read-back copy checks that the decrypted database file is usable,
                // not just that the key matched.
                schema.version(source(verification, verified, true, false));
            } finally {
                Arrays.fill(recovery, '\0');
                if (verified != null) {
                    Arrays.fill(verified, (byte) 0);
                }
                discardUnlessActive(verification);
            }
            // createLink fails if the target now exists, so an existing file is never overwritten;
            // deleting the temporary name afterwards leaves only the target.
            Files.createLink(target, temporary);
            try (FileChannel directory = FileChannel.open(target.getParent(), StandardOpenOption.READ)) {
                directory.force(true);
            }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Walks from directory up to the filesystem root. For example, /work/repo/docs is refused when
     * /work/repo/.git exists, and so is any path under a directory whose name ends in .app.
     */
    private static boolean unsafeCodeDirectory(Path directory) {
        for (var parent = directory; parent != null; parent = parent.getParent()) {
            if (Files.exists(parent.resolve(".git"), LinkOption.NOFOLLOW_LINKS)
                    || (parent.getFileName() != null && parent.getFileName().toString().endsWith(".app"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The keychain account is the generation directory name. Material that fails validMaterial is
     * zeroed before the failure is thrown.
     */
    private byte[] secret(Path generation) {
        var material = keychain.read(generation.getFileName().toString());
        if (!DesktopBackup.validMaterial(material)) {
            Arrays.fill(material, (byte) 0);
            throw failure();
        }
        return material;
    }

    /**
     * Accepts CURRENT only as a regular file of exactly 36 bytes, the length of a canonical UUID
     * string, and only if it names an existing generation directory that contains a database file.
     */
    private Path active() throws IOException {
        var pointer = root.resolve("CURRENT");
        if (!Files.isRegularFile(pointer, LinkOption.NOFOLLOW_LINKS) || Files.size(pointer) != 36) {
            throw failure();
        }
        String name = Files.readString(pointer, StandardCharsets.US_ASCII);
        // The round trip rejects names that UUID.fromString accepts but prints differently, such
        // as upper-case hex, so only the lower-case form created by stage matches.
        if (!UUID.fromString(name).toString().equals(name)) {
            throw failure();
        }
        var generation = root.resolve(name);
        if (!Files.isDirectory(generation, LinkOption.NOFOLLOW_LINKS)
                || !Files.isRegularFile(database(generation), LinkOption.NOFOLLOW_LINKS)) {
            throw failure();
        }
        return generation;
    }

    /**
     * createDirectory fails if the random name already exists instead of reusing it.
     */
    private Path stage() throws IOException {
        return Files.createDirectory(root.resolve(UUID.randomUUID().toString()),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
    }

    /**
     * Order matters here. The database file and stage directory are forced to disk before CURRENT
     * changes, and the new pointer is forced before the atomic rename, so after a crash CURRENT
     * names either the old generation or the fully written new one.
     */
    private void publish(Path stage) throws IOException {
        force(database(stage));
        try (FileChannel directory = FileChannel.open(stage, StandardOpenOption.READ)) {
            directory.force(true);
        }
        var pointer = Files.createTempFile(root, "current-", ".partial");
        try {
            Files.writeString(pointer, stage.getFileName().toString(), StandardCharsets.US_ASCII);
            force(pointer);
            Files.move(pointer, root.resolve("CURRENT"), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            try (FileChannel directory = FileChannel.open(root, StandardOpenOption.READ)) {
                directory.force(true);
            }
        } finally {
            // After a successful move the temporary name is already gone; this only removes a
            // pointer left by a failed write or move.
            Files.deleteIfExists(pointer);
        }
    }

    /**
     * Deletes only the files directly inside the stage and then the directory. Any error is
     * ignored and leaves the stage in place, including an unreadable CURRENT that makes active
     * throw.
     */
    private void discardUnlessActive(Path stage) {
        try {
            if (Files.exists(root.resolve("CURRENT")) && active().equals(stage)) {
                return;
            }
            try (var files = Files.list(stage)) {
                for (var file : files.toList()) {
                    Files.delete(file);
                }
            }
            Files.delete(stage);
        } catch (Exception ignored) {
        }
    }

    /**
     * H2's CIPHER mode takes the file password and the user password separated by a space, so the
     * first 64 material bytes serve as both.
     */
    private static DriverManagerDataSource source(Path generation, byte[] material, boolean readOnly, boolean create) {
        String key = new String(material, 0, 64, StandardCharsets.US_ASCII);
        var url = "jdbc:h2:file:" + generation.resolve("finavita").toAbsolutePath()
                + ";CIPHER=AES;DB_CLOSE_ON_EXIT=FALSE;TRACE_LEVEL_FILE=0;TRACE_LEVEL_SYSTEM_OUT=0"
                + (create ? "" : ";IFEXISTS=TRUE") + (readOnly ? ";ACCESS_MODE_DATA=r" : ";WRITE_DELAY=0");
        return new DriverManagerDataSource(url, "finavita", key + " " + key);
    }

    private static Path database(Path generation) {
        return generation.resolve("finavita.mv.db");
    }

    /**
     * Hex-encodes 64 random bytes into 128 lower-case ASCII characters: the first 64 are the
     * database key and the last 64 are the recovery half.
     */
    private static byte[] newMaterial() {
        var random = new byte[64];
        new SecureRandom().nextBytes(random);
        try {
            return HexFormat.of().formatHex(random).getBytes(StandardCharsets.US_ASCII);
        } finally {
            Arrays.fill(random, (byte) 0);
        }
    }

    /**
     * Maintenance needs the demo-mode write permission and an instance that is neither closed nor
     * serving the application.
     */
    private void writable() {
        DemoAccess.checkWriteAllowed();
        if (closed || handedToApp) {
            throw new DesktopStorageException("Speicherwartung benötigt eine vollständig beendete Anwendung.");
        }
    }

    private static void force(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            channel.force(true);
        }
    }

    /**
     * Keeps a storage exception's own message and replaces anything else with the generic failure,
     * so callers only ever see these messages.
     */
    private static DesktopStorageException safe(Exception ex) {
        return ex instanceof DesktopStorageException storage ? storage : failure();
    }

    private static DesktopStorageException failure() {
        return new DesktopStorageException("Lokaler Speicher konnte nicht geprüft werden. Bestand unverändert; Ersteinrichtung oder geprüfte Wiederherstellung erforderlich.");
    }

    /**
     * Only the first call closes the application pool and releases the file lock and its channel;
     * later calls return at once.
     */
    @Override
    public void close() {
        operation.lock();
        try {
            if (closed) {
                return;
            }
            closed = true;
            if (applicationPool != null) {
                applicationPool.close();
            }
            lock.close();
            lockChannel.close();
        } catch (IOException ex) {
            throw failure();
        } finally {
            operation.unlock();
        }
    }
}
