/*
 * Verifies a signed grant token for one local store and turns it into a DesktopGrant. The
 * constructor binds a decoder to one RSA key and the RS256 algorithm, and sets an issuer check as
 * its only validator. verify decodes the token, then checks in turn the exact claim and header
 * sets, audience, purpose, key id, time window, store, roles, revocation, entitlements and
 * security revision. Static helpers parse the roles, entitlements, numeric ids and profile
 * preferences. Any RuntimeException raised along the way surfaces as a bare DesktopGrantException,
 * so callers never learn which check failed.
 */
package ch.horizon.app.desktop;

import ch.horizon.core.model.Currency;

import java.net.URI;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtIssuerValidator;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;

public final class DesktopGrantVerifier {
    public static final String PURPOSE = "finavita-offline-entitlements";
    public static final String AUDIENCE = "finavita-desktop";

    /**
     * The exact fourteen claims a token must carry; verify allows only "profile" beyond them.
     */
    private static final Set<String> CLAIMS = Set.of(
            "iss", "sub", "aud", "iat", "nbf", "exp", "jti", "purpose",
            "tenant", "store", "revoked", "roles", "entitlements", "security_revision");
    /**
     * Allowed role names. Their count, three, also caps the length of the roles array in
     * stringSet.
     */
    private static final Set<String> ROLES = Set.of("USER", "DEMO", "CRYPTO");

    private final NimbusJwtDecoder decoder;
    /**
     * Upper bound on exp minus iat. It is compared only between claims, not against the current
     * time.
     */
    private final java.time.Duration maximumLifetime;

    public DesktopGrantVerifier(
            RSAPublicKey publicKey, URI issuer, java.time.Duration maximumLifetime) {
        // Rejects keys under 2048 bits, issuers that are not plain https URIs with a host and no
        // user info, query or fragment, and zero or negative lifetimes.
        if (publicKey == null
                || publicKey.getModulus().bitLength() < 2048
                || issuer == null
                || !"https".equals(issuer.getScheme())
                || issuer.getHost() == null
                || issuer.getUserInfo() != null
                || issuer.getQuery() != null
                || issuer.getFragment() != null
                || maximumLifetime == null
                || maximumLifetime.isZero()
                || maximumLifetime.isNegative()) {
            throw new DesktopGrantException();
        }
        this.decoder = NimbusJwtDecoder.withPublicKey(publicKey)
                .signatureAlgorithm(SignatureAlgorithm.RS256)
                .build();
        // The token's iss must match issuer.toString() as a string.
        this.decoder.setJwtValidator(new JwtIssuerValidator(issuer.toString()));
        this.maximumLifetime = maximumLifetime;
    }

    /**
     * Returns a grant only when every check passes. expectedStore is the store id the caller
     * already holds, and the token's store claim must equal it.
     */
    public DesktopGrant verify(String encoded, UUID expectedStore) {
        try {
            // The 32,768-character cap is applied before any decoding work.
            if (encoded == null || encoded.length() > 32_768 || expectedStore == null) {
                throw new DesktopGrantException();
            }
            Jwt token = decoder.decode(encoded);
            // Claims must be CLAIMS exactly, or CLAIMS plus profile: 15 claims pass only when the
            // extra one is profile. Headers need alg and typ, may add kid, and allow nothing else.
            // typ must be "JWT", aud must be exactly one value, and purpose must match.
            if (!token.getClaims().keySet().containsAll(CLAIMS)
                    || !(token.getClaims().size() == CLAIMS.size()
                    || token.getClaims().size() == CLAIMS.size() + 1
                    && token.getClaims().containsKey("profile"))
                    || !Set.of("alg", "typ", "kid").containsAll(token.getHeaders().keySet())
                    || !token.getHeaders().keySet().containsAll(Set.of("alg", "typ"))
                    || !"JWT".equals(token.getHeaders().get("typ"))
                    || !token.getAudience().equals(java.util.List.of(AUDIENCE))
                    || !PURPOSE.equals(token.getClaimAsString("purpose"))) {
                throw new DesktopGrantException();
            }
            // kid is optional, but if present it must be a string of 1 to 128 letters, digits,
            // underscores or hyphens.
            Object keyIdentifier = token.getHeaders().get("kid");
            if (keyIdentifier != null
                    && (!(keyIdentifier instanceof String value)
                    || !value.matches("[A-Za-z0-9_-]{1,128}"))) {
                throw new DesktopGrantException();
            }
            Instant issuedAt = token.getIssuedAt();
            Instant expiresAt = token.getExpiresAt();
            // nbf must equal iat, and iat must be strictly before exp. With a 7-day maximum, exp
            // at iat plus 7 days passes, while one second more makes compareTo positive and fails.
            if (issuedAt == null
                    || expiresAt == null
                    || !issuedAt.equals(token.getNotBefore())
                    || !issuedAt.isBefore(expiresAt)
                    || java.time.Duration.between(issuedAt, expiresAt).compareTo(maximumLifetime) > 0) {
                throw new DesktopGrantException();
            }
            // A malformed or missing jti or store makes UUID.fromString throw; the catch below
            // turns that into a DesktopGrantException.
            UUID id = UUID.fromString(token.getId());
            UUID store = UUID.fromString(token.getClaimAsString("store"));
            if (!store.equals(expectedStore)) {
                throw new DesktopGrantException();
            }
            Set<String> roles = stringSet(token.getClaims().get("roles"));
            // Roles must be a subset of ROLES and must include USER, so ["DEMO"] alone fails.
            if (!ROLES.containsAll(roles) || !roles.contains("USER")) {
                throw new DesktopGrantException();
            }
            Object revoked = token.getClaims().get("revoked");
            // revoked must be a JSON boolean; the string "true" fails this check.
            if (!(revoked instanceof Boolean revocation)) {
                throw new DesktopGrantException();
            }
            Map<String, String> entitlements = canonicalEntitlements(token.getClaims().get("entitlements"));
            // A revoked grant must carry an empty entitlements map.
            if (revocation && !entitlements.isEmpty()) {
                throw new DesktopGrantException();
            }
            Object security = token.getClaims().get("security_revision");
            // security_revision must be a non-negative whole number: 3 and 3.0 pass as 3, while
            // 3.5 fails because 3.5 != 3.
            if (!(security instanceof Number number)
                    || number.longValue() < 0
                    || number.doubleValue() != number.longValue()) {
                throw new DesktopGrantException();
            }
            // sub and tenant go through positiveId; profile may be absent, in which case
            // preferences supplies defaults.
            return new DesktopGrant(
                    positiveId(token.getSubject()),
                    positiveId(token.getClaimAsString("tenant")),
                    store,
                    id,
                    issuedAt,
                    expiresAt,
                    revocation,
                    number.longValue(),
                    roles,
                    entitlements,
                    preferences(token.getClaims().get("profile")));
        } catch (RuntimeException exception) {
            // Collapses every runtime failure, from the decoder or the parsers, into the same
            // exception.
            throw new DesktopGrantException();
        }
    }

