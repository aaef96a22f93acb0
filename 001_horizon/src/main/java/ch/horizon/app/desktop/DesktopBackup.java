/*
 * Packs the database file and its storage key material into a ZIP backup, and restores it. The
 * archive holds the raw database next to a PKCS12 keystore. The keystore is protected by a
 * 64-character code taken from the second half of the material, and holds the material and a
 * SHA-256 of the database as secret entries. read extracts both entries and opens the keystore
 * with the supplied code. It returns the material only if the code, the material format and the
 * database hash all match.
 */
package ch.horizon.app.desktop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.spec.SecretKeySpec;

final class DesktopBackup {
    /**
     * A 4 GiB cap on the database copy, applied when writing and when restoring.
     */
    private static final long MAX_DATABASE_BYTES = 4L * 1024 * 1024 * 1024;

    private DesktopBackup() {}

    /**
     * The material needs at least 128 bytes, since code reads indices 64 to 127. The database is
     * hashed before it is copied; if it changes in between, the stored hash no longer matches and
     * read rejects the archive.
     */
    static void write(Path database, byte[] material, OutputStream output) throws Exception {
        var code = code(material);
        var protection = new KeyStore.PasswordProtection(code);
        try {
            var container = KeyStore.getInstance("PKCS12");
            container.load(null, code);
            container.setEntry("finavita-storage", new KeyStore.SecretKeyEntry(new SecretKeySpec(material, "HmacSHA256")), protection);
            container.setEntry("database-sha256", new KeyStore.SecretKeyEntry(new SecretKeySpec(digest(database), "HmacSHA256")), protection);
            var encrypted = new ByteArrayOutputStream();
            container.store(encrypted, code);
            try (var zip = new ZipOutputStream(output)) {
                zip.putNextEntry(new ZipEntry("keys.p12"));
                zip.write(encrypted.toByteArray());
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("finavita.mv.db"));
                try (var input = Files.newInputStream(database)) {
                    copy(input, zip, MAX_DATABASE_BYTES);
                }
                zip.closeEntry();
            }
        } finally {
            // Clears the code characters and destroys the password protection even if writing
            // fails.
            Arrays.fill(code, '\0');
            protection.destroy();
        }
    }

    static byte[] read(Path archive, char[] code, Path database) throws Exception {
        // A code of any length other than 64 is rejected before the archive is opened.
        if (code.length != 64) throw invalid();
        byte[] keyContainer = null;
        var databaseExtracted = false;
        try (var zip = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            var count = 0;
            while ((entry = zip.getNextEntry()) != null) {
                count++;
                // Accepts at most two file entries, each name only once; keys.p12 is capped at 64
                // KiB.
                if (count > 2 || entry.isDirectory()) throw invalid();
                if (entry.getName().equals("keys.p12") && keyContainer == null) {
                    var output = new ByteArrayOutputStream();
                    copy(zip, output, 64 * 1024);
                    keyContainer = output.toByteArray();
                } else if (entry.getName().equals("finavita.mv.db") && !databaseExtracted) {
                    try (var output = Files.newOutputStream(database)) {
                        copy(zip, output, MAX_DATABASE_BYTES);
                    }
                    databaseExtracted = true;
                } else {
                    throw invalid();
                }
            }
        }
        if (!databaseExtracted || keyContainer == null) throw invalid();
        var container = KeyStore.getInstance("PKCS12");
        container.load(new ByteArrayInputStream(keyContainer), code);
        // Exactly two entries must exist: the material and the database hash.
        if (container.size() != 2) throw invalid();
        var material = container.getKey("finavita-storage", code).getEncoded();
        try {
            // The material must be 128 lowercase hex characters whose second half equals the code,
            // and the extracted database must hash to the stored value.
            if (!validMaterial(material) || !Arrays.equals(code, code(material))
                    || !MessageDigest.isEqual(digest(database), container.getKey("database-sha256", code).getEncoded())) {
                throw invalid();
            }
            // The caller gets a copy; the decoded key bytes are wiped.
            return material.clone();
        } finally { Arrays.fill(material, (byte) 0); }
    }

    /**
     * Accepts exactly 128 ASCII bytes from 0-9 and a-f; uppercase hex is rejected.
     */
    static boolean validMaterial(byte[] value) {
        if (value.length != 128) return false;
        for (var symbol : value) {
            if ((symbol < '0' || symbol > '9') && (symbol < 'a' || symbol > 'f')) return false;
        }
        return true;
    }

    static char[] code(byte[] material) {
        var value = new char[64];
        // Each byte becomes one char, so material bytes 64 to 127 form the code.
        for (var index = 0; index < value.length; index++) value[index] = (char) material[index + 64];
        return value;
    }

    private static byte[] digest(Path database) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (var input = Files.newInputStream(database)) {
            var buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return digest.digest();
    }

    private static void copy(InputStream input, OutputStream output, long limit) throws Exception {
        var buffer = new byte[64 * 1024];
        var total = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            // The limit is checked before writing, so a chunk that crosses it is never written; a
            // total exactly at the limit passes.
            if (total > limit) throw invalid();
            output.write(buffer, 0, read);
        }
    }

    private static DesktopStorageException invalid() {
        return new DesktopStorageException("Sicherung oder Wiederherstellungscode ungültig. Bestand unverändert.");
    }
}
