/*
 * Spring Boot integration test of the password reset flow. It saves a user, requests a reset,
 * takes the plain token from the recorded PasswordResetRequestedEvent and compares it with the
 * stored digest. It then tries invalid resets, performs a valid one and checks the new hash, the
 * cleared change flag and that the token cannot be used again.
 */
package ch.horizon.user.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.user.encoder.UserPasswordEncoder;
import ch.horizon.user.event.PasswordResetRequestedEvent;
import ch.horizon.user.model.PasswordResetToken;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.repository.PasswordResetTokenRepository;
import ch.horizon.user.repository.UserRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

@SpringBootTest
@RecordApplicationEvents
class UserServiceTest {

    @Autowired
    private UserService userService;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private PasswordResetTokenRepository tokenRepository;
    @Autowired
    private UserPasswordEncoder passwordEncoder;
    @Autowired
    private ApplicationEvents events;

    @Test
    void passwordResetStoresOnlyTheDigestAndSetsTheNewPassword() {
        User user = new User();
        user.setEmail("reset@example.com");
        user.setStatus(UserStatus.ACTIVE);
        // Hashed with the injected encoder bean so that matches can check the new password later.
        user.setPassword(passwordEncoder.encode("Oldpass1!"));
        // Set so the test can show that a reset clears it.
        user.setPasswordChangeRequired(true);
        Long userId = userRepository.save(user).getId();

        userService.createPasswordResetToken("reset@example.com");
        // @RecordApplicationEvents captures the event, the only place the plain token appears.
        String token = events.stream(PasswordResetRequestedEvent.class).findFirst().orElseThrow().getToken();
        PasswordResetToken stored = tokenRepository.findAll().getFirst();
        // Only the digest is in the table, so the plain token cannot be read back from the
        // database.
        assertEquals(PasswordResetTokenDigest.of(token), stored.getToken());

        // Neither a missing token nor a weak password may use the stored token.
        assertThrows(IllegalArgumentException.class, () -> userService.resetPassword(null, "Newpass1!"));
        // A weak password is rejected, and the next reset with the same token still succeeds, so
        // this failed attempt did not use up the token.
        assertThrows(BusinessValidationException.class, () -> userService.resetPassword(token, "weak"));

        userService.resetPassword(token, "Newpass1!");
        User reloaded = userRepository.findById(userId).orElseThrow();
        // The stored password is the new hash, checked with the encoder instead of by comparing
        // strings.
        assertTrue(passwordEncoder.matches("Newpass1!", reloaded.getPassword()));
        assertFalse(reloaded.isPasswordChangeRequired());
        // The token was used up by the successful reset, so a second reset with it fails.
        assertThrows(IllegalArgumentException.class, () -> userService.resetPassword(token, "Other1!pass"));
    }
}
