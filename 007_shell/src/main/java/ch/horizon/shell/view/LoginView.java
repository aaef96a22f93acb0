/*
 * Builds the anonymous login form and runs a username/password sign-in through rate limits, the
 * security service and a two-factor routing decision. The constructor lays out the fields and
 * buttons, and submit drives each attempt: it marks the form busy, checks a per-IP and a
 * per-username rate limit, logs in against the current servlet request, then picks the route for
 * the authenticated user. Every failure path ends in showLoginError, which stores a message key in
 * a signal, moves the form to ERROR and re-translates the text, so translateView can re-render it
 * on a locale change. setSubmissionState is the single place that locks or unlocks the inputs and
 * buttons, while the two-factor session service carries an intended route across the login so the
 * final navigation can land there.
 */
package ch.horizon.shell.view;

import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.ratelimit.RateLimitPlan;
import ch.horizon.core.service.security.ratelimit.RateLimitService;
import ch.horizon.shell.security.LoginAccountTarget;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.ui.base.util.ClientAddressResolver;
import ch.horizon.ui.base.view.BaseEntryView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.version.ApplicationVersionProvider;
import ch.horizon.user.model.User;
import ch.horizon.user.service.TwoFactorService;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.Autocomplete;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinServletResponse;
import com.vaadin.flow.server.auth.AnonymousAllowed;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;

/**
 * Entry view that authenticates the user with username and password.
 */
@Route("login")
@AnonymousAllowed
public class LoginView extends BaseEntryView {

    private static final String I18N_PREFIX = "login.view.";
    private static final Logger LOG = LoggerFactory.getLogger(LoginView.class);

    private final TextField username = new TextField();
    private final PasswordField password = new PasswordField();
    private final Button loginButton = new Button();
    private final Button forgotPasswordButton = new Button();
    private final Button resendActivationButton = new Button();
    private final Button registerButton = new Button();
    private final Div errorMessage = new Div();
    /**
     * Holds the i18n key of the message shown in errorMessage. It starts at the generic credential
     * message and is replaced by showLoginError, so translateErrorMessage can re-resolve whatever
     * key is current.
     */
    private final ValueSignal<String> loginErrorKey = new ValueSignal<>("error.message");
    private final Span registrationPrompt = new Span();
    private final Span submittingLabel = new Span();
    /**
     * Enter pressed in either the username or the password field fires a login button click
     * through this registration.
     */
    private final ShortcutRegistration loginShortcutRegistration;
    private final SecurityService securityService;
    private final TwoFactorService twoFactorService;
    private final TwoFactorSessionService twoFactorSessionService;
    private final RateLimitService rateLimitService;
    private final LoginAccountTarget loginAccountTarget;
    /**
     * Current step of the submit flow. It is written only by setSubmissionState and exposed
     * package-private through getSubmissionState.
     */
    private SubmissionState submissionState = SubmissionState.IDLE;

