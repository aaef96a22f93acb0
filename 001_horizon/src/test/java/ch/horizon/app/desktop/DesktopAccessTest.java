/*
 * Builds a real encrypted desktop store in a temporary folder, issues grants the way the online
 * authority does and feeds them to DesktopAccess. It then checks through DemoAccess whether writes
 * are allowed for a signed-in desktop principal. A grant must be signed by the key pair written
 * under "authority" and still lie within its entitlement window. An expired grant is kept but
 * leaves the store read-only, and a grant with a foreign signature is refused outright.
 */
package ch.horizon.app.desktop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.horizon.app.desktop.authority.DesktopGrantIssuer;
import ch.horizon.app.desktop.authority.DesktopSigningKeys;
import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.exception.MutationDeniedException;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.subscription.service.EntitlementService;
import ch.horizon.subscription.service.EntitlementSnapshot;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.service.UserService;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;

/** Writes in the desktop store only under a live grant of the project's own authority. */
class DesktopAccessTest {
    /**
     * Used both when issuing and when verifying, so the issuer check passes in every test.
     */
    private static final URI ISSUER = URI.create("https://finavita.invalid");

    @TempDir
    Path temporary;

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void grantFromTheAuthorityUnlocksWrites() throws Exception {
        // Must run before access(), which reads authority/public.der as the trusted key.
        var authority = authority("authority");
        try (var store = store()) {
            var access = access(store);
            // acceptOnline returns a cookie, and resumes confirms that the same cookie is
            // recognised afterwards.
            var cookie = access.acceptOnline(grant(access, authority, Instant.now()), false);
            signIn(access);
            DemoAccess.checkWriteAllowed();
            assertThat(access.resumes(cookie)).isTrue();
        }
    }

    @Test
    void expiredGrantLeavesTheStoreReadOnly() throws Exception {
        var authority = authority("authority");
        try (var store = store()) {
            var access = access(store);
            // Issued eight days ago: the entitlement window runs from then to seven days later, so
            // it ended one day before now.
            access.acceptOnline(grant(access, authority, Instant.now().minus(Duration.ofDays(8))), false);
            signIn(access);
            assertThat(access.mode()).isEqualTo(DesktopLeasePolicy.Mode.EXPIRED);
            assertThatThrownBy(DemoAccess::checkWriteAllowed).isInstanceOf(MutationDeniedException.class);
            // The expired grant is still stored, with account 42 from user().
            assertThat(access.grant().accountId()).isEqualTo(42L);
        }
    }

    @Test
    void grantSignedWithAnotherKeyIsRefused() throws Exception {
        // Writes the trusted key pair even though its encoder is not used, so the verifier has a
        // public key to check against.
        authority("authority");
        try (var store = store()) {
            var access = access(store);
            // Signed with the "other" key pair, whose public key the verifier does not trust.
            var forged = grant(access, authority("other"), Instant.now());
            assertThatThrownBy(() -> access.acceptOnline(forged, false)).isInstanceOf(DesktopGrantException.class);
            // No account id is stored, so the refused grant left no trace in the identity.
            assertThat(access.identity().accountId()).isNull();
            signIn(access);
            // With no accepted grant, the write check throws the grant exception rather than
            // MutationDeniedException.
            assertThatThrownBy(DemoAccess::checkWriteAllowed).isInstanceOf(DesktopGrantException.class);
        }
    }

    private DesktopStore store() throws Exception {
        // Initializing writes the store's code to code.txt, and the keychain helper keeps its
        // entries under the keychain folder.
        var store = new DesktopStore(temporary.resolve("Finavita/storage"),
                new MacOsDesktopKeychain(DesktopStoreTest.keychain(temporary.resolve("keychain"))));
        store.initialize(temporary.resolve("code.txt"));
        return store;
    }

    /** The desktop side, trusting the key pair written under "authority". */
    private DesktopAccess access(DesktopStore store) throws Exception {
        var verifier = new DesktopGrantVerifier(DesktopSigningKeys.publicKey(temporary.resolve("authority/public.der")),
                ISSUER, DesktopGrantIssuer.MAXIMUM_LIFETIME);
        // The same keychain folder as the store's, so both reach the same entries.
        var helper = DesktopStoreTest.keychain(temporary.resolve("keychain"));
        // The store's allocatedBytes is handed over as a method reference rather than as a fixed
        // number.
        return new DesktopAccess(new DesktopIdentityStore(store.open()), verifier,
                MacOsDesktopKeychain.authorization(helper), Clock.systemUTC(), store::allocatedBytes);
    }

    /** A fresh RSA key pair under the given folder, as the online authority signs with it. */
    private JwtEncoder authority(String name) throws Exception {
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        var pair = generator.generateKeyPair();
        var folder = Files.createDirectories(temporary.resolve(name));
        Files.write(folder.resolve("public.der"), pair.getPublic().getEncoded());
        Files.write(folder.resolve("private.der"), pair.getPrivate().getEncoded());
        return DesktopSigningKeys.encoder(folder.resolve("public.der"), folder.resolve("private.der"));
    }

    /** The grant the authority issues at the given time for this store, as its token endpoint signs it. */
    private String grant(DesktopAccess access, JwtEncoder key, Instant now) throws Exception {
        var users = mock(UserService.class);
        // The issuer looks the user up by id 42, the id that user() sets.
        when(users.findByIdWithTenant(42L)).thenReturn(Optional.of(user()));
        var entitlements = mock(EntitlementService.class);
        var start = LocalDateTime.ofInstant(now, ZoneOffset.UTC);
        when(entitlements.snapshot(any(), any(), any()))
                .thenReturn(new EntitlementSnapshot(Map.of("FINANCE", "true"), start, start.plusDays(7)));
        // A fixed clock pins the issue time to now, which may lie in the past.
        var issuer = new DesktopGrantIssuer(users, entitlements, key, ISSUER, Clock.fixed(now, ZoneOffset.UTC));
        // The claims are bound to this store's id, read from the desktop identity.
        var claims = issuer.claims(new BackendUser(user()), access.identity().storeId());
        // Signs the claims as an RS256 JWT with the given key, the form that acceptOnline
        // receives.
        return key.encode(JwtEncoderParameters.from(JwsHeader.with(SignatureAlgorithm.RS256).type("JWT").build(), claims))
                .getTokenValue();
    }

    private void signIn(DesktopAccess access) {
        var principal = new DesktopPrincipal(user(), access);
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
    }

    private static User user() {
        // Tenant 7 and user 42 with version 3, active, holding the USER role, with language de and
        // country CH.
        var tenant = new Tenant();
        tenant.setId(7L);
        var user = new User();
        user.setId(42L);
        user.setVersion(3);
        user.setTenant(tenant);
        user.setStatus(UserStatus.ACTIVE);
        user.setRoles(Set.of(Role.USER));
        user.setEmail("anna@example.com");
        user.setLanguage("de");
        user.setCountry("CH");
        user.setCurrency(Currency.CHF);
        return user;
    }
}
