/*
 * Unit test of PasswordPolicyService without Spring: one valid password, one blank one and six
 * weak ones, each checked by the i18n key of the BusinessValidationException it raises.
 */
package ch.horizon.user.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.horizon.core.data.base.exception.BusinessValidationException;

import org.junit.jupiter.api.Test;

class PasswordPolicyServiceTest {

    private final PasswordPolicyService service = new PasswordPolicyService();

    @Test
    void passwordNeedsLengthDigitBothCasesAndASpecialCharacter() {
        // Eight characters with an uppercase and a lowercase letter, a digit and a special
        // character pass; "Abcde1!", the first weak case, has seven.
        assertDoesNotThrow(() -> service.validate("Abcdef1!"));
        // A blank password gets its own key instead of the general policy key.
        assertEquals(PasswordPolicyRules.BLANK_PASSWORD_KEY, violation("   "));
        // Too short, no uppercase, no lowercase, no digit, no special, and a space is not special.
        for (String weak : new String[] {"Abcde1!", "abcdef1!", "ABCDEF1!", "Abcdefg!", "Abcdefg1", "Abcdef1 "}) {
            assertEquals(PasswordPolicyRules.POLICY_VIOLATED_KEY, violation(weak), weak);
        }
    }

    /**
     * Fails the test unless validate throws, and returns the i18n key for comparison.
     */
    private String violation(String password) {
        return assertThrows(BusinessValidationException.class, () -> service.validate(password)).getI18nKey();
    }
}
