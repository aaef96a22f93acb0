/*
 * Encrypts the two-factor secret before it is stored and reverses that when TotpService needs it;
 * the key is fixed at construction and shared by every call. encrypt and decrypt are exact
 * inverses only under the same key, so a key change makes every stored secret fail to decrypt.
 * Each encryption draws a fresh IV from the shared SecureRandom, so the same secret gives
 * different stored strings.
 */
package ch.horizon.user.service;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Encrypts the stored two-factor secret with AES-GCM. The key is Base64 (16, 24 or 32 bytes) from
 * horizon.security.two-factor.secret-key; the desktop profile passes a fresh key on every start.
 * Stored form: Base64 of the 12 byte IV followed by the ciphertext and tag.
 */
@Component
public class TwoFactorSecretCrypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    /**
     * 128-bit authentication tag, so 16 extra bytes follow each ciphertext.
     */
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    /**
     * Field initializers run before the constructor body, so the constructor can already use this
     * to generate a key.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Without a configured key, allowGeneratedKey true uses a random key for this run only (stored
     * secrets are then unreadable after a restart); false fails the start.
     */
    public TwoFactorSecretCrypto(
        @Value("${horizon.security.two-factor.secret-key:}") String base64Key,
        @Value("${horizon.security.two-factor.allow-generated-key:false}") boolean allowGeneratedKey) {

        byte[] keyBytes;
        // A blank property, including the empty default after the colon in the placeholder, counts
        // as not configured.
        if (base64Key == null || base64Key.isBlank()) {
            if (!allowGeneratedKey) {
                throw new IllegalStateException("horizon.security.two-factor.secret-key is not configured");
            }
            // 32 random bytes, an AES-256 key, which always passes the length check below.
            keyBytes = new byte[32];
            secureRandom.nextBytes(keyBytes);
        } else {
            keyBytes = Base64.getDecoder().decode(base64Key.trim());
        }
        // Only the three AES key sizes are accepted; the Base64 text "c2hvcnQ=" in
        // TwoFactorSecretCryptoTest fails here.
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            throw new IllegalStateException("horizon.security.two-factor.secret-key must be 16, 24 or 32 bytes");
        }
        this.key = new SecretKeySpec(keyBytes, "AES");
    }

    public String encrypt(String plainBase32Secret) {
        try {
            byte[] iv = new byte[IV_BYTES];
            // A new IV every call, because GCM must never reuse an IV with the same key.
            secureRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainBase32Secret.getBytes(StandardCharsets.UTF_8));
            // Example: a 32-character secret gives 12 IV bytes + 32 ciphertext bytes + 16 tag
            // bytes = 60 bytes, which is 80 Base64 characters.
            return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Unable to encrypt two-factor secret", ex);
        }
    }

    /**
     * Throws IllegalStateException when the value was not made with this key or was altered.
     */
    public String decrypt(String stored) {
        try {
            byte[] data = Base64.getDecoder().decode(stored);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Reads the IV back from the first 12 bytes, mirroring the layout that encrypt writes.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            // doFinal checks the tag before it returns anything, so a wrong key or an altered
            // value throws instead of returning wrong text.
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IllegalStateException("Unable to decrypt two-factor secret", ex);
        }
    }
}