    /**
     * An absent profile yields the defaults de, CH and CHF. Otherwise the keys must be exactly
     * language, country and currency, optionally plus email. Language is a lowercase code with up
     * to three subtags, and country is two uppercase letters.
     */
    private static Map<String, String> preferences(Object value) {
        if (value == null) {
            return Map.of("language", "de", "country", "CH", "currency", "CHF");
        }
        if (!(value instanceof Map<?, ?> profile)
                || (!profile.keySet().equals(Set.of("language", "country", "currency"))
                && !profile.keySet().equals(Set.of("language", "country", "currency", "email")))
                || !(profile.get("language") instanceof String language)
                || !language.matches("[a-z]{2,3}([_-][A-Za-z0-9]{2,8}){0,3}")
                || !(profile.get("country") instanceof String country)
                || !country.matches("[A-Z]{2}")
                || !(profile.get("currency") instanceof String currency)) {
            throw new DesktopGrantException();
        }
        // Called only for its check: any exception Currency.valueOf raises for the code propagates
        // to verify's catch.
        Currency.valueOf(currency);
        Object email = profile.get("email");
        // email is optional. When present it must be at most 255 characters, with exactly one @
        // and no whitespace or angle brackets on either side.
        if (email != null
                && (!(email instanceof String text)
                || text.length() > 255
                || !text.matches("[^\\s<>@]+@[^\\s<>@]+"))) {
            throw new DesktopGrantException();
        }
        return email == null
                ? Map.of("language", language, "country", country, "currency", currency)
                : Map.of("language", language, "country", country, "currency", currency, "email", (String) email);
    }

    /**
     * Requires a canonical positive decimal: "42" passes, while "042" and "+42" fail the
     * round-trip comparison and "0" fails the sign check. A non-numeric value throws
     * NumberFormatException, which verify catches.
     */
    private static long positiveId(String value) {
        long id = Long.parseLong(value);
        if (id <= 0 || !Long.toString(id).equals(value)) {
            throw new DesktopGrantException();
        }
        return id;
    }

    /**
     * Accepts a non-empty collection of at most three strings and rejects duplicates:
     * ["USER","USER"] fails when the second add returns false.
     */
    private static Set<String> stringSet(Object value) {
        if (!(value instanceof Collection<?> collection)
                || collection.isEmpty()
                || collection.size() > ROLES.size()) {
            throw new DesktopGrantException();
        }
        Set<String> result = new HashSet<>();
        for (Object element : collection) {
            if (!(element instanceof String text) || !result.add(text)) {
                throw new DesktopGrantException();
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Public so the same normalisation can be applied outside verify. Allows up to 128 entries.
     * Keys are identifier-like and at most 96 characters. Values are true or false in any case, or
     * decimals with up to 18 integer and 9 fraction digits, such as "-12.5".
     */
    public static Map<String, String> canonicalEntitlements(Object value) {
        if (!(value instanceof Map<?, ?> source) || source.size() > 128) {
            throw new DesktopGrantException();
        }
        Map<String, String> result = new HashMap<>();
        for (var entry : source.entrySet()) {
            if (!(entry.getKey() instanceof String key)
                    || !key.matches("[A-Za-z][A-Za-z0-9_]{0,95}")
                    || !(entry.getValue() instanceof String text)
                    || text.length() > 64
                    || !(text.equalsIgnoreCase("true")
                    || text.equalsIgnoreCase("false")
                    || text.matches("-?[0-9]{1,18}(\\.[0-9]{1,9})?"))) {
                throw new DesktopGrantException();
            }
            // Boolean words are lowercased ("TRUE" becomes "true"), while numbers are kept exactly
            // as written.
            String canonical = text.equalsIgnoreCase("true")
                    ? "true"
                    : text.equalsIgnoreCase("false") ? "false" : text;
            // Keys are upper-cased with the ROOT locale, so "pro" and "PRO" collide. putIfAbsent
            // then returns the earlier value, and the token is rejected.
            if (result.putIfAbsent(key.toUpperCase(java.util.Locale.ROOT), canonical) != null) {
                throw new DesktopGrantException();
            }
        }
        return Map.copyOf(result);
    }
}
