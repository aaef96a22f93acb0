/*
 * Serves the anonymous "resend-activation" page with one email field: a valid address is passed to
 * the registration service, and the card is then replaced by a success panel with a way back to
 * login. A rate-limit exception leaves the form in place with an error notification, while any
 * other failure is logged and still ends in the success panel, so the page shows the same result
 * whether or not the send worked. The submit button disables itself on click, and each path that
 * keeps the form re-enables it.
 */
package ch.horizon.ui.user.registration;

import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.view.BaseEntryView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.version.ApplicationVersionProvider;
import ch.horizon.user.service.RegistrationService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@Route("resend-activation")
@AnonymousAllowed
public class ResendActivationView extends BaseEntryView {

    private final RegistrationService registrationService;

    private static final String I18N_PREFIX = "user.resend-activation.view.";

    /**
     * EmailField checks the address format itself; sendActivationLink reads its empty and invalid
     * state before calling the service.
     */
    private final EmailField email = new EmailField();
    private final Button submitButton = new Button();

    public ResendActivationView(
            NavigationService navigationService,
            RegistrationService registrationService,
            AppIdentity appIdentity,
            ApplicationVersionProvider applicationVersionProvider) {
        super(navigationService, appIdentity, applicationVersionProvider);
        setAccountBranding("activation");
        setEntryIcon(VaadinIcon.ENVELOPE);

        this.registrationService = registrationService;

        setLocalizedHeader("title", "description");

        i18n("email")
                .prefix("user.registration.form.")
                .bindProperty(email, "label");
        email.setWidthFull();
        // Set once at construction so the message exists before attach, then again by the effect
        // below.
        email.setErrorMessage(i18n("email.invalid")
                .prefix("user.registration.form.validation.")
                .get());
        // The effect reads the locale signal, so the error message is translated again when the
        // locale changes.
        SignalEffectSupport.bindOnFirstAttach(this, () -> {
            UIContext.localeSignal().get();
            email.setErrorMessage(i18n("email.invalid")
                    .prefix("user.registration.form.validation.")
                    .get());
        });

        i18n("submit")
                .prefix(I18N_PREFIX)
                .bindText(submitButton);
        submitButton.setIcon(VaadinIcon.CHECK.create());
        submitButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        submitButton.setWidthFull();
        // Blocks double submission while the request runs. The invalid-address and rate-limit paths
        // re-enable the button; the other outcomes replace the card content.
        submitButton.setDisableOnClick(true);
        submitButton.addClickListener(e -> sendActivationLink());

        Button backButton = new Button();
        i18n("backToLogin")
                .prefix(I18N_PREFIX)
                .bindText(backButton);
        backButton.setIcon(VaadinIcon.ARROW_LEFT.create());
        backButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        backButton.setWidthFull();
        // Same target as the login button in the success panel.
        backButton.addClickListener(e -> navigationService.navigate("login"));

        addCardContent(email, submitButton, backButton);
    }

    private void sendActivationLink() {
        // Nothing is sent for an empty or malformed address; the field is marked invalid and the
        // button is re-enabled.
        if (email.isEmpty() || email.isInvalid()) {
            email.setInvalid(true);
            submitButton.setEnabled(true);
            return;
        }
        // Only a rate-limit exception keeps the form; success and every other exception lead to
        // the success panel.
        try {
            registrationService.resendVerificationToken(email.getValue());
            showSuccess();
        } catch (RateLimitExceededException ex) {
            // The empty prefix makes the exception's own i18n key be used as it is, with its
            // parameters filled in; the notice stays 5000 ms in the middle of the screen.
            Notification n = Notification.show(i18n(ex.getI18nKey())
                    .prefix("").params(ex.getParams()).get(),
                    5000, Notification.Position.MIDDLE);
            n.addThemeVariants(NotificationVariant.LUMO_ERROR);
            submitButton.setEnabled(true);
        } catch (Exception e) {
            DemoAccess.rethrowIfDenied(e);
            // Logged with operation "resend_activation"; the user still sees the success panel
            // below.
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.AUTHENTICATION_FLOW_FAILED)
                    .with(StructuredLogField.OPERATION, "resend_activation")
                    .logError(LOG, "Authentication flow failed", e);
            showSuccess();
        }
    }

    /**
     * Removes the email field and both buttons together with the header, so sendActivationLink
     * cannot run again from this page; only the result icon, title, message and a login button
     * remain.
     */
    private void showSuccess() {
        clearCard();
        setHeader(null, null);

        Icon icon = VaadinIcon.CHECK_CIRCLE.create();
        icon.addClassNames("entry-result-icon", "entry-result-success");

        H2 successTitle = new H2();
        i18n("success.title")
                .prefix(I18N_PREFIX)
                .bindText(successTitle);
        successTitle.addClassName("entry-result-title");

        Span message = new Span();
        i18n("success.message")
                .prefix(I18N_PREFIX)
                .bindText(message);
        message.addClassName("entry-result-message");

        Button loginButton = new Button();
        i18n("backToLogin")
                .prefix(I18N_PREFIX)
                .bindText(loginButton);
        loginButton.setIcon(VaadinIcon.SIGN_IN.create());
        loginButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        loginButton.setWidthFull();
        loginButton.addClickListener(e -> navigationService.navigate("login"));

        addCardContent(icon, successTitle, message, loginButton);
    }

    @Override
    protected String getRequiredFeatureKey() {
        return "REGISTRATION";
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX;
    }

    @Override
    public String getHeaderText() {
        // Uses the same "title" key passed to setLocalizedHeader in the constructor.
        return i18n("title").prefix(I18N_PREFIX).get();
    }

    @Override
    public String getPageTitle() {
        // Gives, for example, "<app title> | <translated pageTitle>".
        return appIdentity.getAppTitle() + " | " + i18n("pageTitle").prefix(I18N_PREFIX).get();
    }
}
