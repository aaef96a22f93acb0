/*
 * Shows a password-reset page that anyone can reach without logging in, using a token taken from
 * the URL path segment or, if there is none, from the "token" query parameter. Routing calls
 * setParameter, which clears the card and shows either the two-field form or an "invalid" error
 * card. The submit button runs local checks in a fixed order and then passes the token and new
 * password to UserService.resetPassword. The outcome replaces the form with a success card or the
 * invalid-link card, or it leaves the form in place with a field error or a global notification.
 * Per-field error texts are kept in two signals as suppliers, so they can be translated again when
 * the locale changes.
 */
package ch.horizon.ui.user.registration;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.ui.base.user.PasswordPolicyFieldSupport;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.view.BaseEntryView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;
import ch.horizon.ui.version.ApplicationVersionProvider;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.OptionalParameter;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

@Route("reset-password")
@AnonymousAllowed
public class ResetPasswordView extends BaseEntryView implements HasUrlParameter<String> {
    /**
     * Prefix for the view's own keys, such as the submit label, success and error texts and page
     * title; getI18nPrefix also returns it.
     */
    private static final String I18N_PREFIX = "user.reset-password.view.";
    /**
     * Separate prefix for the field labels and the mismatch message.
     */
    private static final String I18N_FORM_PREFIX = "user.reset-password.form.";

    private final UserService userService;

    /**
     * Both fields are created once per view instance and reused whenever showForm adds them to a
     * freshly cleared card, so they keep whatever value was typed before.
     */
    private final PasswordField newPassword = new PasswordField();
    private final PasswordField confirmPassword = new PasswordField();

    /**
     * The error text is stored as a supplier rather than a string, so bindFieldError can call it
     * again and get the text in the current locale. The initial supplier yields an empty string.
     */
    private final ValueSignal<SerializableSupplier<String>> newPasswordError = new ValueSignal<>(() -> "");
    private final ValueSignal<SerializableSupplier<String>> confirmPasswordError = new ValueSignal<>(() -> "");

    /**
     * Set only by setParameter and read at submit time; null or empty means the form is never
     * shown.
     */
    private String token;

    public ResetPasswordView(
            NavigationService navigationService,
            UserService userService,
            AppIdentity appIdentity,
            ApplicationVersionProvider applicationVersionProvider
    ) {
        super(navigationService, appIdentity, applicationVersionProvider);
        setAccountBranding("recovery");
        setEntryIcon(VaadinIcon.LOCK);
        this.userService = userService;

        // Labels and helper text are bound through i18n so they follow the locale. The policy key
        // uses an empty prefix because it sits outside this view's namespace.
        i18n("newPassword").prefix(I18N_FORM_PREFIX).bindProperty(newPassword, "label");
        newPassword.setWidthFull();
        i18n("password-policy.requirements").prefix("").bindProperty(newPassword, "helperText");

        i18n("confirmPassword").prefix(I18N_FORM_PREFIX).bindProperty(confirmPassword, "label");
        confirmPassword.setWidthFull();

        // Registered in the constructor; the effects start when each field is first attached.
        bindFieldError(newPassword, newPasswordError);
        bindFieldError(confirmPassword, confirmPasswordError);
    }

    @Override
    public void setParameter(BeforeEvent event, @OptionalParameter String parameter) {
        // The path segment takes precedence. For example, /reset-password/abc uses abc, while
        // /reset-password?token=abc falls back to the query value.
        this.token = parameter;
        if (token == null) {
            token = event.getLocation().getQueryParameters().getSingleParameter("token").orElse(null);
        }
        // Clearing first means that repeated navigation to this view replaces the card content
        // instead of adding to it.
        clearCard();
        setHeader(null, null);

        // An empty value such as ?token= is treated the same as a missing token and shows the
        // invalid-link card.
        if (token == null || token.isEmpty()) {
            showError("invalid");
        } else {
            showForm();
        }
    }

