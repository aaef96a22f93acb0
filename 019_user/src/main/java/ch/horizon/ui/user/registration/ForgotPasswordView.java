/*
 * Collects an email address and asks UserService to create a password-reset token for it. The
 * submit button disables itself on click, and sendResetLink then validates the field and calls the
 * service. On invalid input or a rate limit it re-enables the button; otherwise it replaces the
 * whole card with a success block. Any other exception is logged and also ends in the success
 * block. A locale-driven effect keeps the field's validation message in the UI language.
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
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

/**
 * View for requesting a password reset.
 *
 * <p>This view allows users to enter their email address to receive
 * a password reset link. The form uses the minimal entry base.
 */
@Route("forgot-password")
@AnonymousAllowed
public class ForgotPasswordView extends BaseEntryView {

  /**
   * Form texts use this prefix; the email label and its validation message come from
   * user.registration.form. keys instead.
   */
  private static final String I18N_PREFIX = "user.forgot-password.view.";

  private final UserService userService;

  /**
   * These are fields because sendResetLink reads the email value and re-enables the button after
   * construction.
   */
  private final EmailField email = new EmailField();
  private final Button submitButton = new Button();

  public ForgotPasswordView(NavigationService navigationService,
                            UserService userService,
                            AppIdentity appIdentity,
                            ApplicationVersionProvider applicationVersionProvider) {
    super(navigationService, appIdentity, applicationVersionProvider);
    setAccountBranding("recovery");
    setEntryIcon(VaadinIcon.KEY);
    this.userService = userService;

    setLocalizedHeader("title", "description");

    // Email field
    i18n("email").prefix("user.registration.form.").bindProperty(email, "label");
    email.setWidthFull();
    // The message is set eagerly so it exists before first attach; the effect replaces it on
    // attach and on each locale change.
    email.setErrorMessage(i18n("email.invalid")
        .prefix("user.registration.form.validation.").get());
    SignalEffectSupport.bindOnFirstAttach(this, () -> {
      // Reading the locale signal refreshes the validation message when the locale changes
      UIContext.localeSignal().get();
      email.setErrorMessage(i18n("email.invalid").prefix("user.registration.form.validation.").get());
    });

    // Submit button
    i18n("submit").prefix(I18N_PREFIX).bindText(submitButton);
    submitButton.setIcon(VaadinIcon.CHECK.create());
    submitButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    submitButton.setWidthFull();
    // Each click disables the button at once. The invalid-input and rate-limit paths enable it
    // again, while the success paths remove it along with the form.
    submitButton.setDisableOnClick(true);
    submitButton.addClickListener(e -> sendResetLink());

    // Back to login
    var backButton = new Button();
    i18n("backToLogin").prefix(I18N_PREFIX).bindText(backButton);
    backButton.setIcon(VaadinIcon.ARROW_LEFT.create());
    backButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    backButton.setWidthFull();
    backButton.addClickListener(e -> navigationService.navigate("login"));

    addCardContent(email, submitButton, backButton);
  }

  private void sendResetLink() {
    // An empty field counts as invalid; setInvalid shows the message set above, and no service
    // call is made.
    if (email.isEmpty() || email.isInvalid()) {
      email.setInvalid(true);
      submitButton.setEnabled(true);
      return;
    }

    try {
      userService.createPasswordResetToken(email.getValue());
      showSuccess();
    } catch (RateLimitExceededException ex) {
      // The text comes from the exception's own key and params, looked up with an empty prefix and
      // shown for 5000 ms. The form stays on screen for a retry.
      Notification n = Notification.show(
          i18n(ex.getI18nKey()).prefix("").params(ex.getParams()).get(), 5000,
          Notification.Position.MIDDLE);
      n.addThemeVariants(NotificationVariant.LUMO_ERROR);
      submitButton.setEnabled(true);
    } catch (Exception e) {
      // If DemoAccess throws, nothing is logged, no success block appears and the button stays
      // disabled.
      DemoAccess.rethrowIfDenied(e);
      // Log the failure; the user still sees the success message
      StructuredLogEvent.issueCandidate(IssueCandidateEventCode.AUTHENTICATION_FLOW_FAILED)
          .with(StructuredLogField.OPERATION, "request_password_reset")
          .logError(LOG, "Authentication flow failed", e);
      showSuccess();
    }
  }

  private void showSuccess() {
    // Clear the card content from the minimal entry layout
    clearCard();
    // This blanks the header set by setLocalizedHeader, so only the success title shows.
    setHeader(null, null);

    // Success icon
    var icon = VaadinIcon.CHECK_CIRCLE.create();
    icon.addClassNames("entry-result-icon", "entry-result-success");

    // Title
    var successTitle = new H2();
    i18n("success.title").prefix(I18N_PREFIX).bindText(successTitle);
    successTitle.addClassName("entry-result-title");

    // Message
    var message = new Span();
    i18n("success.message").prefix(I18N_PREFIX).bindText(message);
    message.addClassName("entry-result-message");

    // Back to login button
    var loginButton = new Button();
    i18n("backToLogin").prefix(I18N_PREFIX).bindText(loginButton);
    loginButton.setIcon(VaadinIcon.SIGN_IN.create());
    loginButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    loginButton.setWidthFull();
    loginButton.addClickListener(e -> navigationService.navigate("login"));

    addCardContent(icon, successTitle, message, loginButton);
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
    // The tab title uses the same pattern as ActivationView: app title, " | ", then the localized
    // pageTitle.
    return appIdentity.getAppTitle() + " | " + i18n("pageTitle").prefix(I18N_PREFIX).get();
  }
}
