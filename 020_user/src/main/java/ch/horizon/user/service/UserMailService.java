/*
 * Builds and submits localized account emails: password reset, activation, a notice of an admin
 * password change, and a notice that two-factor authentication was disabled. Each public method
 * follows the same steps. It resolves a locale from the user's language and looks up a subject key
 * with the app title as argument, using a built-in default text. It then fills a template context
 * and passes everything to sendAccountEmail. Link-bearing mails prepend the configured base URL. A
 * submission rejected for capacity is logged and swallowed rather than reported to the caller.
 */
package ch.horizon.user.service;

import ch.horizon.core.common.ProductIdentity;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.mail.EmailService;
import ch.horizon.user.model.User;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class UserMailService {

    private static final Logger LOG = LoggerFactory.getLogger(UserMailService.class);

    private final EmailService emailService;
    private final MessageSource messageSource;
    private final ProductIdentity productIdentity;

    /**
     * Concatenated directly before paths such as "/activate", so a trailing '/' in the setting
     * produces a double slash in links.
     */
    @Value("${horizon.mail.base-url}")
    private String baseUrl;

    /**
     * Sends the password reset email in the user's preferred language.
     *
     * @param user Target user.
     * @param token Password reset token.
     */
    public void sendPasswordResetEmail(User user, String token) {
        final Locale locale = resolveLocale(user.getLanguage());
        // The app title fills the message's first argument. The German default text is used when
        // the key is missing for the resolved locale and its fallbacks.
        final String subject = messageSource.getMessage(
            "mail.password-reset.subject", new Object[]{productIdentity.getAppTitle()},
            "Passwort zurücksetzen - " + productIdentity.getAppTitle(),
            locale);

        // The token is appended without URL encoding, so it must already be safe inside a query
        // string.
        final String resetLink = baseUrl + "/reset-password?token=" + token;

        // Map.of throws on a null value, so every entry must be non-null. resolveName returns an
        // empty string, never null.
        final Map<String, Object> context = Map.of("name", resolveName(user),
            "resetLink", resetLink,
            "productName", productIdentity.getAppTitle(),
            "currentYear", LocalDate.now().getYear());

        sendAccountEmail(user, subject, "password-reset", context, locale);
    }

    /**
     * Sends the registration activation email in the user's preferred language.
     *
     * @param user Target user.
     * @param verificationToken Verification token.
     */
    public void sendActivationEmail(User user, String verificationToken) {
        final Locale locale = resolveLocale(user.getLanguage());
        final String subject = messageSource.getMessage(
            "mail.registration.subject", new Object[]{productIdentity.getAppTitle()},
            "Willkommen bei " + productIdentity.getAppTitle(), locale);

        // Follows the same pattern as the reset link, with an unencoded token after
        // "/activate?token=".
        final String verificationLink = baseUrl + "/activate?token=" + verificationToken;

        final Map<String, Object> context = Map.of("name", resolveName(user),
            "verificationLink", verificationLink,
            "productName", productIdentity.getAppTitle(),
            "currentYear", LocalDate.now().getYear());

        sendAccountEmail(user, subject, "registration-verification", context, locale);
    }

    /**
     * Sends a security notice to the affected user after an administrator changed the password.
     *
     * @param user Target user.
     */
    public void sendAdminPasswordChangedEmail(User user) {
        final Locale locale = resolveLocale(user.getLanguage());
        final String subject = messageSource.getMessage(
            "mail.admin-password-changed.subject", new Object[]{productIdentity.getAppTitle()},
            "Wichtige Information zu deinem Passwort - " + productIdentity.getAppTitle(),
            locale);

        // This notice carries no link, so its context has only the name, product name and year.
        final Map<String, Object> context = Map.of("name", resolveName(user),
            "productName", productIdentity.getAppTitle(),
            "currentYear", LocalDate.now().getYear());

        sendAccountEmail(user, subject, "admin-password-changed", context, locale);
    }

    /**
     * Sends a security notice that two-factor authentication was disabled for a user.
     *
     * @param user Target user.
     */
    public void sendTwoFactorDisabledEmail(User user) {
        final Locale locale = resolveLocale(user.getLanguage());
        // Unlike the German defaults of the other subjects, this fallback subject is in English.
        final String subject = messageSource.getMessage(
            "mail.two-factor-disabled.subject", new Object[]{productIdentity.getAppTitle()},
            "Two-factor authentication disabled - " + productIdentity.getAppTitle(),
            locale);

        final Map<String, Object> context = Map.of("name", resolveName(user),
            "productName", productIdentity.getAppTitle(),
            "currentYear", LocalDate.now().getYear());

        sendAccountEmail(user, subject, "two-factor-disabled", context, locale);
    }

    /**
     * Every public send method ends here, so failure handling is the same for all templates.
     */
    private void sendAccountEmail(User user, String subject, String template, Map<String, Object> context,
                                  Locale locale) {
        try {
            emailService.sendEmail(user.getEmail(), subject, template, context, locale);
        } catch (TaskRejectedException exception) {
            StructuredLogEvent.operational("MAIL_SUBMISSION_REJECTED", "mail")
                .with(StructuredLogField.REASON, "capacity_exhausted")
                .logWarn(LOG, "Mail submission rejected");
        }
    }

    /**
     * Returns the leading-space suffix used in personalised greetings, or an empty string
     * when no name is set.
     */
    private String resolveName(User user) {
        // For example, a name "Sam" yields " Sam", so templates can place it directly after a
        // greeting word. A null or blank name yields "".
        return (user.getName() != null && !user.getName().isBlank()) ? " " + user.getName() : "";
    }

    /**
     * Resolves a user locale from an optional language code and falls back to English.
     *
     * @param language Language code.
     * @return Mail locale.
     */
    private Locale resolveLocale(@Nullable String language) {
        if (language == null || language.isBlank()) {
            return Locale.ENGLISH;
        }

        try {
            // A code such as "de" yields a German locale. Any exception while building the locale
            // falls back to English with a warning.
            return Locale.of(language);
        } catch (Exception e) {
            StructuredLogEvent.operational("USER_MAIL_LOCALE_FALLBACK", "mail")
                .with(StructuredLogField.REASON, "invalid_language_code")
                .logWarn(LOG, "User mail locale fallback applied");
            return Locale.ENGLISH;
        }
    }
}