    /**
     * Creates the login view and wires the username/password form to the security service.
     */
    public LoginView(NavigationService navigationService,
            AppIdentity appIdentity,
            ApplicationVersionProvider applicationVersionProvider,
            SecurityService securityService,
            TwoFactorService twoFactorService,
            TwoFactorSessionService twoFactorSessionService,
            RateLimitService rateLimitService,
            LoginAccountTarget loginAccountTarget) {
        super(navigationService, appIdentity, applicationVersionProvider);
        this.securityService = securityService;
        this.twoFactorService = twoFactorService;
        this.twoFactorSessionService = twoFactorSessionService;
        this.rateLimitService = rateLimitService;
        this.loginAccountTarget = loginAccountTarget;
        // Read once here. The divider, register button, registration prompt and resend-activation
        // button all show only when the REGISTRATION feature is on.
        boolean registrationEnabled = appIdentity.isFeatureEnabled("REGISTRATION");

        errorMessage.addClassNames("text-error", "entry-error-message", "login-feedback");
        // Failures are announced as an alert. showLoginError switches this to "status" for the
        // session-expired notice.
        errorMessage.getElement().setAttribute("role", "alert");
        // Hidden until a failure, but given text right away for the default key, so it is never
        // empty when shown.
        errorMessage.setVisible(false);
        translateErrorMessage();

        username.setWidthFull();
        username.setAutocomplete(Autocomplete.USERNAME);
        // Sends each keystroke to the server, so the value read by submit and by the rate-limit
        // key reflects what was typed.
        username.setValueChangeMode(ValueChangeMode.EAGER);

        password.setWidthFull();
        password.setAutocomplete(Autocomplete.CURRENT_PASSWORD);
        password.setValueChangeMode(ValueChangeMode.EAGER);

        loginButton.setIcon(VaadinIcon.ARROW_RIGHT.create());
        loginButton.addClassName("login-submit");
        loginButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        loginButton.setWidthFull();
        // The button disables itself on the client when clicked. setSubmissionState enables it
        // again when the state leaves SUBMITTING or SUCCESS.
        loginButton.setDisableOnClick(true);
        Span loginSpinner = new Span();
        loginSpinner.addClassName("login-submit-spinner");
        loginSpinner.getElement().setAttribute("aria-hidden", "true");
        submittingLabel.addClassName("login-submit-busy-label");

        // The spinner and busy label stay attached as the button suffix and are hidden from
        // assistive tech. setSubmissionState exposes the state through the data-submit-state
        // attribute, which styles can key on.
        Span busyContent = new Span(loginSpinner, submittingLabel);
        busyContent.addClassName("login-submit-busy-content");
        busyContent.getElement().setAttribute("aria-hidden", "true");
        loginButton.setSuffixComponent(busyContent);

        forgotPasswordButton.addClassName("login-forgot-password");
        forgotPasswordButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        forgotPasswordButton.addClickListener(event -> navigationService.navigate("forgot-password"));
        forgotPasswordButton.setVisible(appIdentity.isFeatureEnabled("PASSWORD_RESET"));
        loginButton.addClickListener(event -> submit());
        loginShortcutRegistration = loginButton.addClickShortcut(Key.ENTER).listenOn(username, password);

        Div divider = new Div();
        divider.addClassNames("entry-divider", "entry-divider-actions");
        divider.setWidthFull();
        divider.setVisible(registrationEnabled);

        registerButton.addClassName("login-register");
        registerButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        registerButton.addClickListener(event -> navigationService.navigate("register"));
        registerButton.setVisible(registrationEnabled);

        resendActivationButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        resendActivationButton.setWidthFull();
        resendActivationButton.addClickListener(event -> navigationService.navigate("resend-activation"));
        resendActivationButton.setVisible(registrationEnabled);
        resendActivationButton.addClassName("login-resend-activation");

        Div registrationActions = new Div(registrationPrompt, registerButton);
        registrationActions.addClassName("login-registration-actions");
        registrationActions.setVisible(registrationEnabled);
        // Applied before the controls are added, so every control starts enabled and the button
        // carries data-submit-state="idle" and aria-busy="false".
        setSubmissionState(SubmissionState.IDLE);

        addCardContent(
                errorMessage,
                username,
                password,
                forgotPasswordButton,
                loginButton,
                divider,
                registrationActions,
                resendActivationButton
        );

        translateView();
    }

    @Override
    protected void translateView() {
        // The base view translates first. This view then fills its own labels and re-runs
        // translateErrorMessage, so a visible error follows a locale change too.
        super.translateView();
        setHeader(i18n("welcome.title").get(), i18n("welcome.description").get());
        setLoginBranding(createBrandStage("login"), getEntrySlogan(), i18n("welcome.eyebrow").get());
        username.setLabel(i18n("form.username").get());
        password.setLabel(i18n("form.password").get());
        loginButton.setText(i18n("form.submit").get());
        submittingLabel.setText(i18n("form.submitting").get());
        forgotPasswordButton.setText(i18n("form.forgotPassword").get());
        registrationPrompt.setText(i18n("registration.prompt").get());
        registerButton.setText(i18n("registration.action").get());
        resendActivationButton.setText(i18n("form.resendActivation").get());
        translateErrorMessage();
    }

