/*
 * Setup page where a signed-in user enrolls an authenticator: it shows a QR code and the manual
 * key for a secret, checks a first code, then shows the recovery codes that confirmation returns.
 * beforeEnter acts as the gate, sending users who are not logged in to login, unverified
 * challenged users to the challenge route, users who cannot start setup onward, and optional
 * setups away unless a profile re-authentication was just recorded; only then does it build the
 * card, once per view instance. The secret is held as a pending value in the session service, so
 * re-entering shows the same secret, and confirmSetup clears it once a code is accepted.
 * returnRoute, read from the "return" query parameter, decides whether the exit and continue
 * buttons lead back to the profile or security page, or to logout and the start route.
 */
package ch.horizon.shell.view;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.view.BaseEntryView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;
import ch.horizon.ui.version.ApplicationVersionProvider;
import ch.horizon.user.model.User;
import ch.horizon.user.service.TwoFactorService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.clipboard.Clipboard;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;

import jakarta.annotation.security.PermitAll;

import java.util.List;

@Route("two-factor/setup")
@PermitAll
public class TwoFactorSetupView extends BaseEntryView {

    private static final String I18N_PREFIX = "two-factor.setup.";

    private final SecurityService securityService;
    private final TwoFactorService twoFactorService;
    private final TwoFactorSessionService sessionService;
    /**
     * Label text is fixed at construction here; the constructor binds it so it follows language
     * changes.
     */
    private final OtpCodeInput code = new OtpCodeInput(i18n("code").get());
    private final Div errorMessage = new Div();
    private final Div recoveryCodes = new Div();
    /**
     * Null when no recognised return parameter was given; then the exit button logs out and
     * continue goes to the remembered or start route.
     */
    private String returnRoute;
    /**
     * Set once buildContent passes the login check, so beforeEnter builds the card only once and
     * skips the optional-setup redirect on later entries.
     */
    private boolean contentBuilt;

    public TwoFactorSetupView(NavigationService navigationService,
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
        code.bindLabel(i18n("code"));
    }

    private void buildContent(AppIdentity appIdentity, String returnRoute) {
        if (!securityService.isLoggedIn()) {
            return;
        }
        // Card is emptied before anything is added, so a rebuild never stacks a second set of
        // components.
        clearCard();
        this.returnRoute = returnRoute;
        contentBuilt = true;
        var user = twoFactorService.getCurrentTwoFactorState(securityService.getUser());
        securityService.refreshAuthenticatedUser(user);
        if (!twoFactorService.canStartTwoFactorSetup(user)) {
            return;
        }
        // reuse a pending secret from this session, otherwise start a new setup and remember its secret
        var setup = sessionService.getPendingSetupSecret(user)
                .map(secret -> twoFactorService.createSetup(user, appIdentity.getAppTitle(), secret))
                .orElseGet(() -> {
                    var newSetup = twoFactorService.startSetup(user, appIdentity.getAppTitle());
                    sessionService.setPendingSetupSecret(user, newSetup.secret());
                    return newSetup;
                });

        // The QR image is a data URI rendered from the setup's otpauth URI; its alt text is
        // rebound below so it follows language changes.
        var qrCode = new Image(TwoFactorQrCode.dataUri(setup.otpauthUri()), i18n("qr.alt").get());
        var locale = UIContext.localeSignal();
        qrCode.getElement().bindAttribute("alt", Signal.computed(() -> {
            locale.get();
            return i18n("qr.alt").get();
        }));
        // Fixed 220px square.
        qrCode.setWidth("220px");
        qrCode.setHeight("220px");

        // Shown as the localized label, a space and the secret, recomputed when the locale
        // changes.
        var manualKey = new Paragraph(i18n("manualKey").get() + " " + setup.secret());
        manualKey.bindText(Signal.computed(() -> {
            locale.get();
            return i18n("manualKey").get() + " " + setup.secret();
        }));
        manualKey.addClassName("two-factor-manual-key");

        errorMessage.addClassNames("text-error", "entry-error-message");
        i18n("error.invalid").bindText(errorMessage);
        errorMessage.setVisible(false);

        var confirm = new Button(i18n("confirm").get(), VaadinIcon.CHECK.create());
        i18n("confirm").bindText(confirm);
        confirm.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        confirm.setWidthFull();
        // Both handlers capture the user loaded when the card was built, not one reloaded at click
        // time.
        confirm.addClickListener(event -> confirmSetup(user));
        code.setCompletionHandler(confirm::focus);
        code.addEnterKeyListener(event -> confirmSetup(user));

        var exit = createExitButton(returnRoute);
        // Added hidden with the setup card; showRecoveryCodes later fills it and makes it visible.
        recoveryCodes.setVisible(false);
        recoveryCodes.addClassName("two-factor-recovery-codes");

        addCardContent(qrCode, manualKey, code, errorMessage, confirm, exit, recoveryCodes);
    }

    private Button createExitButton(String returnRoute) {
        if (returnRoute != null) {
            // The label key comes from backKey; the click returns to the route the page was opened
            // from.
            var back = new Button(i18n(backKey(returnRoute)).get(), VaadinIcon.ARROW_LEFT.create());
            i18n(backKey(returnRoute)).bindText(back);
            back.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            back.setWidthFull();
            back.addClickListener(event -> navigationService.navigate(returnRoute));
            return back;
        }
        var logout = new Button(i18n("logout").get(), VaadinIcon.SIGN_OUT.create());
        i18n("logout").bindText(logout);
        logout.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        logout.setWidthFull();
        logout.addClickListener(event -> securityService.logout());
        return logout;
    }

