/*
 * Generates Base32 secrets and checks six-digit codes against them; the injected Clock supplies
 * the time, so tests can fix it. generateSecret packs random bytes five bits per symbol,
 * decodeBase32 reverses that, and verifyStep decodes the secret, computes generateCode for each
 * step in a three-step window and reports the step that matched. Returning the step rather than a
 * boolean lets a caller remember it and refuse the same or an older step later, as
 * TwoFactorServiceTest shows. Apart from the clock and a SecureRandom the class keeps no state, so
 * one instance serves all users.
 */
package ch.horizon.user.service;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Locale;
import java.util.OptionalLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * Time-based one-time codes as RFC 6238: HMAC-SHA1, 6 digits, 30 second steps, with Base32
 * secrets as the otpauth URI expects.
 */
@Component
public class TotpService {

    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    /**
     * 20 bytes are 160 bits, which Base32 encodes as 160 / 5 = 32 symbols with no padding.
     */
    private static final int SECRET_BYTES = 20;
    private static final int DIGITS = 6;
    /**
     * Time step length; a code stays current for 30 seconds, so 59 s and 89 s fall in steps 1 and
     * 2.
     */
    private static final long STEP_SECONDS = 30;
    // One step before and after the current one are accepted, for clock drift.
    private static final int ALLOWED_DRIFT_STEPS = 1;

    private final Clock clock;
    /**
     * Used only by generateSecret; instances of SecureRandom are thread-safe, so the shared bean
     * can use this one.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    public TotpService(Clock clock) {
        this.clock = clock;
    }

    /**
     * A new random 160-bit secret, Base32 encoded without padding.
     */
    public String generateSecret() {
        byte[] secret = new byte[SECRET_BYTES];
        secureRandom.nextBytes(secret);
        StringBuilder encoded = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte value : secret) {
            // The int keeps growing and overflows, but only its lowest bits (at most 12 are
            // pending) are ever read, so the lost high bits do not matter.
            buffer = (buffer << 8) | (value & 0xff);
            bits += 8;
            while (bits >= 5) {
                // Takes the oldest five pending bits; for a first byte 0xFF, bits = 8, (0xFF >> 3)
                // & 31 = 31 gives '7' and leaves 3 bits.
                encoded.append(BASE32_ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // 160 bits are exactly 32 symbols, so no bits are left over.
        return encoded.toString();
    }

    /**
     * Returns the time step whose code equals the given one, or empty when no step within the
     * allowed drift matches or the code is not 6 digits.
     */
    public OptionalLong verifyStep(String secret, String code) {
        // Rejects early, before any HMAC work, so a null, a five-digit "28708" or letters always
        // return empty.
        if (code == null || code.length() != DIGITS || !code.chars().allMatch(Character::isDigit)) {
            return OptionalLong.empty();
        }
        byte[] key = decodeBase32(secret);
        // Whole seconds divided by 30 and rounded down: at 1111111109 s this gives step 37037036,
        // and at 59 s step 1.
        long currentStep = Math.floorDiv(clock.millis() / 1000, STEP_SECONDS);
        // Tries current − 1, current and current + 1, so a code stays valid from one step before
        // its own to one step after; at 89 s step 1 still matches, at 119 s it does not.
        for (long step = currentStep - ALLOWED_DRIFT_STEPS; step <= currentStep + ALLOWED_DRIFT_STEPS; step++) {
            // MessageDigest.isEqual takes time that does not depend on where the bytes first
            // differ, and the earliest matching step in the window is the one returned.
            if (MessageDigest.isEqual(generateCode(key, step).getBytes(StandardCharsets.US_ASCII),
                code.getBytes(StandardCharsets.US_ASCII))) {
                return OptionalLong.of(step);
            }
        }
        return OptionalLong.empty();
    }

    private static String generateCode(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // The step becomes the 8-byte big-endian counter that HMAC-SHA1 signs.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // Dynamic truncation of RFC 4226.
            int offset = hash[hash.length - 1] & 0x0f;
            // Bytes offset to offset + 3 make a 31-bit number: the 0x7f mask clears the sign bit,
            // so binary is never negative; offset is at most 15 and the SHA-1 hash has 20 bytes,
            // so the index stays in range.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // Keeps the last six decimal digits and pads with zeros, so a remainder of 5924
            // becomes "005924".
            return String.format("%06d", binary % 1_000_000);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Unable to compute TOTP code", ex);
        }
    }

    private static byte[] decodeBase32(String secret) {
        // Tolerates spaces, "=" padding and lowercase, as users often copy secrets in these forms.
        String normalized = secret.replace(" ", "").replace("=", "").toUpperCase(Locale.ROOT);
        // Five bits per symbol rounded down: 32 symbols give 20 bytes, and 26 symbols give 16
        // bytes with the 2 bits left over dropped.
        ByteBuffer decoded = ByteBuffer.allocate(normalized.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char character : normalized.toCharArray()) {
            int value = BASE32_ALPHABET.indexOf(character);
            if (value < 0) {
                throw new IllegalArgumentException("Invalid Base32 character in two-factor secret");
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                // Writes the eight oldest pending bits; the byte cast cuts off everything above
                // them.
                decoded.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        // The number of bytes written always equals the allocated size, so the whole backing array
        // is the decoded key.
        return decoded.array();
    }
}
