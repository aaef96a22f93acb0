/*
 * Keeps secrets in the macOS Keychain by running a helper executable with the action, service name
 * and account as arguments. It passes any secret on the helper's standard input and reads the
 * answer from its standard output. The service must be the main name, the authorization name or a
 * test name. create and update read the stored value back and fail unless it matches, and update
 * is refused on the main service, so main-service entries are only ever created. Every failure
 * ends as the same storage exception.
 */
package ch.horizon.app.desktop;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Stores secrets in the macOS Keychain through an external helper process. */
public final class MacOsDesktopKeychain implements DesktopKeychain {
    static final String SERVICE = "ch.horizon.finavita.desktop";
    private final Path helper;
    private final String service;

    public MacOsDesktopKeychain(Path helper) {
        this(helper, SERVICE);
    }

    MacOsDesktopKeychain(Path helper, String service) {
        if (!service.equals(SERVICE) && !service.equals(SERVICE + ".authorization")
                && !service.matches("ch\\.horizon\\.finavita\\.desktop\\.test\\.[a-f0-9-]{36}")) {
            throw new DesktopStorageException("Ungültiger Schlüsselbund-Testbereich.");
        }
        this.helper = helper.toAbsolutePath();
        this.service = service;
    }

    public static MacOsDesktopKeychain authorization(Path helper) {
        return new MacOsDesktopKeychain(helper, SERVICE + ".authorization");
    }

    @Override
    public byte[] read(String account) {
        return run("read", account, new byte[0]);
    }

    @Override
    public void create(String account, byte[] secret) {
        run("create", account, secret);
        // Reading back confirms the helper stored exactly these bytes; the copy is zeroed
        // whichever way the comparison goes.
        var actual = read(account);
        try {
            if (!Arrays.equals(actual, secret)) {
                throw unavailable();
            }
        } finally {
            Arrays.fill(actual, (byte) 0);
        }
    }

    @Override
    public void update(String account, byte[] secret) {
        if (service.equals(SERVICE)) {
            throw unavailable();
        }
        run("update", account, secret);
        var actual = read(account);
        try {
            if (!Arrays.equals(actual, secret)) {
                throw unavailable();
            }
        } finally {
            Arrays.fill(actual, (byte) 0);
        }
    }

    void deleteTest(String account) {
        run("delete-test", account, new byte[0]);
    }

    private byte[] run(String action, String account, byte[] input) {
        Process process = null;
        try {
            var identifier = account;
            // Outside the main service an account may carry a ".browser" suffix. Only the part
            // before the suffix must be a UUID, while the full account is passed to the helper.
            if (!service.equals(SERVICE) && account.endsWith(".browser")) {
                identifier = account.substring(0, account.length() - ".browser".length());
            }
            // Only canonical lower-case UUIDs pass, so the account argument cannot carry other
            // text; a malformed UUID throws IllegalArgumentException, which is caught below.
            if (!UUID.fromString(identifier).toString().equals(identifier)) {
                throw unavailable();
            }
            process = new ProcessBuilder(helper.toString(), action, service, account)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Closing standard input marks the end of the secret; read and delete-test send
            // nothing.
            try (OutputStream output = process.getOutputStream()) {
                output.write(input);
            }
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                throw unavailable();
            }
            // Asking for 129 bytes, one more than a key's 128, lets the length check catch an
            // overlong read answer.
            byte[] result = process.getInputStream().readNBytes(129);
            // && binds tighter than ||, so every action fails on a nonzero exit, and read also
            // needs exactly 128 bytes.
            if (process.exitValue() != 0 || action.equals("read") && result.length != 128) {
                Arrays.fill(result, (byte) 0);
                throw unavailable();
            }
            return result;
        } catch (IOException | IllegalArgumentException ex) {
            throw unavailable();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw unavailable();
        } finally {
            if (process != null) {
                // This also kills a helper that outlived the 30-second wait; after a normal exit
                // it has no effect.
                process.destroyForcibly();
            }
        }
    }

    private static DesktopStorageException unavailable() {
        return new DesktopStorageException("Der lokale Schlüssel ist im macOS-Schlüsselbund nicht verfügbar. Bestand unverändert; bitte entsperren oder Sicherung wiederherstellen.");
    }
}
