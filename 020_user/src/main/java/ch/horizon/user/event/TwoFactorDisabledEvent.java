/*
 * Immutable record event carrying exactly one User as its only component.
 */
package ch.horizon.user.event;

import ch.horizon.user.model.User;

public record TwoFactorDisabledEvent(User user) {}
