/*
 * Ranks a privacy case's urgency from LOW to URGENT, stored by name.
 */
package ch.horizon.user.model;

public enum PrivacyCasePriority {

    LOW,
    NORMAL,
    HIGH,
    URGENT
}