    private void submit() {
        // The form is marked busy before any check. Every later failure reaches showLoginError,
        // which sets ERROR and unlocks the form again.
        setSubmissionState(SubmissionState.SUBMITTING);
        errorMessage.setVisible(false);
        // An already authenticated session skips the credentials entirely and goes straight to
        // routing, which also sets SUCCESS.
        if (securityService.isLoggedIn()) {
            continueAuthenticatedSession(securityService.getUser());
            return;
        }
        // Authentication needs the raw servlet request. Without a current Vaadin request, the
        // attempt is treated as an expired session.
        VaadinServletRequest vaadinRequest = VaadinServletRequest.getCurrent();
        HttpServletRequest request = vaadinRequest == null ? null : vaadinRequest.getHttpServletRequest();
        if (request == null) {
            logLoginFailure("missing-request");
            showSessionExpiredMessage();
            return;
        }
        String normalizedUsername = normalizeUsername(username.getValue());
        // When authenticate returns false, it has already logged the failure and shown its
        // message.
        if (!authenticate(request, normalizedUsername)) {
            return;
        }
        // Anything thrown while routing the now-authenticated user goes to
        // handlePostAuthenticationFailure, which clears the authentication and shows the technical
        // error.
        try {
            completeLogin(securityService.getUser());
        } catch (RuntimeException exception) {
            VaadinServletResponse vaadinResponse = VaadinServletResponse.getCurrent();
            HttpServletResponse response = vaadinResponse == null ? null : vaadinResponse.getHttpServletResponse();
            handlePostAuthenticationFailure(exception, request, response);
        }
    }

    /**
     * Runs both rate-limit checks and then the login, and returns true only when all three return
     * without throwing. Each catch maps its failure to a log entry and a user message and falls
     * through to false.
     */
    private boolean authenticate(HttpServletRequest request, String normalizedUsername) {
        try {
            // The IP limit is checked first. If it throws, neither the username check nor the
            // login is reached.
            rateLimitService.checkRateLimit(loginIpRateLimitKey(request), RateLimitPlan.LOGIN_IP_ATTEMPT);
            // The key is built again from the field value with the same normalization, e.g.
            // "login:user:alice".
            rateLimitService.checkRateLimit(loginUsernameRateLimitKey(), RateLimitPlan.LOGIN_ATTEMPT);
            // When there is no current response, null is passed to the login call.
            VaadinServletResponse response = VaadinServletResponse.getCurrent();
            securityService.login(
                    request,
                    response == null ? null : response.getHttpServletResponse(),
                    normalizedUsername,
                    password.getValue());
            return true;
        } catch (RateLimitExceededException e) {
            showLoginError("error.rateLimit");
        } catch (ServletException e) {
            handleAuthenticationFailure(e);
        } catch (IllegalStateException e) {
            if (!request.isRequestedSessionIdValid()) {
                logLoginFailure("invalid-session-state");
                showSessionExpiredMessage();
            } else {
                logLoginProcessingFailure(
                        "invalid_server_state",
                        "Login authentication failed due to an invalid server state",
                        e);
                showTechnicalLoginError();
            }
        } catch (RuntimeException e) {
            logLoginProcessingFailure(
                    "authentication_error",
                    "Login authentication failed unexpectedly",
                    e);
            showTechnicalLoginError();
        }
        return false;
    }

    /**
     * Classifies the failure by walking its cause chain. Bad credentials, disabled accounts and
     * locked accounts all get the same "error.message" text, while any other category is also
     * logged as an infrastructure issue and shown as technical.
     */
    private void handleAuthenticationFailure(ServletException exception) {
        String category = authenticationFailureCategory(exception);
        logLoginFailure(category);
        if (isCredentialFailureCategory(category)) {
            showLoginError("error.message");
        } else {
            logLoginProcessingFailure(
                    "authentication_infrastructure_error",
                    "Login authentication infrastructure failed",
                    exception);
            showTechnicalLoginError();
        }
    }

