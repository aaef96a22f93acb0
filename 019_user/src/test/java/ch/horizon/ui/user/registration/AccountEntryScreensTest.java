/*
 * Drives the account screens that are reached without signing in: registration, activation,
 * resending the activation link, and forgotten and reset password. Every test starts anonymous
 * with the FINFLOW demo catalog synced, fills forms by the end of each label's translation key,
 * and clicks buttons by class or by the key shown in their text. The application events published
 * during each test are recorded. Tests assert on these events and take tokens from them to open
 * the screens that a mail link would lead to.
 */
package ch.horizon.ui.user.registration;

import static ch.horizon.shell.test.ShellTestSupport.Accounts.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.model.Currency;
import ch.horizon.shell.test.ShellTestSupport.Accounts;
import ch.horizon.shell.view.LoginView;
import ch.horizon.subscription.service.SubscriptionSeedingService;
import ch.horizon.ui.base.constant.AdminConstants;
import ch.horizon.ui.user.UserUiTestApplication;
import ch.horizon.user.encoder.UserPasswordEncoder;
import ch.horizon.user.event.PasswordResetRequestedEvent;
import ch.horizon.user.event.UserRegisteredEvent;
import ch.horizon.user.event.VerificationTokenResentEvent;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.repository.UserRepository;
import ch.horizon.user.service.UserService;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/**
 * The anonymous account screens. The links the account mails carry are read from the events the
 * mails are sent from.
 */
@SpringBootTest(classes = UserUiTestApplication.class)
@RecordApplicationEvents
@ViewPackages(packages = {"ch.horizon.ui.user", "ch.horizon.shell"})
class AccountEntryScreensTest extends SpringBrowserlessTest {

    @Autowired SubscriptionSeedingService seeding;
    @Autowired Accounts accounts;
    @Autowired UserRepository users;
    @Autowired UserService userService;
    @Autowired UserPasswordEncoder passwordEncoder;
    // Holds the events recorded for the current test only; stream(type) filters them by class.
    @Autowired ApplicationEvents events;

    @BeforeEach
    void anonymousWithAPricedDefaultPlan() {
        // Clears any authentication a previous test left on the thread, so the screens open as
        // they would for an anonymous visitor.
        SecurityContextHolder.clearContext();
        seeding.syncDemo(AppIdentifier.FINFLOW);
    }

    @Test
    void registrationRejectsAnEmptyEmailAndRegistersAnInactiveUser() {
        // Submits the full form with a blank email.
        register("");
        assertTrue(((HasValidation) field("email")).isInvalid());
        // No registration event shows that the blank email stopped the submit before any user was
        // registered.
        assertEquals(0, events.stream(UserRegisteredEvent.class).count());

        // The other fields keep the values register entered, so only the email is filled before
        // submitting again.
        fill("email", "rita@example.com");
        click("registration-submit");
        // A successful registration leads to the login screen, and the new user is stored as
        // inactive.
        assertTrue(getCurrentView() instanceof LoginView);
        assertEquals(UserStatus.INACTIVE, users.findByEmail("rita@example.com").orElseThrow().getStatus());
    }

    @Test
    void activationActivatesTheRegisteredUser() {
        register("anna@example.com");
        // The verification token from the registration event is passed as the route parameter, the
        // way a mailed link would carry it.
        navigate(ActivationView.class, events.stream(UserRegisteredEvent.class).findFirst().orElseThrow().getVerificationToken());
        assertEquals(UserStatus.ACTIVE, users.findByEmail("anna@example.com").orElseThrow().getStatus());
    }

    @Test
    void resendActivationSendsANewLink() {
        register("rolf@example.com");
        navigate(ResendActivationView.class);
        fill("email", "rolf@example.com");
        // The submit button is found by its text, which shows the translation key.
        test($(Button.class).withTextContaining("view.submit").single()).click();
        assertEquals("rolf@example.com", events.stream(VerificationTokenResentEvent.class).findFirst().orElseThrow().getUser().getEmail());
    }

    @Test
    void resendActivationCanBeSubmittedAgainAfterAnEmptyAddress() {
        register("rudi@example.com");
        navigate(ResendActivationView.class);
        // The first click is made with the address still empty; the second click, after filling
        // it, must still publish the resend event.
        test($(Button.class).withTextContaining("view.submit").single()).click();
        fill("email", "rudi@example.com");
        test($(Button.class).withTextContaining("view.submit").single()).click();
        assertEquals("rudi@example.com", events.stream(VerificationTokenResentEvent.class).findFirst().orElseThrow().getUser().getEmail());
    }

    @Test
    void forgotPasswordSendsAResetLink() {
        accounts.create("fritz@example.com", "fritz", false, Role.USER);
        navigate(ForgotPasswordView.class);
        fill("email", "fritz@example.com");
        test($(Button.class).withTextContaining("view.submit").single()).click();
        assertEquals("fritz@example.com", events.stream(PasswordResetRequestedEvent.class).findFirst().orElseThrow().getUser().getEmail());
    }

    @Test
    void resetPasswordSetsTheNewPassword() {
        accounts.create("rosa@example.com", "rosa", false, Role.USER);
        // The token is requested directly on the service, and the screen is then opened with the
        // token carried in the event.
        userService.createPasswordResetToken("rosa@example.com");
        navigate(ResetPasswordView.class, events.stream(PasswordResetRequestedEvent.class).findFirst().orElseThrow().getToken());
        fill("newPassword", "Neues-Passwort-2");
        fill("confirmPassword", "Neues-Passwort-2");
        test($(Button.class).withTextContaining("view.submit").single()).click();
        // The stored password is an encoded value, so it is checked with matches rather than by
        // equality.
        assertTrue(passwordEncoder.matches("Neues-Passwort-2", users.findByEmail("rosa@example.com").orElseThrow().getPassword()));
    }

    // Opens the registration screen, fills every field with PASSWORD in both password fields and
    // clicks submit. It does not check the outcome, so each caller asserts what it expects.
    private void register(String email) {
        navigate(RegistrationView.class);
        fill("email", email);
        fill("name", "Rita");
        fill("password", PASSWORD);
        fill("passwordRepeat", PASSWORD);
        fill("country", AdminConstants.Country.CH);
        fill("language", AdminConstants.Language.EN);
        fill("currency", Currency.CHF);
        fill("termsAccepted", true);
        fill("privacyAcknowledged", true);
        click("registration-submit");
    }

    @SuppressWarnings("unchecked")
    private HasValue<?, Object> field(String name) {
        // Searches the whole UI, not one form, for the single component whose label contains the
        // key end "." + name + "}".
        return (HasValue<?, Object>) $(Component.class).withLabelContaining("." + name + "}").single();
    }

    private void fill(String name, Object value) {
        field(name).setValue(value);
    }

    // single() fails the test if no button, or more than one, has the class.
    private void click(String className) {
        test($(Button.class).withClassName(className).single()).click();
    }
}
