/*
 * Second login step that makes a signed-in user enter an authenticator code or a recovery code
 * before reaching the app. The constructor builds one card. beforeEnter sends visitors who are not
 * logged in to the login route, and sends users who need no challenge or are already verified in
 * this session on to the remembered route or the start route. verifyCode reads whichever input the
 * recoveryMode signal selects. On success it marks the session verified, refreshes the
 * authenticated user and navigates on; on a wrong code or a rate limit it flags that input and
 * shows the shared error text.
 */
package ch.horizon.shell.view;

import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.view.BaseEntryView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.version.ApplicationVersionProvider;
import ch.horizon.user.service.TwoFactorService;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.PermitAll;

@Route("two-factor")
@PermitAll
public class TwoFactorChallengeView extends BaseEntryView {

    private static final String I18N_PREFIX = "two-factor.challenge.";

    private final SecurityService securityService;
    private final TwoFactorService twoFactorService;
    private final TwoFactorSessionService sessionService;
    /**
     * Created with the label text current at construction; buildContent also binds the label so it
     * follows later language changes.
     */
    private final OtpCodeInput authenticationCode = new OtpCodeInput(i18n("code").get());
    private final TextField recoveryCode = new TextField();
    private final Div errorMessage = new Div();
    /**
     * False means the authenticator input is active and true means the recovery input; verifyCode,
     * markInputInvalid and the switch button's text all follow this value.
     */
    private final ValueSignal<Boolean> recoveryMode = new ValueSignal<>(false);

    public TwoFactorChallengeView(NavigationService navigationService,
                                  AppIdentity appIdentity,
                                  ApplicationVersionProvider applicationVersionProvider,
                                  SecurityService securityService,
                                  TwoFactorService twoFactorService,
                                  TwoFactorSessionService sessionService) {
        super(navigationService, appIdentity, applicationVersionProvider);
        setEntryIcon(VaadinIcon.SHIELD);
        this.securityService = securityService;
        this.twoFactorService = twoFactorService;
        this.sessionService = sessionService;
        setLocalizedHeader("title", "description");
        buildContent();
    }

    private void buildContent() {
        authenticationCode.bindLabel(i18n("code"));

        i18n("recoveryCode").bindProperty(recoveryCode, "label");
        recoveryCode.setWidthFull();
        // Recovery input accepts at most 16 characters and stays hidden until recovery mode is
        // switched on.
        recoveryCode.setMaxLength(16);
        recoveryCode.setVisible(false);

        errorMessage.addClassNames("text-error", "entry-error-message");
        i18n("error.invalid").bindText(errorMessage);
        errorMessage.setVisible(false);

        var verify = new Button(i18n("verify").get(), VaadinIcon.CHECK.create());
        i18n("verify").bindText(verify);
        verify.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        verify.setWidthFull();
        verify.addClickListener(event -> verifyCode());
        // When the code input reports completion, focus moves to the verify button; Enter in
        // either input submits at once.
        authenticationCode.setCompletionHandler(verify::focus);
        authenticationCode.addEnterKeyListener(event -> verifyCode());
        recoveryCode.addKeyPressListener(Key.ENTER, event -> verifyCode());

        var switchMode = new Button(i18n("useRecoveryCode").get(), VaadinIcon.KEY.create());
        var locale = UIContext.localeSignal();
        // The text depends on both the locale and the mode, so it updates on either change; in
        // recovery mode it shows the useAuthenticationCode text.
        switchMode.bindText(Signal.computed(() -> {
            // read the locale so the text is recomputed when the language changes
            locale.get();
            return i18n(recoveryMode.get() ? "useAuthenticationCode" : "useRecoveryCode").get();
        }));
        switchMode.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        switchMode.setWidthFull();
        // The button is passed in so the toggle can swap its icon.
        switchMode.addClickListener(event -> toggleRecoveryMode(switchMode));

        var logout = new Button(i18n("logout").get(), VaadinIcon.SIGN_OUT.create());
        i18n("logout").bindText(logout);
        logout.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        logout.setWidthFull();
        logout.addClickListener(event -> securityService.logout());

        addCardContent(authenticationCode, recoveryCode, errorMessage, verify, switchMode, logout);
    }

    private void verifyCode() {
        try {
            // The two-factor state is reloaded for the session user on every attempt instead of
            // using a cached copy.
            var user = twoFactorService.getCurrentTwoFactorState(securityService.getUser());
            var verified = twoFactorService.verifyLoginCode(user, currentCode());
            if (verified) {
                // Verified state and the refreshed user are stored before navigating, so a later
                // entry to this view sees isVerified and forwards on; the target is the remembered
                // route if present, otherwise the start route.
                sessionService.markVerified(user);
                securityService.refreshAuthenticatedUser(user);
                navigationService.navigate(sessionService.consumeIntendedRoute()
                        .orElse(appIdentity.getAuthenticatedStartRoute()));
            } else {
                markInputInvalid();
                errorMessage.setVisible(true);
            }
        } catch (RateLimitExceededException | IllegalStateException ex) {
            markInputInvalid();
            errorMessage.setVisible(true);
        }
    }

    private String currentCode() {
        // peek reads the mode without making this method a dependency of any computed signal.
        return recoveryMode.peek() ? recoveryCode.getValue() : authenticationCode.getValue();
    }

    private void markInputInvalid() {
        if (recoveryMode.peek()) {
            recoveryCode.setInvalid(true);
            return;
        }
        authenticationCode.setInvalid(true);
    }

    private void toggleRecoveryMode(Button switchMode) {
        // Error text and invalid flags on both inputs are cleared so a failure from the other mode
        // does not carry over; then only the new mode's input is shown and focused.
        recoveryMode.set(!recoveryMode.peek());
        errorMessage.setVisible(false);
        authenticationCode.setInvalid(false);
        recoveryCode.setInvalid(false);
        authenticationCode.setVisible(!recoveryMode.peek());
        recoveryCode.setVisible(recoveryMode.peek());
        switchMode.setIcon((recoveryMode.peek() ? VaadinIcon.MOBILE_BROWSER : VaadinIcon.KEY).create());
        if (recoveryMode.peek()) {
            recoveryCode.focus();
        } else {
            authenticationCode.focus();
        }
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        super.beforeEnter(event);
        if (!securityService.isLoggedIn()) {
            event.forwardTo("login");
            return;
        }
        var user = twoFactorService.getCurrentTwoFactorState(securityService.getUser());
        securityService.refreshAuthenticatedUser(user);
        // A user who needs no challenge, or who was already verified in this session, never sees
        // the form.
        if (!twoFactorService.requiresTwoFactorChallenge(user) || sessionService.isVerified(user)) {
            event.forwardTo(sessionService.consumeIntendedRoute()
                    .orElse(appIdentity.getAuthenticatedStartRoute()));
        }
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX;
    }

    @Override
    public String getHeaderText() {
        return i18n("title").get();
    }

    @Override
    public String getPageTitle() {
        // Page title is the app title, " | " and the localized pageTitle.
        return appIdentity.getAppTitle() + " | " + i18n("pageTitle").get();
    }
}
