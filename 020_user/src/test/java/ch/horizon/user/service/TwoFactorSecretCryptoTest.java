/*
 * Unit test of TwoFactorSecretCrypto without Spring: round trips under one key, failure under
 * another, and the start-up rules for a missing or badly sized key.
 */
package ch.horizon.user.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class TwoFactorSecretCryptoTest {

    /**
     * A 32-byte and a 16-byte key, both valid sizes, so any failure comes from the key mismatch
     * and not from the length check.
     */
    private static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);
    private static final String OTHER_KEY = Base64.getEncoder().encodeToString(new byte[16]);

    @Test
    void secretRoundTripsOnlyWithTheSameKey() {
        TwoFactorSecretCrypto crypto = new TwoFactorSecretCrypto(KEY, false);
        String stored = crypto.encrypt(TotpServiceTest.RFC_SECRET);

        // The stored form is Base64 of IV, ciphertext and tag, never the plain secret.
        assertNotEquals(TotpServiceTest.RFC_SECRET, stored);
        // A second instance built from the same key decrypts, as a restart with the same
        // configuration would.
        assertEquals(TotpServiceTest.RFC_SECRET, new TwoFactorSecretCrypto(KEY, false).decrypt(stored));
        // Under a different key the GCM tag check fails and surfaces as IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new TwoFactorSecretCrypto(OTHER_KEY, false).decrypt(stored));
    }

    @Test
    void aMissingKeyIsGeneratedOnlyWhenAllowed() {
        // No key and no permission to generate one fails construction.
        assertThrows(IllegalStateException.class, () -> new TwoFactorSecretCrypto("", false));
        assertThrows(IllegalStateException.class, () -> new TwoFactorSecretCrypto("c2hvcnQ=", false));
        // With permission, a random key is made and works for this instance.
        TwoFactorSecretCrypto generated = new TwoFactorSecretCrypto("", true);
        assertEquals("SECRET", generated.decrypt(generated.encrypt("SECRET")));
    }
}
