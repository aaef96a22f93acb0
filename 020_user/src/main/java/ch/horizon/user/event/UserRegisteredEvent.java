/*
 * Mutable event pairing a User with a verification token string; Lombok generates the builder,
 * both constructors and all accessors.
 */
package ch.horizon.user.event;

import ch.horizon.user.model.User;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserRegisteredEvent {
  private User user;
  private String verificationToken;
}
