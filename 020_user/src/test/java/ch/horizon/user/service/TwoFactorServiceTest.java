/*
 * Spring Boot integration test of two-factor login, with TotpService fixed at 1111111111 s (step
 * 37037037). Setup is confirmed with the code of step 37037036, and the test then shows that this
 * step, and later the current one, is accepted only once, and that a recovery code works once
 * whatever its case.
 */
package ch.horizon.user.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.repository.UserRepository;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

@SpringBootTest
class TwoFactorServiceTest {

    /**
     * The clock stands at RFC 6238's 1111111111 s, where 081804 (one step back) and 050471 are valid.
     */
    @TestConfiguration
    static class FixedTotpClock {
        @Bean
        @Primary
        TotpService fixedTotpService() {
            return new TotpService(Clock.fixed(Instant.ofEpochSecond(1111111111L), ZoneOffset.UTC));
        }
    }

    @Autowired
    private TwoFactorService twoFactorService;
    @Autowired
    private UserRepository userRepository;

    @Test
    void loginAcceptsEachNewerCodeAndEachRecoveryCodeOnce() {
        User user = new User();
        user.setEmail("two-factor@example.com");
        user.setStatus(UserStatus.ACTIVE);
        // A bare active user without tenant or password is enough for the two-factor flow.
        user = userRepository.save(user);

        // The code belongs to step 37037036, one step behind the clock, which the drift window
        // still accepts.
        List<String> recoveryCodes = twoFactorService.confirmSetup(user, "081804", TotpServiceTest.RFC_SECRET);
        User stored = userRepository.findById(user.getId()).orElseThrow();
        assertTrue(stored.isTwoFactorEnabled());
        // The entity holds the encrypted form, not the Base32 secret.
        assertNotEquals(TotpServiceTest.RFC_SECRET, stored.getTwoFactorSecretEncrypted());

        // Step 37037036 was already accepted by the setup, so the same code now fails.
        assertFalse(twoFactorService.verifyLoginCode(user, "081804"));
        // Step 37037037 is newer than the last accepted step, so it passes once.
        assertTrue(twoFactorService.verifyLoginCode(user, "050471"));
        // The same step again is a replay and is refused.
        assertFalse(twoFactorService.verifyLoginCode(user, "050471"));
        // The recovery code is accepted in lowercase, so the check ignores case.
        assertTrue(twoFactorService.verifyLoginCode(user, recoveryCodes.getFirst().toLowerCase()));
        // The code was marked used by the line before, so it fails even in its original case.
        assertFalse(twoFactorService.verifyLoginCode(user, recoveryCodes.getFirst()));
    }
}