    private void showForm() {
        setLocalizedHeader("title", "description");

        var submitButton = new Button();
        i18n("submit").prefix(I18N_PREFIX).bindText(submitButton);
        submitButton.setIcon(VaadinIcon.CHECK.create());
        submitButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        submitButton.setWidthFull();
        // The intersection cast makes the listener serializable along with the rest of the UI
        // state.
        submitButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & java.io.Serializable) event -> resetPassword());

        addCardContent(newPassword, confirmPassword, submitButton);
    }

    private void resetPassword() {
        // Errors from the previous attempt are cleared first. Each check below returns at its
        // first failure, so at most one field shows an error after a submit.
        clearFieldErrors();
        if (newPassword.isEmpty()) {
            // The message is passed as a supplier, so it is evaluated again on a locale change
            // instead of being fixed at submit time.
            showFieldError(newPassword, (SerializableSupplier<String> & java.io.Serializable) () -> i18n("#change-password.validation.new-password.blank").prefix("").get());
            return;
        }
        // The policy check comes before the confirmation checks, so a weak password is reported on
        // the first field even when the confirmation is empty.
        if (!PasswordPolicyFieldSupport.isCompliant(newPassword.getValue())) {
            showFieldError(newPassword, (SerializableSupplier<String> & java.io.Serializable) () -> i18n("#user.validation.password.policy-violated").prefix("").get());
            return;
        }
        if (confirmPassword.isEmpty()) {
            showFieldError(confirmPassword, (SerializableSupplier<String> & java.io.Serializable) () -> i18n("#change-password.validation.new-password.blank").prefix("").get());
            return;
        }
        // Exact, case-sensitive comparison; it is reached only when both fields are non-empty.
        if (!newPassword.getValue().equals(confirmPassword.getValue())) {
            showFieldError(confirmPassword, (SerializableSupplier<String> & java.io.Serializable) () -> i18n("validation.password.match").prefix(I18N_FORM_PREFIX).get());
            return;
        }

        try {
            // Uses the token captured by setParameter for this navigation.
            userService.resetPassword(token, newPassword.getValue());
            showSuccess();
        } catch (IllegalArgumentException e) {
            showError("invalid");
        } catch (BusinessValidationException e) {
            String key = e.getI18nKey();
            // The key and a copy of the params array are captured now, so the supplier can
            // translate again later without holding on to the exception.
            Object[] params = e.getParams() == null ? null : e.getParams().clone();
            showFieldError(newPassword, (SerializableSupplier<String> & java.io.Serializable) () -> translateBusinessValidation(key, params));
        } catch (Exception e) {
            // Called before logging, so if it rethrows, the failure is neither logged nor notified
            // here.
            DemoAccess.rethrowIfDenied(e);
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.AUTHENTICATION_FLOW_FAILED)
                    .with(StructuredLogField.OPERATION, "reset_password")
                    .logError(LOG, "Authentication flow failed", e);
            // For any other failure the form stays in place with its values, so the user can
            // retry.
            NotificationUtil.showError(i18n("global.notification.save.error").prefix("").get());
        }
    }

    /**
     * Resets both the visible invalid state and the stored suppliers, so the signals never keep a
     * message for a field that is no longer invalid.
     */
    private void clearFieldErrors() {
        newPassword.setInvalid(false);
        confirmPassword.setInvalid(false);
        newPasswordError.set((SerializableSupplier<String> & java.io.Serializable) () -> "");
        confirmPasswordError.set((SerializableSupplier<String> & java.io.Serializable) () -> "");
    }

    /**
     * The effect reads both the locale signal and the message signal, so it runs again when either
     * one changes. It writes the message only while the field is invalid and leaves a valid field
     * untouched.
     */
    private void bindFieldError(PasswordField field, Signal<SerializableSupplier<String>> message) {
        SignalEffectSupport.bindOnFirstAttach(field, () -> {
            // Read the locale signal so the error message is re-translated on locale change
            UIContext.localeSignal().get();
            SerializableSupplier<String> currentMessage = message.get();
            if (field.isInvalid()) {
                field.setErrorMessage(currentMessage.get());
            }
        });
    }

    /**
     * Chooses the signal by identity: any field other than newPassword updates
     * confirmPasswordError. The message is also set directly so it appears at once, without
     * waiting for the effect.
     */
    private void showFieldError(PasswordField field, SerializableSupplier<String> message) {
        (field == newPassword ? newPasswordError : confirmPasswordError).set(message);
        field.setErrorMessage(message.get());
        field.setInvalid(true);
        field.focus();
    }

    /**
     * Keys starting with "#" are resolved with an empty prefix, and all others go through
     * i18n(key) with its default prefix. A null key takes the second branch.
     */
    private String translateBusinessValidation(String key, Object[] params) {
        if (key != null && key.startsWith("#")) {
            return i18n(key).prefix("").params(params).get();
        }
        return i18n(key).params(params).get();
    }

    private void showSuccess() {
        // Replaces the form with a result card whose only action navigates to the "login" route.
        clearCard();
        setHeader(null, null);

        Icon icon = VaadinIcon.CHECK_CIRCLE.create();
        icon.addClassNames("entry-result-icon", "entry-result-success");

        var title = new H2();
        i18n("success.title").prefix(I18N_PREFIX).bindText(title);
        title.addClassName("entry-result-title");

        var message = new Span();
        i18n("success.message").prefix(I18N_PREFIX).bindText(message);
        message.addClassName("entry-result-message");

        var loginButton = new Button();
        // Reuses the activation view's login label instead of a key under this view's prefix.
        i18n("login").prefix("user.activation.view.").bindText(loginButton);
        loginButton.setIcon(VaadinIcon.SIGN_IN.create());
        loginButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        loginButton.setWidthFull();
        loginButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & java.io.Serializable) event -> navigationService.navigate("login"));

        addCardContent(icon, title, message, loginButton);
    }

    /**
     * The type chooses a key pair. For example, "invalid" resolves
     * user.reset-password.view.error.invalid.title and the matching .message key.
     */
    private void showError(String type) {
        clearCard();
        setHeader(null, null);

        Icon icon = VaadinIcon.CLOSE_CIRCLE.create();
        icon.addClassNames("entry-result-icon", "entry-result-error");

        var title = new H2();
        i18n("error." + type + ".title").prefix(I18N_PREFIX).bindText(title);
        title.addClassName("entry-result-title");

        var message = new Span();
        i18n("error." + type + ".message").prefix(I18N_PREFIX).bindText(message);
        message.addClassName("entry-result-message");

        var loginButton = new Button();
        i18n("login").prefix("user.activation.view.").bindText(loginButton);
        loginButton.setIcon(VaadinIcon.SIGN_IN.create());
        loginButton.setWidthFull();
        loginButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & java.io.Serializable) event -> navigationService.navigate("login"));

        var requestLinkButton = new Button();
        // Labeled with the forgot-password view's title; it leads to the forgot-password route so
        // the user can request a new link.
        i18n("title").prefix("user.forgot-password.view.").bindText(requestLinkButton);
        requestLinkButton.setIcon(VaadinIcon.REFRESH.create());
        requestLinkButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        requestLinkButton.setWidthFull();
        requestLinkButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & java.io.Serializable) event -> navigationService.navigate("forgot-password"));

        addCardContent(icon, title, message, requestLinkButton);
    }

    @Override
    protected String getRequiredFeatureKey() {
        return "PASSWORD_RESET";
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX;
    }

    @Override
    public String getHeaderText() {
        return i18n("title").prefix(I18N_PREFIX).get();
    }

    @Override
    public String getPageTitle() {
        // Joins the app title and the localized page title with " | ", giving a result like "App |
        // Reset password".
        return appIdentity.getAppTitle() + " | " + i18n("pageTitle").prefix(I18N_PREFIX).get();
    }
}
