/*
 * Serializes a desktop grant checkpoint into a fixed 128-byte array and strictly parses it back.
 * decode accepts only the magic value, version 1, positive ids, flag bytes of 0 or 1, and zero
 * padding. It turns every failure into DesktopGrantException.
 */
package ch.horizon.app.desktop;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.UUID;

/** Fixed-size, versioned binary checkpoint of a desktop grant. */
public record DesktopCheckpoint(
    long accountId,
    long tenantId,
    UUID grantId,
    Instant issuedAt,
    Instant observedAt,
    boolean revoked,
    boolean clockSuspect) {
  private static final long MAGIC = 5064665298482320449L;

  public byte[] encode() {
    // The fields take 70 bytes: 8 for the magic, 4 for the version, 32 for ids and grant, 12 for
    // each instant and 2 for the flags. The remaining 58 bytes stay zero, which decode requires.
    var data = ByteBuffer.allocate(128);
    data.putLong(MAGIC)
        .putInt(1)
        .putLong(accountId)
        .putLong(tenantId)
        .putLong(grantId.getMostSignificantBits())
        .putLong(grantId.getLeastSignificantBits())
        .putLong(issuedAt.getEpochSecond())
        .putInt(issuedAt.getNano())
        .putLong(observedAt.getEpochSecond())
        .putInt(observedAt.getNano())
        .put((byte) (revoked ? 1 : 0))
        .put((byte) (clockSuspect ? 1 : 0));
    return data.array();
  }

  public static DesktopCheckpoint decode(byte[] encoded) {
    try {
      if (encoded.length != 128) {
        throw new DesktopGrantException();
      }
      var data = ByteBuffer.wrap(encoded);
      // The condition short-circuits, so the version int is read only after the magic matches.
      if (data.getLong() != MAGIC || data.getInt() != 1) {
        throw new DesktopGrantException();
      }
      long account = data.getLong();
      long tenant = data.getLong();
      var grant = new UUID(data.getLong(), data.getLong());
      var issued = Instant.ofEpochSecond(data.getLong(), data.getInt());
      var observed = Instant.ofEpochSecond(data.getLong(), data.getInt());
      byte revoked = data.get();
      byte suspect = data.get();
      if (account <= 0
          || tenant <= 0
          || revoked < 0
          || revoked > 1
          || suspect < 0
          || suspect > 1) {
        throw new DesktopGrantException();
      }
      // Only zero padding is accepted after the fixed fields.
      while (data.hasRemaining()) {
        if (data.get() != 0) {
          throw new DesktopGrantException();
        }
      }
      return new DesktopCheckpoint(
          account, tenant, grant, issued, observed, revoked == 1, suspect == 1);
    } catch (RuntimeException ex) {
      throw new DesktopGrantException();
    }
  }

  @Override
  public String toString() {
    // The string form shows no field values.
    return "DesktopCheckpoint[redacted]";
  }
}
