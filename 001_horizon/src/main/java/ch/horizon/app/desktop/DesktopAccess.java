/*
 * Controls what a desktop installation may do offline. It holds the current identity (store,
 * account, tenant, encoded grant, resume digest) loaded from DesktopIdentityStore and re-verifies
 * that grant through DesktopGrantVerifier on each use. Two records are kept in the DesktopKeychain
 * journal: a lease checkpoint keyed by store id, and a browser binding keyed by store id plus
 * ".browser". acceptOnline installs a newly issued grant and hands out a resume cookie whose
 * SHA-256 is bound to the browser; resumes checks such a cookie. mode, checkMutation and commit
 * decide from the lease, roles and entitlements whether writes are allowed.
 */
package ch.horizon.app.desktop;

import ch.horizon.core.data.base.exception.MutationDeniedException;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.Clock;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import org.springframework.security.core.context.SecurityContextHolder;

public final class DesktopAccess {
    /**
     * Reentrant because commit holds it while checkMutation calls mode, which locks again on the
     * same thread.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final DesktopIdentityStore identities;
    private final DesktopGrantVerifier verifier;
    private final DesktopKeychain journal;
    private final Clock clock;
    private final LongSupplier allocatedBytes;
    /**
     * After construction these are replaced whole under the lock, so lock-free readers such as
     * grant and resumes see a complete value.
     */
    private volatile DesktopIdentityStore.State state;
    private volatile DesktopBrowserBinding browser;

    public DesktopAccess(DesktopIdentityStore identities, DesktopGrantVerifier verifier,
                         DesktopKeychain journal, Clock clock, LongSupplier allocatedBytes) {
        this.identities = identities;
        this.verifier = verifier;
        this.journal = journal;
        this.clock = clock;
        this.allocatedBytes = allocatedBytes;
        // State must be loaded first because browserKey derives the journal key from its store id.
        this.state = identities.read();
        byte[] binding = null;
        try {
            binding = journal.read(browserKey());
            browser = DesktopBrowserBinding.decode(binding);
        } catch (DesktopStorageException | DesktopGrantException ignored) {
            browser = null;
        } finally {
            if (binding != null) Arrays.fill(binding, (byte) 0);
        }
    }

    public DesktopIdentityStore.State identity() { return state; }
    /**
     * Throws unless a grant is stored; the stored token is verified again against this store on
     * each call and must still name the same account and tenant as the state.
     */
    public DesktopGrant grant() {
        var current = state;
        if (current.accountId() == null || current.encoded() == null) {
            throw new DesktopGrantException();
        }
        var parsed = verifier.verify(current.encoded(), current.storeId());
        if (parsed.accountId() != current.accountId() || parsed.tenantId() != current.tenantId()) {
            throw new DesktopGrantException();
        }
        return parsed;
    }

