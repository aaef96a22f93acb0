/*
 * Static checks for the password policy. A password passes only if it is not blank, has at least
 * MIN_LENGTH characters, and contains a digit, a lowercase letter, an uppercase letter and a
 * special character. isCompliant tests length first and stops there on failure. Each
 * character-class check runs the same scan loop with its own predicate.
 */
package ch.horizon.user.service;

import org.jspecify.annotations.Nullable;

public final class PasswordPolicyRules {

    public static final String POLICY_VIOLATED_KEY = "#user.validation.password.policy-violated";
    public static final String BLANK_PASSWORD_KEY = "#change-password.validation.new-password.blank";
    public static final int MIN_LENGTH = 8;

    private PasswordPolicyRules() {
    }

    public static boolean isCompliant(@Nullable String password) {
        if (!hasMinimumLength(password)) {
            return false;
        }

        return hasDigit(password)
                && hasLowercase(password)
                && hasUppercase(password)
                && hasSpecialCharacter(password);
    }

    public static boolean hasMinimumLength(@Nullable String password) {
        // Length counts UTF-16 chars, so a surrogate pair counts as two, and eight spaces fail on
        // isBlank even though their length is 8.
        return password != null && !password.isBlank() && password.length() >= MIN_LENGTH;
    }

    public static boolean hasDigit(@Nullable String password) {
        return containsMatchingCharacter(password, Character::isDigit);
    }

    public static boolean hasLowercase(@Nullable String password) {
        return containsMatchingCharacter(password, Character::isLowerCase);
    }

    public static boolean hasUppercase(@Nullable String password) {
        return containsMatchingCharacter(password, Character::isUpperCase);
    }

    public static boolean hasSpecialCharacter(@Nullable String password) {
        // Special means neither letter, digit nor whitespace: '!' or '_' count, but a space or tab
        // does not.
        return containsMatchingCharacter(password, character -> !Character.isLetterOrDigit(character)
                && !Character.isWhitespace(character));
    }

    @FunctionalInterface
    private interface CharacterPredicate {
        boolean test(char character);
    }

    /**
     * Returns false for null, and also for the empty string, because the loop never runs.
     */
    private static boolean containsMatchingCharacter(@Nullable String password, CharacterPredicate predicate) {
        if (password == null) {
            return false;
        }

        for (char character : password.toCharArray()) {
            if (predicate.test(character)) {
                return true;
            }
        }

        return false;
    }
}
