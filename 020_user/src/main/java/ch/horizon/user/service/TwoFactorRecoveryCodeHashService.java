/*
 * Hashes two-factor recovery codes for storage and checks a code against a stored hash. New hashes
 * are BCrypt strings prefixed with "bcrypt$". matches sends a stored value with that prefix to the
 * BCrypt encoder. It sends any other value to a salted SHA-256 check that expects "sha256$<Base64
 * salt>$<Base64 digest>". Both check paths turn a malformed stored value into false instead of an
 * exception.
 */
package ch.horizon.user.service;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.jspecify.annotations.Nullable;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class TwoFactorRecoveryCodeHashService {

    private static final String HASH_PREFIX = "bcrypt";
    private static final String LEGACY_HASH_ALGORITHM = "SHA-256";
    private static final String LEGACY_HASH_PREFIX = "sha256";
    /**
     * BCrypt log rounds used by the public constructor: 4 means 2^4 key-expansion rounds per hash.
     */
    private static final int RECOVERY_CODE_BCRYPT_STRENGTH = 4;

    private final BCryptPasswordEncoder passwordEncoder;

    public TwoFactorRecoveryCodeHashService() {
        this(new BCryptPasswordEncoder(RECOVERY_CODE_BCRYPT_STRENGTH));
    }

    TwoFactorRecoveryCodeHashService(BCryptPasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    public String hash(String normalizedRecoveryCode) {
        // The encoder draws a fresh random salt on every call, so hashing the same code twice
        // gives different strings that only matches can compare.
        return HASH_PREFIX + "$" + passwordEncoder.encode(normalizedRecoveryCode);
    }

    public boolean matches(String normalizedRecoveryCode, @Nullable String storedHash) {
        if (storedHash == null || storedHash.isBlank()) {
            return false;
        }

        // Strips the 7-character "bcrypt$" marker and hands the remaining BCrypt string to the
        // encoder.
        if (storedHash.startsWith(HASH_PREFIX + "$")) {
            try {
                return passwordEncoder.matches(
                    normalizedRecoveryCode,
                    storedHash.substring(HASH_PREFIX.length() + 1));
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }

        return matchesLegacySha256(normalizedRecoveryCode, storedHash);
    }

    private static boolean matchesLegacySha256(String normalizedRecoveryCode, String storedHash) {
        String[] parts = storedHash.split("\\$");
        // split drops trailing empty pieces, so a value ending in "$" yields fewer than three
        // parts and is rejected here.
        if (parts.length != 3 || !LEGACY_HASH_PREFIX.equals(parts[0])) {
            return false;
        }

        try {
            byte[] salt = Base64.getDecoder().decode(parts[1]);
            byte[] expectedDigest = Base64.getDecoder().decode(parts[2]);
            // isEqual takes time that does not depend on where the two digests first differ.
            return java.security.MessageDigest.isEqual(
                expectedDigest,
                digest(salt, normalizedRecoveryCode));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static byte[] digest(byte[] salt, String normalizedRecoveryCode) {
        try {
            MessageDigest digest = MessageDigest.getInstance(LEGACY_HASH_ALGORITHM);
            byte[] code = normalizedRecoveryCode.getBytes(StandardCharsets.UTF_8);
            // Hashes the salt bytes followed by the UTF-8 code bytes; for example, a 16-byte salt
            // and "ABCDE23456" fill a 26-byte buffer.
            return digest.digest(ByteBuffer.allocate(salt.length + code.length)
                .put(salt)
                .put(code)
                .array());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("Unable to hash two-factor recovery code", ex);
        }
    }
}