    /**
     * The identity connection is opened before the lock is taken and closed after it is released;
     * any SQLException in this call becomes a DesktopGrantException.
     */
    public String acceptOnline(String encoded, boolean revocationOnly) {
        try (var identity = identities.connection()) {
            lock.lock();
            try {
                var current = state;
                var grant = verifier.verify(encoded, current.storeId());
                var checkpoint = checkpoint(current);
                // An installation bound to one account never switches to another.
                if (current.accountId() != null && grant.accountId() != current.accountId()) {
                    throw new DesktopGrantException();
                }
                // On a tenant change for the same account, a checkpoint is stored before the call
                // fails. It is built from a grant with the old account and tenant, the new dates
                // and revision, the flag set and no entitlements.
                if (current.accountId() != null && grant.tenantId() != current.tenantId()) {
                    var clear = new DesktopGrant(current.accountId(), current.tenantId(), current.storeId(), grant.grantId(), grant.issuedAt(),
                            grant.expiresAt(), true, grant.securityRevision(), grant.roles(), Map.of());
                    saveCheckpoint(current, checkpoint, DesktopLeasePolicy.acceptOnline(clear, checkpoint));
                    throw new DesktopGrantException();
                }
                // A first binding cannot start from a revoked grant, and a revocation-only call
                // accepts nothing but a revoked one.
                if (current.accountId() == null && grant.revoked()) throw new DesktopGrantException();
                if (revocationOnly && !grant.revoked()) throw new DesktopGrantException();
                identities.validateInitialBinding(identity, current);
                var updated = DesktopLeasePolicy.acceptOnline(grant, checkpoint);
                // The lease checkpoint is written before the browser binding and the identity row.
                saveCheckpoint(current, checkpoint, updated);
                // Only the SHA-256 of these 32 random bytes is stored; the raw cookie exists only
                // in the returned string.
                var cookie = new byte[32];
                new SecureRandom().nextBytes(cookie);
                try {
                    // A revocation-only update keeps the previous resume digest and binding, and
                    // returns an empty string instead of a cookie.
                    var digest = revocationOnly ? current.resumeDigest() : digest(cookie);
                    if (!revocationOnly) {
                        saveBrowser(new DesktopBrowserBinding(grant.accountId(), grant.tenantId(), digest));
                    }
                    identities.accept(identity, current, grant, encoded, digest);
                    state = new DesktopIdentityStore.State(current.storeId(), grant.accountId(), grant.tenantId(), encoded, digest);
                    // URL-safe Base64 without padding turns the 32 bytes into a 43-character
                    // token.
                    return revocationOnly ? "" : Base64.getUrlEncoder().withoutPadding().encodeToString(cookie);
                } finally {
                    Arrays.fill(cookie, (byte) 0);
                }
            } finally {
                lock.unlock();
            }
        } catch (SQLException exception) {
            throw new DesktopGrantException();
        }
    }

    /**
     * Afterwards resumes returns false because the stored resume digest becomes null; when an
     * account is bound, its browser binding keeps account and tenant but gets a zeroed digest.
     */
    public void clearResume() {
        try (var identity = identities.connection()) {
            lock.lock();
            try {
                var current = state;
                if (current.accountId() != null) {
                    saveBrowser(new DesktopBrowserBinding(current.accountId(), current.tenantId(), new byte[32]));
                }
                identities.clearResume(identity);
                state = new DesktopIdentityStore.State(current.storeId(), current.accountId(), current.tenantId(), current.encoded(), null);
            } finally { lock.unlock(); }
        } catch (SQLException exception) {
            throw new DesktopGrantException();
        }
    }

