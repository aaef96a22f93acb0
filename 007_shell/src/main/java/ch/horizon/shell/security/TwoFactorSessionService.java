/*
 * Keeps the two-factor state of the signed-in user in the session. This covers which user passed
 * the second factor and the confirmation timestamp it was checked against, a route to return to
 * afterwards, a one-shot profile-setup re-authentication flag, and per-user setup secrets that
 * expire after ten minutes. Verification is written to both the Vaadin session and the underlying
 * HTTP session, and isVerified reads the Vaadin session first and the HTTP session second. Pending
 * secrets and the re-authentication flag live only in the Vaadin session. A tracked key set lets
 * clear() remove every pending secret. Intended route and re-authentication flag are read once and
 * then nulled.
 */
package ch.horizon.shell.security;

import ch.horizon.user.model.User;

import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;

import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TwoFactorSessionService {

    /**
     * A secret stored at time t expires at t plus ten minutes, and isExpired already reports true
     * at exactly that instant.
     */
    private static final Duration PENDING_SETUP_SECRET_TTL = Duration.ofMinutes(10);
    private static final String VERIFIED_USER_ID = "horizon.two-factor.verified-user-id";
    /**
     * Holds the user's confirmation timestamp as epoch milliseconds, so a later change of the
     * user's confirmation makes the stored value stop matching.
     */
    private static final String VERIFIED_CONFIRMED_AT = "horizon.two-factor.verified-confirmed-at";
    private static final String INTENDED_ROUTE = "horizon.two-factor.intended-route";
    private static final String PROFILE_SETUP_REAUTH_USER_ID = "horizon.two-factor.profile-setup-reauth-user-id";
    /**
     * Each user gets an own attribute, prefix plus id, so a user with id 42 has the key ending in
     * ".42".
     */
    private static final String PENDING_SETUP_SECRET_PREFIX = "horizon.two-factor.pending-setup-secret.";
    /**
     * Names the session attribute holding the set of all pending-secret keys written so far, which
     * clear() needs to find them.
     */
    private static final String PENDING_SETUP_SECRET_KEYS = "horizon.two-factor.pending-setup-secret-keys";

    /**
     * Used for secret expiry only; the package-private constructor lets a fixed clock be passed
     * in.
     */
    private final Clock clock;

    public TwoFactorSessionService() {
        this(Clock.systemUTC());
    }

    TwoFactorSessionService(Clock clock) {
        this.clock = clock;
    }

    /**
     * A Vaadin session that says yes wins; otherwise the current request's HTTP session is
     * checked, taken with getSession(false) so no session is created just to answer false.
     */
    public boolean isVerified(User user) {
        var uiSession = VaadinSession.getCurrent();
        if (uiSession != null && isVerified(user, uiSession::getAttribute)) {
            return true;
        }

        var servletRequest = VaadinServletRequest.getCurrent();
        return servletRequest != null && isVerified(user, servletRequest.getHttpServletRequest().getSession(false));
    }

    public boolean isVerified(User user, HttpSession session) {
        // A missing HTTP session becomes a null reader, which the private check answers with
        // false.
        return isVerified(user, session == null ? null : session::getAttribute);
    }

    /**
     * The reader lets one check run against either a Vaadin session or an HTTP session.
     */
    private boolean isVerified(User user, SessionAttributeReader session) {
        if (session == null || user == null || user.getId() == null) {
            return false;
        }

        // The verification only holds while the user's two-factor confirmation timestamp is unchanged
        var verifiedAt = session.getAttribute(VERIFIED_CONFIRMED_AT);
        // A user with no confirmation timestamp is never verified, and the stored id must be equal
        // to the user's id, including its type.
        return user.getId().equals(session.getAttribute(VERIFIED_USER_ID))
                && user.getTwoFactorConfirmedAt() != null
                && twoFactorConfirmedAtEpochMillis(user.getTwoFactorConfirmedAt()).equals(verifiedAtEpochMillis(verifiedAt));
    }

    /**
     * The Vaadin and HTTP writes are independent, so with no Vaadin session the HTTP session is
     * still marked; a successful verification also drops the user's pending setup secret.
     */
    public void markVerified(User user) {
        var uiSession = VaadinSession.getCurrent();
        if (uiSession != null && user != null && user.getId() != null && user.getTwoFactorConfirmedAt() != null) {
            uiSession.setAttribute(VERIFIED_USER_ID, user.getId());
            uiSession.setAttribute(VERIFIED_CONFIRMED_AT, twoFactorConfirmedAtEpochMillis(user.getTwoFactorConfirmedAt()));
            clearPendingSetupSecret(user);
        }

        var servletRequest = VaadinServletRequest.getCurrent();
        var httpSession = servletRequest == null ? null : servletRequest.getHttpServletRequest().getSession(false);
        markVerified(user, httpSession);
    }

    public void markVerified(User user, HttpSession httpSession) {
        // Nothing is stored unless the user has a confirmation timestamp, matching the rule
        // isVerified applies.
        if (httpSession != null && user != null && user.getId() != null && user.getTwoFactorConfirmedAt() != null) {
            httpSession.setAttribute(VERIFIED_USER_ID, user.getId());
            httpSession.setAttribute(VERIFIED_CONFIRMED_AT, twoFactorConfirmedAtEpochMillis(user.getTwoFactorConfirmedAt()));
        }
    }

    /**
     * An expired secret is removed when read and reported as empty. A blank secret also gives
     * empty. A plain string attribute is accepted without any expiry check.
     */
    public Optional<String> getPendingSetupSecret(User user) {
        var session = VaadinSession.getCurrent();
        if (session == null || user == null || user.getId() == null) {
            return Optional.empty();
        }

        var key = pendingSetupSecretKey(user);
        var value = session.getAttribute(key);
        if (value instanceof PendingSetupSecret pendingSetupSecret) {
            if (pendingSetupSecret.isExpired(clock)) {
                clearPendingSetupSecret(session, key);
                return Optional.empty();
            }
            return pendingSetupSecret.value().isBlank() ? Optional.empty() : Optional.of(pendingSetupSecret.value());
        }
        return value instanceof String secret && !secret.isBlank() ? Optional.of(secret) : Optional.empty();
    }

    public void setPendingSetupSecret(User user, String secret) {
        var session = VaadinSession.getCurrent();
        if (session == null || user == null || user.getId() == null) {
            return;
        }
        var key = pendingSetupSecretKey(user);
        // Passing null or blank acts as a clear, so the key set never tracks an empty secret.
        if (secret == null || secret.isBlank()) {
            clearPendingSetupSecret(session, key);
        } else {
            // Each call restarts the ten-minute window from the current clock time.
            session.setAttribute(key, new PendingSetupSecret(secret, clock.instant().plus(PENDING_SETUP_SECRET_TTL)));
            // Recording the key lets clearAllPendingSetupSecrets find it later.
            pendingSetupSecretKeys(session).add(key);
        }
    }

    public void clearPendingSetupSecret(User user) {
        var session = VaadinSession.getCurrent();
        if (session != null && user != null && user.getId() != null) {
            clearPendingSetupSecret(session, pendingSetupSecretKey(user));
        }
    }

    /**
     * The HTTP session is cleared only of the attributes this class writes there; the flag and
     * secrets exist only in the Vaadin session.
     */
    public void clear() {
        var uiSession = VaadinSession.getCurrent();
        if (uiSession != null) {
            uiSession.setAttribute(VERIFIED_USER_ID, null);
            uiSession.setAttribute(VERIFIED_CONFIRMED_AT, null);
            uiSession.setAttribute(INTENDED_ROUTE, null);
            uiSession.setAttribute(PROFILE_SETUP_REAUTH_USER_ID, null);
            clearAllPendingSetupSecrets(uiSession);
        }

        var servletRequest = VaadinServletRequest.getCurrent();
        var httpSession = servletRequest == null ? null : servletRequest.getHttpServletRequest().getSession(false);
        if (httpSession != null) {
            httpSession.setAttribute(VERIFIED_USER_ID, null);
            httpSession.setAttribute(VERIFIED_CONFIRMED_AT, null);
            httpSession.setAttribute(INTENDED_ROUTE, null);
        }
    }

    /**
     * The route is stored here without the internal-route check; consumeIntendedRoute applies that
     * check when reading.
     */
    public void setIntendedRoute(String route) {
        var session = VaadinSession.getCurrent();
        if (session != null && route != null && !route.isBlank()) {
            session.setAttribute(INTENDED_ROUTE, route);
        }
    }

    public void setIntendedRoute(String route, HttpSession session) {
        // This variant applies the internal-route check already when writing.
        if (session != null && route != null && !route.isBlank() && isInternalRoute(route)) {
            session.setAttribute(INTENDED_ROUTE, route);
        }
    }

    /**
     * The Vaadin value is removed even when it is rejected, and the HTTP session is then tried.
     * Each source is emptied as it is read, so a second call returns empty.
     */
    public Optional<String> consumeIntendedRoute() {
        var session = VaadinSession.getCurrent();
        if (session != null) {
            Object value = session.getAttribute(INTENDED_ROUTE);
            session.setAttribute(INTENDED_ROUTE, null);
            if (value instanceof String route && isInternalRoute(route)) {
                return Optional.of(route);
            }
        }

        var servletRequest = VaadinServletRequest.getCurrent();
        var httpSession = servletRequest == null ? null : servletRequest.getHttpServletRequest().getSession(false);
        if (httpSession == null) {
            return Optional.empty();
        }
        Object value = httpSession.getAttribute(INTENDED_ROUTE);
        httpSession.setAttribute(INTENDED_ROUTE, null);
        return value instanceof String route && isInternalRoute(route) ? Optional.of(route) : Optional.empty();
    }

    public void markProfileSetupReauthenticated(User user) {
        var session = VaadinSession.getCurrent();
        if (session != null && user != null && user.getId() != null) {
            session.setAttribute(PROFILE_SETUP_REAUTH_USER_ID, user.getId());
        }
    }

    /**
     * The flag is removed on every call, matching or not, so only the first call after marking can
     * return true.
     */
    public boolean consumeProfileSetupReauthentication(User user) {
        var session = VaadinSession.getCurrent();
        if (session == null || user == null || user.getId() == null) {
            return false;
        }

        var matches = user.getId().equals(session.getAttribute(PROFILE_SETUP_REAUTH_USER_ID));
        session.setAttribute(PROFILE_SETUP_REAUTH_USER_ID, null);
        return matches;
    }

    private static String pendingSetupSecretKey(User user) {
        return PENDING_SETUP_SECRET_PREFIX + user.getId();
    }

    /**
     * The LocalDateTime is read as UTC; one second past the epoch gives 1000.
     */
    private static Long twoFactorConfirmedAtEpochMillis(LocalDateTime confirmedAt) {
        return confirmedAt == null ? null : confirmedAt.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * A stored value may be a number, a LocalDateTime, a numeric string such as "1000", or an ISO
     * local date-time string. Anything else, or an unparsable string, gives null, which never
     * equals the user's milliseconds.
     */
    private static Long verifiedAtEpochMillis(Object verifiedAt) {
        if (verifiedAt instanceof Number number) {
            return number.longValue();
        }
        if (verifiedAt instanceof LocalDateTime localDateTime) {
            return twoFactorConfirmedAtEpochMillis(localDateTime);
        }
        if (verifiedAt instanceof String text && !text.isBlank()) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException ignored) {
                try {
                    return twoFactorConfirmedAtEpochMillis(LocalDateTime.parse(text));
                } catch (RuntimeException invalidTimestamp) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Removing the key as well keeps the tracked set in step with the stored secrets.
     */
    private void clearPendingSetupSecret(VaadinSession session, String key) {
        session.setAttribute(key, null);
        pendingSetupSecretKeys(session).remove(key);
    }

    private void clearAllPendingSetupSecrets(VaadinSession session) {
        var keys = pendingSetupSecretKeys(session);
        // Iterates a copy because the set is cleared right after.
        for (var key : Set.copyOf(keys)) {
            session.setAttribute(key, null);
        }
        keys.clear();
        // The set attribute itself is removed too; the next pendingSetupSecretKeys call creates a
        // fresh one.
        session.setAttribute(PENDING_SETUP_SECRET_KEYS, null);
    }

    @SuppressWarnings("unchecked")
    private Set<String> pendingSetupSecretKeys(VaadinSession session) {
        var value = session.getAttribute(PENDING_SETUP_SECRET_KEYS);
        if (value instanceof Set<?> keys) {
            return (Set<String>) keys;
        }
        var keys = new HashSet<String>();
        session.setAttribute(PENDING_SETUP_SECRET_KEYS, keys);
        return keys;
    }

    private static boolean isInternalRoute(String route) {
        return !route.startsWith("/")
                && !route.contains("://")
                && !route.startsWith("\\")
                && !route.startsWith("//");
    }

    @FunctionalInterface
    private interface SessionAttributeReader {
        Object getAttribute(String key);
    }

    /**
     * Serializable so it can be kept as a session attribute when the session is serialized.
     */
    private record PendingSetupSecret(String value, Instant expiresAt) implements Serializable {
        boolean isExpired(Clock clock) {
            return !clock.instant().isBefore(expiresAt);
        }
    }
}
