/*
 * Runs storage actions from the command line. It takes an action and a path, reads the keychain
 * helper location from a system property, opens the default store, and calls setup, backup or
 * restore. Try-with-resources closes the store even when an action throws.
 */
package ch.horizon.app.desktop;

import java.nio.file.Path;

public final class DesktopMaintenance {

    private DesktopMaintenance() {
    }

    public static void main(String[] args) {
        // Exactly two arguments are required. Anything else fails with a usage message.
        if (args.length != 2) {
            throw new DesktopStorageException("Aufruf: setup <separate-Code-Datei> | backup <neue-ZIP-Datei> | "
                    + "restore <ZIP-Datei>");
        }
        var helperPath = System.getProperty("finavita.desktop.keychain-helper");
        if (helperPath == null || helperPath.isBlank()) {
            throw new DesktopStorageException("macOS-Schlüsselbundhelfer fehlt.");
        }
        try (var store = new DesktopStore(DesktopStore.defaultRoot(),
                new MacOsDesktopKeychain(Path.of(helperPath)))) {
            // The target path is parsed and the store is opened before the action name is checked,
            // so an unknown action still opens the store first.
            var target = Path.of(args[1]);
            switch (args[0]) {
                case "setup" -> store.initialize(target);
                case "backup" -> store.backup(target);
                case "restore" -> {
                    // System.console() returns null when no interactive terminal is attached, and
                    // restore refuses to run then.
                    var console = System.console();
                    if (console == null) {
                        throw new DesktopStorageException(
                                "Wiederherstellung benötigt ein Terminal mit verdeckter Eingabe.");
                    }
                    char[] setupCode = console.readPassword("Separat aufbewahrter Wiederherstellungscode: ");
                    // readPassword returns null at end of input, which is treated as a
                    // cancellation before anything is restored.
                    if (setupCode == null) {
                        throw new DesktopStorageException("Wiederherstellung abgebrochen. Bestand unverändert.");
                    }
                    store.restore(target, setupCode);
                }
                default -> throw new DesktopStorageException("Unbekannte Speicheraktion.");
            }
        }
    }
}