    /**
     * Returns false for a token that is not URL-safe Base64 of exactly 32 bytes, when no binding
     * or resume digest exists, or when grant throws, since every RuntimeException is caught below.
     * Otherwise the token's SHA-256 is compared with the bound digest.
     */
    public boolean resumes(String value) {
        try {
            var supplied = Base64.getUrlDecoder().decode(value);
            try {
                var current = state;
                var storedBrowser = browser;
                if (supplied.length != 32 || storedBrowser == null || current.accountId() == null || current.resumeDigest() == null) {
                    return false;
                }
                grant();
                return storedBrowser.matches(current.accountId(), current.tenantId(), digest(supplied));
            } finally {
                Arrays.fill(supplied, (byte) 0);
            }
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Advances the stored checkpoint to the clock's current instant and writes it back only if
     * observe changed it; a journal failure yields ONLINE_REQUIRED.
     */
    public DesktopLeasePolicy.Mode mode() {
        lock.lock();
        try {
            var current = state;
            var grant = grant();
            var checkpoint = checkpoint(current);
            if (checkpoint != null) {
                var updated = DesktopLeasePolicy.observe(checkpoint, clock.instant());
                if (!updated.equals(checkpoint)) {
                    var encoded = updated.encode();
                    try { journal.update(current.storeId().toString(), encoded); } finally { Arrays.fill(encoded, (byte) 0); }
                }
                checkpoint = updated;
            }
            return DesktopLeasePolicy.mode(grant, checkpoint);
        } catch (DesktopStorageException exception) {
            return DesktopLeasePolicy.Mode.ONLINE_REQUIRED;
        } finally { lock.unlock(); }
    }

    /**
     * Checks run in order: an authenticated desktop principal without ROLE_DEMO, a verified grant
     * without the DEMO role, matching account and tenant, then an ACTIVE lease and the seat and
     * storage limits.
     */
    public void checkMutation() {
        var authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !(authentication.getPrincipal() instanceof DesktopPrincipal principal)
                || !authentication.isAuthenticated() || authentication.getAuthorities().stream()
                .anyMatch(authority -> "ROLE_DEMO".equals(authority.getAuthority()))) {
            throw denied();
        }
        var current = grant();
        // Principal authorities lose their first five characters before comparison, so ROLE_ADMIN
        // must match ADMIN, and the two role sets must be equal.
        if (current.roles().contains("DEMO") || !current.roles().equals(principal.getAuthorities().stream()
                .map(authority -> authority.getAuthority().substring(5)).collect(Collectors.toSet()))) {
            throw denied();
        }
        if (principal.getModel().getId() != current.accountId()
                || principal.getModel().getTenant().getId() != current.tenantId()) {
            throw denied();
        }
        if (mode() != DesktopLeasePolicy.Mode.ACTIVE) throw denied();
        var seats = current.entitlements().get("max_users".toUpperCase(Locale.ROOT));
        // A MAX_USERS entitlement below one, such as "0", denies every write.
        if (seats != null && new BigDecimal(seats).compareTo(BigDecimal.ONE) < 0) throw denied();
        var allocated = allocatedBytes.getAsLong();
        // Limits are decimal: STORAGE_GB "2" allows 2,000,000,000 bytes, so 2,500,000,000
        // allocated bytes are denied; each unit present can deny on its own.
        for (var entitlement : new String[]{"storage_gb", "storage_mb"}) {
            var limit = current.entitlements().get(entitlement.toUpperCase(Locale.ROOT));
            var multiplier = "storage_gb".equals(entitlement) ? 1_000_000_000L : 1_000_000L;
            if (limit != null && new BigDecimal(limit).multiply(BigDecimal.valueOf(multiplier))
                    .compareTo(BigDecimal.valueOf(allocated)) < 0) {
                throw denied();
            }
        }
    }

    /**
     * The update runs under the lock, so grant and lease cannot change between the check and the
     * write.
     */
    public void commit(Runnable update) {
        lock.lock();
        try {
            checkMutation();
            update.run();
        } finally { lock.unlock(); }
    }

    public void checkFeature(String right) {
        checkAnyFeature(Set.of(right));
    }

    /**
     * At least one requested right, upper-cased, must map to the string "true" in the
     * entitlements; an empty set always throws.
     */
    public void checkAnyFeature(Set<String> rights) {
        checkMutation();
        var entitlements = grant().entitlements();
        if (rights.stream().map(right -> right.toUpperCase(Locale.ROOT))
                .noneMatch(right -> "true".equals(entitlements.get(right)))) {
            throw new MutationDeniedException("#finavita.desktop.featureUnavailable");
        }
    }

    /**
     * Creates the journal entry when no checkpoint existed before, otherwise updates it.
     */
    private void saveCheckpoint(DesktopIdentityStore.State current, DesktopCheckpoint previous, DesktopCheckpoint updated) {
        var encoded = updated.encode();
        try {
            if (previous == null) {
                journal.create(current.storeId().toString(), encoded);
            } else {
                journal.update(current.storeId().toString(), encoded);
            }
        } finally { Arrays.fill(encoded, (byte) 0); }
    }

    private String browserKey() {
        return state.storeId() + ".browser";
    }

    private void saveBrowser(DesktopBrowserBinding binding) {
        var encoded = binding.encode();
        try {
            if (browser == null) {
                journal.create(browserKey(), encoded);
            } else {
                journal.update(browserKey(), encoded);
            }
            // The cached binding changes only after the journal write has succeeded.
            browser = binding;
        } finally { Arrays.fill(encoded, (byte) 0); }
    }

    private DesktopCheckpoint checkpoint(DesktopIdentityStore.State current) {
        byte[] encoded = null;
        try {
            encoded = journal.read(current.storeId().toString());
            return DesktopCheckpoint.decode(encoded);
        } catch (DesktopStorageException absent) {
            return null;
        } finally { if (encoded != null) Arrays.fill(encoded, (byte) 0); }
    }

    private static byte[] digest(byte[] value) {
        try { return MessageDigest.getInstance("SHA-256").digest(value); }
        catch (Exception exception) { throw new DesktopGrantException(); }
    }

    private static MutationDeniedException denied() {
        return new MutationDeniedException("#finavita.desktop.readOnly");
    }
}
