/*
 * Turns the password rules into exceptions with distinct keys: null or blank input raises the
 * blank-password key, and any other non-compliant password raises the policy-violated key.
 */
package ch.horizon.user.service;

import ch.horizon.core.data.base.exception.BusinessValidationException;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class PasswordPolicyService {

    public void validate(@Nullable String password) {
        if (password == null || password.isBlank()) {
            throw new BusinessValidationException(PasswordPolicyRules.BLANK_PASSWORD_KEY);
        }
        if (!PasswordPolicyRules.isCompliant(password)) {
            throw new BusinessValidationException(PasswordPolicyRules.POLICY_VIOLATED_KEY);
        }
    }
}
