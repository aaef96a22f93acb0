/*
 * Immutable record of a desktop grant: ids, validity window, revocation, security revision, roles,
 * entitlements and preferences. A shorter constructor supplies default preferences.
 */
package ch.horizon.app.desktop;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public record DesktopGrant(
    long accountId,
    long tenantId,
    UUID storeId,
    UUID grantId,
    Instant issuedAt,
    Instant expiresAt,
    boolean revoked,
    long securityRevision,
    Set<String> roles,
    Map<String, String> entitlements,
    Map<String, String> preferences) {
  public DesktopGrant {
    // copyOf makes unmodifiable copies, so later changes to the caller's collections don't reach
    // the grant; null collections, elements, keys or values throw NullPointerException.
    roles = Set.copyOf(roles);
    entitlements = Map.copyOf(entitlements);
    preferences = Map.copyOf(preferences);
  }

  public DesktopGrant(
      long accountId,
      long tenantId,
      UUID storeId,
      UUID grantId,
      Instant issuedAt,
      Instant expiresAt,
      boolean revoked,
      long securityRevision,
      Set<String> roles,
      Map<String, String> entitlements) {
    this(
        accountId,
        tenantId,
        storeId,
        grantId,
        issuedAt,
        expiresAt,
        revoked,
        securityRevision,
        roles,
        entitlements,
        Map.of("language", "de", "country", "CH", "currency", "CHF"));
  }

  @Override
  public String toString() {
    return "DesktopGrant[redacted]";
  }
}