    private void handlePostAuthenticationFailure(
            RuntimeException exception,
            HttpServletRequest request,
            HttpServletResponse response) {
        // Logged twice: once as a rejection warning carrying only the reason, and once as an
        // issue-candidate error with the exception. The authentication is then cleared with the
        // request and the response, which may be null.
        logLoginFailure("post-authentication-error");
        logLoginProcessingFailure(
                "post_authentication_error",
                "Post-authentication login processing failed",
                exception);
        securityService.clearAuthenticationAfterFailedLogin(request, response);
        showTechnicalLoginError();
    }

    private String loginUsernameRateLimitKey() {
        String value = normalizeUsername(username.getValue());
        // Every blank username shares the single "login:user:unknown" bucket. For example, "  Bob
        // " maps to "login:user:bob".
        if (value.isBlank()) {
            return "login:user:unknown";
        }
        return "login:user:" + value;
    }

    private String loginIpRateLimitKey(HttpServletRequest request) {
        // Attempts are counted per client address as resolved from the request, e.g. "login:ip:"
        // followed by that address.
        return "login:ip:" + ClientAddressResolver.resolve(request);
    }

    private void completeLogin(User user) {
        // Both routes are consumed before clear runs. The intended route from the two-factor
        // session wins over the saved account route. For example, intended "orders" and saved
        // "account/profile" keep "orders". If both are empty, no route is set.
        String savedAccountRoute = loginAccountTarget.consume().orElse(null);
        String intendedRoute = twoFactorSessionService.consumeIntendedRoute().orElse(null);
        if (intendedRoute == null) {
            intendedRoute = savedAccountRoute;
        }
        twoFactorSessionService.clear();
        // Written back after clear, so the route survives and is there for
        // authenticatedTargetRoute to consume.
        if (intendedRoute != null) {
            twoFactorSessionService.setIntendedRoute(intendedRoute);
        }
        continueAuthenticatedSession(user);
    }

    private void continueAuthenticatedSession(User user) {
        // SUCCESS counts as busy, so the form stays locked while the navigation happens.
        setSubmissionState(SubmissionState.SUCCESS);
        navigationService.navigate(authenticatedTargetRoute(user));
    }

    /**
     * Precedence: a required two-factor setup comes first, then an unverified two-factor
     * challenge, then a stored intended route, and finally the app's start route. The intended
     * route is consumed only in the last branch, so it stays stored while the user passes through
     * the two-factor routes.
     */
    private String authenticatedTargetRoute(User user) {
        String targetRoute;
        if (twoFactorService.requiresTwoFactorSetup(user)) {
            targetRoute = "two-factor/setup";
        } else if (twoFactorService.requiresTwoFactorChallenge(user) && !twoFactorSessionService.isVerified(user)) {
            targetRoute = "two-factor";
        } else {
            targetRoute = twoFactorSessionService.consumeIntendedRoute()
                    .orElse(appIdentity.getAuthenticatedStartRoute());
        }
        return targetRoute;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        super.beforeEnter(event);
        // A visitor who is already signed in never sees the form and is forwarded to the same
        // route a fresh login would pick.
        if (securityService.isLoggedIn()) {
            event.forwardTo(authenticatedTargetRoute(securityService.getUser()));
            return;
        }
        // When both parameters are present, "session-expired" wins, e.g.
        // "login?session-expired&error" shows the session notice.
        if (event.getLocation().getQueryParameters().getParameters().containsKey("session-expired")) {
            showSessionExpiredMessage();
        } else if (event.getLocation().getQueryParameters().getParameters().containsKey("error")) {
            showLoginError("error.message");
        }
    }

