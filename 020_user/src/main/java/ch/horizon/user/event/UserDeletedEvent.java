package ch.horizon.user.event;

/**
 * Fired after a user account is deleted.
 *
 * <p>{@link #toString()} is redacted so the user ID does not end up in logs.
 *
 * @param userId primary key of the deleted {@link ch.horizon.user.model.User}
 */
public record UserDeletedEvent(long userId) {

  @Override
  public String toString() {
    // Only toString is overridden; equals and hashCode still compare userId.
    return "UserDeletedEvent[redacted]";
  }
}
