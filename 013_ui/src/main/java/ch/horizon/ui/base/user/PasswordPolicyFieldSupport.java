/*
 * Static helpers that link a PasswordField to PasswordPolicyRules. They set the field's helper
 * text, turn compliance into a binder ValidationResult, and mark a field invalid with a message
 * and focus. The string constants hold the message keys for requirements, policy violations and
 * blank passwords.
 */
package ch.horizon.ui.base.user;

import ch.horizon.user.service.PasswordPolicyRules;

import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.data.binder.ValidationResult;

public final class PasswordPolicyFieldSupport {

    public static final String REQUIREMENTS_KEY = "password-policy.requirements";

    public static final String POLICY_VIOLATED_KEY = "#user.validation.password.policy-violated";

    public static final String BLANK_PASSWORD_KEY = "#change-password.validation.new-password.blank";

    private PasswordPolicyFieldSupport() {
    }

    public static void configure(PasswordField field, String helperText) {
        field.setHelperText(helperText);
    }

    public static ValidationResult validate(String password, String errorMessage) {
        if (PasswordPolicyRules.isCompliant(password)) {
            return ValidationResult.ok();
        }

        return ValidationResult.error(errorMessage);
    }

    public static boolean isCompliant(String password) {
        return PasswordPolicyRules.isCompliant(password);
    }

    /**
     * The error message is set before the invalid flag, and focus then moves to the field.
     */
    public static void showPolicyError(PasswordField field, String errorMessage) {
        field.setErrorMessage(errorMessage);
        field.setInvalid(true);
        field.focus();
    }
}
