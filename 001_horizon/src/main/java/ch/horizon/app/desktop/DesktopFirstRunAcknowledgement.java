/*
 * Tracks a pending code-confirmation step through a marker file placed beside the store root.
 * requireCodeConfirmation writes the file and confirmCode deletes it.
 */
package ch.horizon.app.desktop;

import java.nio.file.Files;
import java.nio.file.Path;

final class DesktopFirstRunAcknowledgement {
  private DesktopFirstRunAcknowledgement() {}

  static void requireCodeConfirmation(Path root) {
    try {
      // writeString replaces any existing marker.
      Files.writeString(
          root.getParent().resolve("code-confirmation-required"), "pending\n");
    } catch (Exception ex) {
      throw new DesktopStorageException("Bestätigung der Codesicherung konnte nicht vorbereitet werden.");
    }
  }

  static void confirmCode(Path root) {
    try {
      // Deleting fails if the marker is already gone, and that also raises the storage error.
      Files.delete(root.getParent().resolve("code-confirmation-required"));
    } catch (Exception ex) {
      throw new DesktopStorageException("Bestätigung der Codesicherung konnte nicht gespeichert werden.");
    }
  }
}
