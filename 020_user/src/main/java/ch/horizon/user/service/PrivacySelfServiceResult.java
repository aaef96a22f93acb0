/*
 * Case returned by a self-service request; duplicate marks reuse of an open case.
 */
package ch.horizon.user.service;

import ch.horizon.user.model.PrivacyCase;

public record PrivacySelfServiceResult(PrivacyCase privacyCase, boolean duplicate) {
}
