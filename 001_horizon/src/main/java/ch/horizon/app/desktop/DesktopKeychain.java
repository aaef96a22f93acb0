/*
 * Stores secret bytes by account name; update is optional and throws DesktopStorageException
 * unless an implementation overrides it.
 */
package ch.horizon.app.desktop;

public interface DesktopKeychain {
    byte[] read(String account);

    void create(String account, byte[] value);

    default void update(String account, byte[] value) {
        throw new DesktopStorageException("Schlüsselbund-Aktualisierung nicht verfügbar.");
    }
}
