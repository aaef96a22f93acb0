/*
 * Turns a reset token into the lowercase hex SHA-256 string that both the stored
 * PasswordResetToken row and the redemption lookup use, so the two always agree. It is a static
 * utility with no state; the private constructor stops anyone from creating an instance.
 */
package ch.horizon.user.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jspecify.annotations.Nullable;

/**
 * SHA-256 hex digest of a password reset token, used both for storing and for the lookup.
 */
public final class PasswordResetTokenDigest {

    private PasswordResetTokenDigest() {
    }

    /**
     * A null token is digested as "", so it never matches a stored token.
     */
    public static String of(@Nullable String token) {
        try {
            // Hashes the UTF-8 bytes and HexFormat.of() writes two lowercase hex digits per byte,
            // so 32 digest bytes always give 64 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((token == null ? "" : token).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this path should not be reached; it is
            // wrapped as an unchecked exception so callers need no checked handling.
            throw new IllegalStateException("Unable to digest password reset token", ex);
        }
    }
}
