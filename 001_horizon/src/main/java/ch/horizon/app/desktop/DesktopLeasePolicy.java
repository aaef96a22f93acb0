/*
 * Holds stateless rules for a desktop access grant that can also be used offline. acceptOnline
 * turns a grant received online into a fresh checkpoint. observe moves the checkpoint's observed
 * time forward and flags the clock when it goes backwards. mode classifies a grant against its
 * checkpoint. Checkpoints are never changed in place; each step returns a new one.
 */
package ch.horizon.app.desktop;

import java.time.Duration;
import java.time.Instant;

public final class DesktopLeasePolicy {

    /**
     * The clock may go back by up to two minutes before the checkpoint is flagged.
     */
    private static final Duration CLOCK_TOLERANCE = Duration.ofMinutes(2);

    public enum Mode { ACTIVE, EXPIRED, REVOKED, CLOCK_ROLLBACK, ONLINE_REQUIRED }

    private DesktopLeasePolicy() { }

    /**
     * Rejects a grant for another account or tenant, or one issued earlier. Because && binds
     * tighter than ||, a grant with the same issue time is accepted only if it turns a non-revoked
     * checkpoint into a revoked one. The new checkpoint starts observing at the issue time with
     * the clock flag cleared.
     */
    public static DesktopCheckpoint acceptOnline(DesktopGrant grant, DesktopCheckpoint existing) {
        if (existing != null && (grant.accountId() != existing.accountId()
                || grant.tenantId() != existing.tenantId()
                || grant.issuedAt().isBefore(existing.issuedAt())
                || grant.issuedAt().equals(existing.issuedAt())
                        && (!grant.revoked() || existing.revoked()))) {
            throw new DesktopGrantException();
        }
        return new DesktopCheckpoint(grant.accountId(), grant.tenantId(), grant.grantId(),
                grant.issuedAt(), grant.issuedAt(), grant.revoked(), false);
    }

    public static DesktopCheckpoint observe(DesktopCheckpoint checkpoint, Instant now) {
        // With observedAt at 10:00, a current time of 9:57 gives 9:59, which is before 10:00, so
        // the clock is flagged. A current time of 9:59 gives 10:01, which is not flagged.
        boolean rollback = now.plus(CLOCK_TOLERANCE).isBefore(checkpoint.observedAt());
        // The observed time only moves forward, and once the suspicion flag is set, it stays set
        // for this checkpoint.
        Instant observed = now.isAfter(checkpoint.observedAt()) ? now : checkpoint.observedAt();
        return new DesktopCheckpoint(checkpoint.accountId(), checkpoint.tenantId(), checkpoint.grantId(),
                checkpoint.issuedAt(), observed, checkpoint.revoked(), checkpoint.clockSuspect() || rollback);
    }

    /**
     * The checks run in this order: a missing checkpoint, an account or tenant mismatch (which
     * throws), revocation, a changed grant, a clock flag, and then expiry. Expiry is measured
     * against the last observed time, not the current time.
     */
    public static Mode mode(DesktopGrant grant, DesktopCheckpoint checkpoint) {
        if (checkpoint == null) {
            return Mode.ONLINE_REQUIRED;
        }
        if (grant.accountId() != checkpoint.accountId() || grant.tenantId() != checkpoint.tenantId()) {
            throw new DesktopGrantException();
        }
        if (checkpoint.revoked() || grant.revoked()) {
            return Mode.REVOKED;
        }
        if (!grant.grantId().equals(checkpoint.grantId()) || !grant.issuedAt().equals(checkpoint.issuedAt())) {
            return Mode.ONLINE_REQUIRED;
        }
        if (checkpoint.clockSuspect()) {
            return Mode.CLOCK_ROLLBACK;
        }
        return checkpoint.observedAt().isBefore(grant.expiresAt()) ? Mode.ACTIVE : Mode.EXPIRED;
    }
}