    private void confirmSetup(User user) {
        try {
            // A missing pending secret becomes an IllegalStateException, which the catch below
            // treats like a wrong code.
            var pendingSecret = sessionService.getPendingSetupSecret(user)
                    .orElseThrow(() -> new IllegalStateException("Two-factor setup secret is not available"));
            var codes = twoFactorService.confirmSetup(user, code.getValue(), pendingSecret);
            // Order matters: the pending secret is dropped only after the code is accepted, then
            // the reloaded user is stored and marked verified so beforeEnter will not send it to
            // the challenge route.
            sessionService.clearPendingSetupSecret(user);
            var refreshedUser = twoFactorService.getCurrentTwoFactorState(user);
            securityService.refreshAuthenticatedUser(refreshedUser);
            sessionService.markVerified(refreshedUser);
            showRecoveryCodes(codes);
        } catch (RateLimitExceededException ex) {
            code.setInvalid(true);
            errorMessage.setVisible(true);
        } catch (BusinessValidationException | IllegalStateException ex) {
            code.setInvalid(true);
            errorMessage.setVisible(true);
        }
    }

    private void showRecoveryCodes(List<String> codes) {
        // Replaces the setup card and header with the success state; removeAll keeps a repeated
        // call from listing codes twice.
        clearCard();
        setLocalizedHeader("success.title", "recovery.title");
        recoveryCodes.removeAll();
        recoveryCodes.setVisible(true);
        var codesTitle = new Paragraph();
        i18n("recovery.codesTitle").bindText(codesTitle);
        recoveryCodes.add(codesTitle);

        var codeList = new Div();
        codeList.addClassName("two-factor-recovery-code-list");
        codes.forEach(value -> {
            var codeValue = new Span(value);
            codeValue.addClassName("two-factor-recovery-code");
            codeList.add(codeValue);
        });
        recoveryCodes.add(codeList);

        var copyButton = new Button(i18n("recovery.copy").get(), VaadinIcon.COPY.create());
        i18n("recovery.copy").bindText(copyButton);
        copyButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        copyButton.setWidthFull();
        // Copies the codes one per line, e.g. ["a1", "b2"] becomes "a1\nb2", and reports success
        // or failure with a notification.
        Clipboard.onClick(copyButton).writeText(
                String.join("\n", codes),
                ignored -> NotificationUtil.showSuccess(i18n("recovery.copied").get()),
                ignored -> NotificationUtil.showError(i18n("recovery.copyFailed").get()));
        recoveryCodes.add(copyButton);

        var continueButton = new Button(i18n(continueKey()).get(), VaadinIcon.ARROW_RIGHT.create());
        continueButton.addClassName("two-factor-recovery-continue");
        i18n(continueKey()).bindText(continueButton);
        continueButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        continueButton.setWidthFull();
        // Continue goes to returnRoute when set, otherwise the remembered route or the start
        // route.
        continueButton.addClickListener(event -> navigationService.navigate(returnRoute != null
                ? returnRoute
                : sessionService.consumeIntendedRoute().orElse(appIdentity.getAuthenticatedStartRoute())));
        recoveryCodes.add(continueButton);
        addCardContent(recoveryCodes);
        continueButton.focus();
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
        // The challenge check comes first: a user who still owes a challenge is sent there before
        // any setup logic runs.
        if (twoFactorService.requiresTwoFactorChallenge(user) && !sessionService.isVerified(user)) {
            event.forwardTo("two-factor");
            return;
        }
        if (!twoFactorService.canStartTwoFactorSetup(user)) {
            // A user who cannot start setup goes to the remembered route or the start route.
            event.forwardTo(sessionService.consumeIntendedRoute()
                    .orElse(appIdentity.getAuthenticatedStartRoute()));
            return;
        }

        var returnRoute = resolveReturnRoute(event);
        // True when setup is mandatory for this user; then the re-authentication flag below is not
        // needed.
        var forcedSetup = twoFactorService.requiresTwoFactorSetup(user);
        // optional setup is only shown right after a profile re-authentication
        if (!forcedSetup && !contentBuilt && !sessionService.consumeProfileSetupReauthentication(user)) {
            event.forwardTo(returnRoute != null
                    ? returnRoute
                    : sessionService.consumeIntendedRoute().orElse(appIdentity.getAuthenticatedStartRoute()));
            return;
        }
        // Builds once per view instance; later entries keep the existing card and its pending
        // secret.
        if (!contentBuilt) {
            buildContent(appIdentity, returnRoute);
        }
    }

    private String backKey(String returnRoute) {
        // Any return route other than "user-security" gets the profile label.
        return "user-security".equals(returnRoute) ? "backToSecurity" : "backToProfile";
    }

    /**
     * Picks the continue label from returnRoute, e.g. null returnRoute with start route
     * "dashboard" gives "continue", another start route gives "continueHome".
     */
    private String continueKey() {
        if ("user-security".equals(returnRoute)) {
            return "continueSecurity";
        }
        if (returnRoute != null) {
            return "continueProfile";
        }
        return "dashboard".equals(appIdentity.getAuthenticatedStartRoute()) ? "continue" : "continueHome";
    }

    /**
     * Accepts only "user-profile" or "user-security" from the "return" parameter, preferring
     * user-profile when both appear; any other value yields null.
     */
    private String resolveReturnRoute(BeforeEnterEvent event) {
        var parameters = event.getLocation().getQueryParameters().getParameters();
        var returnParameters = parameters.getOrDefault("return", List.of());
        if (returnParameters.contains("user-profile")) {
            return "user-profile";
        }
        if (returnParameters.contains("user-security")) {
            return "user-security";
        }
        return null;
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
        return appIdentity.getAppTitle() + " | " + i18n("pageTitle").get();
    }
}