    private void showSessionExpiredMessage() {
        showLoginError("error.sessionExpired");
    }

    private void showTechnicalLoginError() {
        showLoginError("error.technical");
    }

    private void showLoginError(String messageKey) {
        // The session-expired notice is styled as information with role "status". Every other key
        // is styled as an error with role "alert".
        boolean sessionExpired = "error.sessionExpired".equals(messageKey);
        errorMessage.setClassName("login-feedback-info", sessionExpired);
        errorMessage.setClassName("text-error", !sessionExpired);
        errorMessage.getElement().setAttribute("role", sessionExpired ? "status" : "alert");
        // The key is stored before translateErrorMessage runs. ERROR clears the read-only flag
        // before the password field is focused, so the user can retype at once.
        loginErrorKey.set(messageKey);
        setSubmissionState(SubmissionState.ERROR);
        errorMessage.setVisible(true);
        translateErrorMessage();
        password.focus();
    }

    private void translateErrorMessage() {
        // Resolves the key currently stored in the signal under this view's i18n prefix.
        errorMessage.setText(i18n(loginErrorKey.peek()).get());
    }

    private void setSubmissionState(SubmissionState state) {
        submissionState = state;
        // Only SUBMITTING and SUCCESS lock the form. IDLE and ERROR leave it editable. The state
        // name goes out lower-cased, e.g. "submitting".
        boolean busy = state == SubmissionState.SUBMITTING || state == SubmissionState.SUCCESS;
        loginButton.getElement().setAttribute("data-submit-state", state.name().toLowerCase(Locale.ROOT));
        loginButton.getElement().setAttribute("aria-busy", Boolean.toString(busy));
        username.setReadOnly(busy);
        password.setReadOnly(busy);
        loginButton.setEnabled(!busy);
        forgotPasswordButton.setEnabled(!busy);
        registerButton.setEnabled(!busy);
        resendActivationButton.setEnabled(!busy);
    }

    SubmissionState getSubmissionState() {
        return submissionState;
    }

    private static String normalizeUsername(String value) {
        // Null becomes "". Lower-casing uses Locale.ROOT, so the result does not depend on the
        // server's default locale.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String authenticationFailureCategory(Throwable failure) {
        // The first throwable in the chain that matches wins, and each throwable is tested for bad
        // credentials, then disabled, then locked. For example, a ServletException caused by a
        // LockedException gives "locked", and a chain with no match gives "authentication-error".
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof BadCredentialsException) {
                return "bad-credentials";
            }
            if (current instanceof DisabledException) {
                return "disabled";
            }
            if (current instanceof LockedException) {
                return "locked";
            }
        }
        return "authentication-error";
    }

    private static boolean isCredentialFailureCategory(String category) {
        return "bad-credentials".equals(category) || "disabled".equals(category) || "locked".equals(category);
    }

    private static void logLoginFailure(String category) {
        // Expected rejections are logged as an operational "security" warning carrying only the
        // category, without the exception.
        StructuredLogEvent.operational("LOGIN_REJECTED", "security").with(StructuredLogField.REASON, category)
                .logWarn(LOG, "Login rejected");
    }

    private static void logLoginProcessingFailure(String reason, String message, Throwable failure) {
        // Unexpected failures are logged as issue-candidate errors with the full exception
        // attached.
        StructuredLogEvent.issueCandidate(IssueCandidateEventCode.AUTHENTICATION_FLOW_FAILED)
                .with(StructuredLogField.REASON, reason).logError(LOG, message, failure);
    }

    public String getI18nPrefix() {
        return I18N_PREFIX;
    }

    public String getHeaderText() {
        return i18n("title").get();
    }

    public String getPageTitle() {
        return i18n("pageTitle").get();
    }

    /**
     * IDLE and ERROR leave the form editable, while SUBMITTING and SUCCESS lock it (see
     * setSubmissionState).
     */
    enum SubmissionState {
        IDLE,
        SUBMITTING,
        SUCCESS,
        ERROR
    }
}
