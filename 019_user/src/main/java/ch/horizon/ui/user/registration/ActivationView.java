/*
 * Activates an account from a link, reading the token from the URL path or, if that is empty, from
 * the token query parameter, and passing it to RegistrationService.activateUser. The result
 * replaces the card content with a success block or an error block, each ending in a button that
 * navigates to the login route. A missing token and every failure show the same invalid error.
 */
package ch.horizon.ui.user.registration;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.ui.base.view.BaseEntryView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.version.ApplicationVersionProvider;
import ch.horizon.user.service.RegistrationService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.OptionalParameter;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

/**
 * View for activating a user account.
 *
 * <p>This view handles the activation link sent to users after registration.
 * It processes the activation and then shows success or error messages.
 */
@Route("activate")
@AnonymousAllowed
public class ActivationView extends BaseEntryView implements HasUrlParameter<String> {

  /**
   * Every text lookup in this view goes through this prefix, which getI18nPrefix also returns.
   */
  private static final String I18N_PREFIX = "user.activation.view.";

  private final RegistrationService registrationService;

  public ActivationView(NavigationService navigationService,
                        RegistrationService registrationService,
                        AppIdentity appIdentity,
                        ApplicationVersionProvider applicationVersionProvider) {
    super(navigationService, appIdentity, applicationVersionProvider);
    setAccountBranding("activation");
    this.registrationService = registrationService;

    // Configure card width
    setCardWidth("500px");
    // The header starts blank, and setParameter blanks it again, so only the result block's own
    // title is shown.
    setHeader(null, null);
  }

  /**
   * The router calls this on every navigation to the route, possibly on the same instance. Without
   * clearCard, a second visit would stack a new result under the old one.
   */
  @Override
  public void setParameter(BeforeEvent event, @OptionalParameter String token) {
    // Clear card content before adding new elements
    clearCard();
    setHeader(null, null);

    // Extract token from URL path or query string
    if (token == null || token.isEmpty()) {
      // This is the fallback for query-string links: /activate/abc passes abc directly, while
      // /activate?token=abc arrives here with token null.
      token = event.getLocation().getQueryParameters()
          .getSingleParameter("token")
          .orElse(null);
    }

    // When both sources are empty, no service call is made.
    if (token == null || token.isEmpty()) {
      showError("invalid");
      return;
    }

    try {
      registrationService.activateUser(token);
      showSuccess();
    } catch (IllegalArgumentException e) {
      // Expected validation error (e.g., invalid token)
      showError("invalid");
    } catch (Exception e) {
      // DemoAccess sees the exception first; if it throws, the error block and log entry below are
      // skipped.
      DemoAccess.rethrowIfDenied(e);
      showError("invalid");
      // Unlike the IllegalArgumentException branch, unexpected failures are logged as an issue
      // candidate with operation activate_account, after the error block is on the card.
      StructuredLogEvent.issueCandidate(IssueCandidateEventCode.AUTHENTICATION_FLOW_FAILED)
          .with(StructuredLogField.OPERATION, "activate_account")
          .logError(LOG, "Authentication flow failed", e);
    }
  }

  private void showSuccess() {
    // Success icon
    var icon = VaadinIcon.CHECK_CIRCLE.create();
    icon.addClassNames("entry-result-icon", "entry-result-success");

    // Title
    var title = new H2();
    i18n("success.title").prefix(I18N_PREFIX).bindText(title);
    title.addClassName("entry-result-title");

    // Login button
    var loginButton = new Button();
    i18n("login").prefix(I18N_PREFIX).bindText(loginButton);
    loginButton.setIcon(VaadinIcon.SIGN_IN.create());
    loginButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    // On success the login button is primary with a sign-in icon; the error block's button uses a
    // back arrow and the default theme.
    loginButton.addClickListener(e -> navigationService.navigate("login"));
    loginButton.setWidthFull();

    addCardContent(icon);
    addCardContent(title);

    var message = new Span();
    i18n("success.message").prefix(I18N_PREFIX).bindText(message);
    message.addClassName("entry-result-message");
    addCardContent(message);

    addCardContent(loginButton);
  }

  private void showError(String type) {
    // Error icon
    var icon = VaadinIcon.CLOSE_CIRCLE.create();
    icon.addClassNames("entry-result-icon", "entry-result-error");

    // Title
    var title = new H2();
    // type picks the key pair: invalid reads error.invalid.title here and error.invalid.message
    // below, so each new type needs both keys.
    i18n("error." + type + ".title").prefix(I18N_PREFIX).bindText(title);
    title.addClassName("entry-result-title");

    // Login button
    var loginButton = new Button();
    i18n("login").prefix(I18N_PREFIX).bindText(loginButton);
    loginButton.setIcon(VaadinIcon.ARROW_LEFT.create());
    loginButton.addClickListener(e -> navigationService.navigate("login"));
    loginButton.setWidthFull();

    addCardContent(icon);
    addCardContent(title);

    var message = new Span();
    i18n("error." + type + ".message").prefix(I18N_PREFIX).bindText(message);
    message.addClassName("entry-result-message");
    addCardContent(message);

    addCardContent(loginButton);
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
    return i18n("header").prefix(I18N_PREFIX).get();
  }

  @Override
  public String getPageTitle() {
    // The tab title joins the app title and the localized pageTitle with " | ", for example App |
    // Activate.
    return appIdentity.getAppTitle() + " | " + i18n("pageTitle").prefix(I18N_PREFIX).get();
  }
}
