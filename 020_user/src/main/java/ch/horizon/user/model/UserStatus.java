/*
 * Account states a user can hold: active, inactive or locked.
 */
package ch.horizon.user.model;

public enum UserStatus {
    ACTIVE,
    INACTIVE,
    LOCKED
}
