/*
 * Immutable event wrapping a single User, read through a Lombok-generated getUser().
 */
package ch.horizon.user.event;

import ch.horizon.user.model.User;

import lombok.Getter;

@Getter
public class AdminPasswordChangedEvent {
  private final User user;

  public AdminPasswordChangedEvent(User user) {
    this.user = user;
  }
}
