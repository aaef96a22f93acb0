/*
 * Checks TotpService against reference values from RFC 6238 with a fixed clock, then checks the
 * drift window, a code of the wrong length and the form of a generated secret.
 */
package ch.horizon.user.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class TotpServiceTest {

    /**
     * RFC 6238's SHA-1 seed "12345678901234567890" in Base32.
     */
    static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    void rfc6238ValuesMatchWithinOneStepOfDrift() {
        // The RFC's 8-digit values cut to the last 6 digits.
        assertEquals(OptionalLong.of(1), at(59).verifyStep(RFC_SECRET, "287082"));
        // At 1111111109 s the current step is 1111111109 / 30 = 37037036, which the verified code
        // reports.
        assertEquals(OptionalLong.of(37037036), at(1111111109).verifyStep(RFC_SECRET, "081804"));
        assertEquals(OptionalLong.of(41152263), at(1234567890).verifyStep(RFC_SECRET, "005924"));
        assertEquals(OptionalLong.of(666666666), at(20000000000L).verifyStep(RFC_SECRET, "353130"));

        // At 89 s the current step is 2, and step 1 is still inside the one-step window.
        assertEquals(OptionalLong.of(1), at(59 + 30).verifyStep(RFC_SECRET, "287082"));
        // At 119 s the current step is 3, so the window is steps 2 to 4 and the code of step 1 no
        // longer matches.
        assertTrue(at(59 + 60).verifyStep(RFC_SECRET, "287082").isEmpty());
        // Five digits fail the length check before any code is computed.
        assertTrue(at(59).verifyStep(RFC_SECRET, "28708").isEmpty());
    }

    @Test
    void generatedSecretIsBase32OfTwentyBytes() {
        // 20 random bytes always give exactly 32 symbols from A to Z and 2 to 7, with no padding.
        assertTrue(at(0).generateSecret().matches("[A-Z2-7]{32}"));
    }

    /**
     * Clock.fixed makes every verifyStep call see the same instant.
     */
    private static TotpService at(long epochSecond) {
        return new TotpService(Clock.fixed(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC));
    }
}
