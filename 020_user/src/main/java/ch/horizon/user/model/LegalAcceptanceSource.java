/*
 * Tells where an acceptance record came from, persisted by constant name.
 */
package ch.horizon.user.model;

public enum LegalAcceptanceSource {
    REGISTRATION,
    ADMIN_BACKFILL
}
