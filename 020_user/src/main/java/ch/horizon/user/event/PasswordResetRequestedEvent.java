/*
 * Event raised when a password reset is requested; UserServiceTest records it, takes the token
 * from it and checks that the stored row holds PasswordResetTokenDigest.of of that token.
 */
package ch.horizon.user.event;

import ch.horizon.user.model.User;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Carries the plain reset token for the mail; the repository stores only its digest.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PasswordResetRequestedEvent {
  private User user;
  private String token;
}
