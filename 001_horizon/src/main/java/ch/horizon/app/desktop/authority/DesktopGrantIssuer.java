/*
 * Builds signed offline-entitlement statements for desktop clients. claims produces the full claim
 * set for a reloaded, eligible user, with expiry taken from the entitlement snapshot.
 * revocationIfRequired re-checks an earlier grant against the current user, the stored
 * authorization and current entitlements, returning an empty string when it still holds or a
 * 60-second revocation JWT otherwise. Both paths go through statement, so claim names and
 * entitlement canonicalization are identical, and the class-level read-only transaction covers the
 * user and entitlement lookups.
 */
package ch.horizon.app.desktop.authority;

import ch.horizon.app.desktop.DesktopGrant;
import ch.horizon.app.desktop.DesktopGrantException;
import ch.horizon.app.desktop.DesktopGrantVerifier;
import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.subscription.service.EntitlementService;
import ch.horizon.subscription.service.EntitlementSnapshot;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.service.UserService;

import java.net.URI;
import java.security.Principal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public class DesktopGrantIssuer {

    /**
     * Upper horizon handed to the entitlement snapshot; the real expiry is the snapshot's
     * validUntil, which can be earlier.
     */
    public static final Duration MAXIMUM_LIFETIME = Duration.ofDays(7);

    private final UserService users;
    private final EntitlementService entitlements;
    private final JwtEncoder encoder;
    private final URI issuer;
    private final Clock clock;

    public DesktopGrantIssuer(UserService users, EntitlementService entitlements, JwtEncoder encoder, URI issuer, Clock clock) {
        this.users = users;
        this.entitlements = entitlements;
        this.encoder = encoder;
        this.issuer = issuer;
        this.clock = clock;
    }

    public JwtClaimsSet claims(BackendUser principal, UUID store) {
        // The user is reloaded and must still match the principal's security state, otherwise the
        // grant is refused.
        User user = users.findByIdWithTenant(principal.getModel().getId()).filter(principal::matchesCurrentSecurityState).orElseThrow(DesktopGrantException::new);
        if (!eligible(user)) throw new DesktopGrantException();
        Instant now = clock.instant();
        // The snapshot is asked for entitlements up to now plus seven days, converted to local
        // time in the clock's zone.
        EntitlementSnapshot snapshot = entitlements.snapshot(user.getTenant(), AppIdentifier.FINFLOW, LocalDateTime.ofInstant(now.plus(MAXIMUM_LIFETIME), clock.getZone()));
        Instant until = snapshot.validUntil().atZone(clock.getZone()).toInstant();
        // ADMIN is never carried into a desktop statement; roles are sorted so equal sets give
        // equal claims, and Map.of rejects null, so a null profile field makes this throw.
        return statement(user.getId(), user.getTenant().getId(), store, now, until, false, user.getVersion(),
                user.getRoles().stream().filter(r -> r != Role.ADMIN).map(Enum::name).sorted().toList(), snapshot.values(),
                Map.of("language", user.getLanguage(), "country", user.getCountry(), "currency", user.getCurrency().name(), "email", user.getEmail()));
    }

    public String revocationIfRequired(DesktopGrant previous, OAuth2Authorization authorization) {
        User user = users.findByIdWithTenant(previous.accountId()).orElse(null);
        // eligible returns false for a null user or tenant, so the short-circuit keeps the tenant
        // comparison from seeing null.
        boolean revoked = previous.revoked() || !eligible(user) || user.getTenant().getId().longValue() != previous.tenantId();
        if (!revoked && authorization != null) {
            Authentication authentication = authorization.getAttribute(Principal.class.getName());
            // The stored authentication is rebuilt into a user snapshot and compared with the
            // current user; a missing or invalidated access token also revokes.
            revoked = authorization.getAccessToken() == null || authorization.getAccessToken().isInvalidated() || !DesktopServerIdentity.restore(authentication).matchesCurrentSecurityState(user);
        }
        // Both sides are canonicalized before comparing, so any added, removed or changed
        // entitlement revokes the grant.
        if (!revoked) revoked = !DesktopGrantVerifier.canonicalEntitlements(entitlements.getAllEntitlements(user.getTenant(), AppIdentifier.FINFLOW)).equals(previous.entitlements());
        // A grant that is still valid but has no stored authorization cannot be confirmed, so it
        // is refused instead of answered with an empty string.
        if (!revoked && authorization == null) throw new DesktopGrantException();
        if (!revoked) return "";
        // Short-lived revocation statement without entitlements.
        Instant now = clock.instant();
        return encoder.encode(JwtEncoderParameters.from(JwsHeader.with(SignatureAlgorithm.RS256).type("JWT").build(),
                statement(previous.accountId(), previous.tenantId(), previous.storeId(), now, now.plusSeconds(60), true, previous.securityRevision(), previous.roles().stream().sorted().toList(), Map.of(), previous.preferences()))).getTokenValue();
    }

    private JwtClaimsSet statement(long account, long tenant, UUID store, Instant now, Instant until, boolean revoked, long securityRevision, List<String> roles, Map<String, String> values, Map<String, String> profile) {
        return JwtClaimsSet.builder()
                .issuer(issuer.toString()).subject(Long.toString(account)).audience(new ArrayList<>(List.of("finavita-desktop")))
                .issuedAt(now).notBefore(now).expiresAt(until).id(UUID.randomUUID().toString())
                .claim("purpose", "finavita-offline-entitlements").claim("tenant", Long.toString(tenant)).claim("store", store.toString())
                .claim("revoked", revoked).claim("security_revision", Math.toIntExact(securityRevision)).claim("roles", new ArrayList<>(roles))
                .claim("entitlements", new HashMap<>(DesktopGrantVerifier.canonicalEntitlements(values)))
                .claim("profile", new HashMap<>(profile)).build();
    }

    private static boolean eligible(User user) {
        // All five conditions are required, including the USER role and a tenant.
        return user != null && user.getStatus() == UserStatus.ACTIVE && !user.isPasswordChangeRequired() && user.getRoles().contains(Role.USER) && user.getTenant() != null;
    }

}
