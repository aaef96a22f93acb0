/*
 * Renders a self-service security page with a password card and a two-factor card, and runs the
 * dialogs behind their buttons. createBody builds the card components into fields; translateView
 * and updateTwoFactorAction later rewrite their texts, icons and variants, so they only do work
 * once the body exists. The two-factor button picks the setup or the disable dialog from the
 * current user's flag at click time. Setup verifies the password, marks the session as
 * reauthenticated and navigates to the setup route. Disable sends password and code to
 * UserService, then clears the two-factor data on the user, refreshes the authenticated user and
 * redraws the card.
 */
package ch.horizon.ui.user.view;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.security.TwoFactorSessionService;
import ch.horizon.ui.base.dialog.DialogThemeSupport;
import ch.horizon.ui.base.user.ChangePasswordForm;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.MenuType;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;
import ch.horizon.user.model.User;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each request for this bean, so the
 * component fields below belong to one view instance.
 */
@Service
@Scope(value = "prototype")
@Route(value = "user-security", layout = AdminLayout.class)
@RolesAllowed({"ADMIN", "USER"})
@MenuEntry(
        icon = VaadinIcon.LOCK,
        titleKey = "admin.layout.menu.user-security",
        order = 30,
        type = MenuType.USER
)
public class UserSecurityView extends AbstractUserAccountSelfServiceView {
    // Passed to the superclass as the prefix for view-level texts; card and dialog texts use the
    // form prefix instead.
    private static final String I18N_PREFIX_VIEW = "security.view.";
    private static final String I18N_PREFIX_FORM = "security.form.";

    private final SecurityService securityService;
    private final UserService userService;
    private final TwoFactorSessionService twoFactorSessionService;

    // Null until createBody runs; translateView uses passwordTitle as the marker that the cards
    // have been built.
    private Span passwordTitle;
    private Span passwordCopy;
    private Button passwordUpdate;

    // Rewritten by updateTwoFactorAction on every translation and after two-factor is disabled, so
    // their content always follows the user's current flag.
    private Span twoFactorTitle;
    private Span twoFactorCopy;
    private Badge twoFactorStatus;
    private Button twoFactorSetup;

    public UserSecurityView(SecurityService securityService,
                            UserService userService,
                            NavigationService navigationService,
                            TwoFactorSessionService twoFactorSessionService) {
        super(navigationService, I18N_PREFIX_VIEW);
        this.securityService = securityService;
        this.userService = userService;
        this.twoFactorSessionService = twoFactorSessionService;
        // Called before the body may exist; the null guard in translateView turns this into a
        // superclass-only translation in that case.
        translateView();
    }

    @Override
    protected String getHeaderIllustrationPath() {
        return "horizon-theme/user/images/header-security.webp";
    }

    protected String getWorkbenchName() {
        return "usersecurity";
    }

    @Override
    protected Component createBody() {
        passwordTitle = new Span();
        passwordCopy = new Span();
        passwordUpdate = new Button(VaadinIcon.KEY.create());
        passwordUpdate.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // A fresh dialog and form are built on each click, so no input carries over between
        // openings.
        passwordUpdate.addClickListener(event -> openChangePasswordDialog());

        twoFactorTitle = new Span();
        twoFactorCopy = new Span();
        twoFactorStatus = new Badge();
        twoFactorSetup = new Button(VaadinIcon.LOCK.create());
        twoFactorSetup.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // The flag is read at click time, not from when the card was drawn; a null user falls
        // through to the setup dialog.
        twoFactorSetup.addClickListener(event -> {
            if (currentUser() != null && currentUser().isTwoFactorEnabled()) {
                openDisableTwoFactorDialog();
            } else {
                openSetupTwoFactorDialog();
            }
        });

        Div passwordCard = createActionCard(
                VaadinIcon.KEY.create(),
                passwordTitle,
                passwordCopy,
                passwordUpdate,
                "user-account-self-service-password-card");
        // The extra trailing argument places the status badge on this card only.
        Div twoFactorCard = createActionCard(
                VaadinIcon.SHIELD.create(),
                twoFactorTitle,
                twoFactorCopy,
                twoFactorSetup,
                "user-account-self-service-security-card",
                twoFactorStatus);

        VerticalLayout body = new VerticalLayout(passwordCard, twoFactorCard);
        body.setPadding(false);
        body.setSpacing(true);
        body.setWidthFull();
        body.addClassName("user-account-self-service-body");
        return body;
    }

    @Override
    protected void translateView() {
        super.translateView();
        // Skips the card texts while the components are still null, such as during the constructor
        // call.
        if (passwordTitle == null) {
            return;
        }
        passwordTitle.setText(i18n("password.card.title").prefix(I18N_PREFIX_FORM).get());
        passwordCopy.setText(i18n("password.card.copy").prefix(I18N_PREFIX_FORM).get());
        passwordUpdate.setText(i18n("password.change").prefix(I18N_PREFIX_FORM).get());
        twoFactorTitle.setText(i18n("twoFactor.card.title").prefix(I18N_PREFIX_FORM).get());
        twoFactorCopy.setText(i18n("twoFactor.card.copy").prefix(I18N_PREFIX_FORM).get());
        // Also sets the badge and button texts, which depend on the two-factor state rather than
        // on fixed keys.
        updateTwoFactorAction();
    }

    private User currentUser() {
        // Queried on every use rather than cached, so each caller sees the user as SecurityService
        // currently holds it; it can be null, which most callers check.
        return securityService.getUser();
    }

    private void openChangePasswordDialog() {
        createChangePasswordDialog().open();
    }

    // Returns the dialog unopened, so the caller decides when to show it.
    Dialog createChangePasswordDialog() {
        Dialog dialog = new Dialog();
        // Strict modality keeps the rest of the view from taking input while the dialog is open.
        dialog.setModality(ModalityMode.STRICT);
        DialogThemeSupport.applySharedChrome(dialog);
        dialog.addClassName("change-password-workbench-dialog");
        dialog.setHeaderTitle(i18n("change-password.title").prefix("").get());
        dialog.add(new ChangePasswordForm(userService, dialog, currentUser(), false));
        return dialog;
    }

    private void updateTwoFactorAction() {
        // A missing user counts as disabled, so the card then offers setup.
        boolean twoFactorEnabled = currentUser() != null && currentUser().isTwoFactorEnabled();
        twoFactorStatus.setText(twoFactorEnabled
                ? i18n("twoFactor.enabled").prefix(I18N_PREFIX_FORM).get()
                : i18n("twoFactor.disabled").prefix(I18N_PREFIX_FORM).get());
        twoFactorSetup.setText(twoFactorEnabled
                ? i18n("twoFactor.disable").prefix(I18N_PREFIX_FORM).get()
                : i18n("twoFactor.setup").prefix(I18N_PREFIX_FORM).get());
        twoFactorSetup.setIcon(twoFactorEnabled ? VaadinIcon.UNLOCK.create() : VaadinIcon.LOCK.create());
        // Both variants are removed before one is added, so repeated calls never leave both on the
        // badge; for example, after disabling, SUCCESS is removed and only CONTRAST stays.
        twoFactorStatus.removeThemeVariants(BadgeVariant.SUCCESS, BadgeVariant.CONTRAST);
        twoFactorStatus.addThemeVariants(twoFactorEnabled ? BadgeVariant.SUCCESS : BadgeVariant.CONTRAST);
        // Same reset for the button: disabling is shown in the error style, setting up in the
        // primary style.
        twoFactorSetup.removeThemeVariants(ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_PRIMARY);
        if (twoFactorEnabled) {
            twoFactorSetup.addThemeVariants(ButtonVariant.LUMO_ERROR);
        } else {
            twoFactorSetup.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        }
    }

    private void openSetupTwoFactorDialog() {
        openAndFocusPasswordField(createSetupTwoFactorDialog());
    }

    // Asks only for the current password; the actual setup happens on the route this dialog
    // navigates to.
    Dialog createSetupTwoFactorDialog() {
        Dialog dialog = new Dialog();
        dialog.setModality(ModalityMode.STRICT);
        DialogThemeSupport.applySharedChrome(dialog);
        dialog.setHeaderTitle(i18n("twoFactor.setup.dialog.title").prefix(I18N_PREFIX_FORM).get());
        // Caps the width at 34rem but leaves a 2rem margin on narrow screens; with 16px rem on a
        // 400px viewport, min(544px, 368px) gives 368px.
        dialog.setWidth("min(34rem, calc(100vw - 2rem))");
        dialog.setMaxWidth("calc(100vw - 2rem)");

        Paragraph message = new Paragraph(i18n("twoFactor.setup.dialog.message").prefix(I18N_PREFIX_FORM).get());
        PasswordField currentPassword = new PasswordField(i18n("twoFactor.setup.currentPassword").prefix(I18N_PREFIX_FORM).get());
        currentPassword.setRequiredIndicatorVisible(true);
        currentPassword.setWidthFull();

        Div error = new Div();
        error.addClassNames("text-error", "form-error-message");
        error.setVisible(false);

        Button cancel = new Button(i18n("twoFactor.setup.cancel").prefix(I18N_PREFIX_FORM).get(), VaadinIcon.BAN.create());
        cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        cancel.addClickListener(event -> dialog.close());
        cancel.addClickShortcut(Key.ESCAPE);

        Button confirm = new Button(i18n("twoFactor.setup.confirm").prefix(I18N_PREFIX_FORM).get(), VaadinIcon.LOCK.create());
        confirm.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        confirm.addClickListener(event -> startTwoFactorSetup(dialog, currentPassword, error));
        // Enter confirms and Escape cancels, so the dialog can be used from the keyboard alone.
        confirm.addClickShortcut(Key.ENTER);

        HorizontalLayout actions = createActions(cancel, confirm);
        dialog.add(message, currentPassword, error);
        dialog.getFooter().add(actions);
        return dialog;
    }

    // Handles the confirm click: blank check, password verification, session marking, then leaving
    // the page.
    private void startTwoFactorSetup(Dialog dialog, PasswordField currentPassword, Div error) {
        String password = currentPassword.getValue();
        // A blank or missing password is rejected locally without calling the service, and the
        // dialog stays open.
        if (password == null || password.isBlank()) {
            showTwoFactorPasswordError(
                    currentPassword,
                    error,
                    i18n("twoFactor.setup.validation.current-password.required").prefix(I18N_PREFIX_FORM).get()
            );
            return;
        }

        try {
            userService.verifyCurrentUserPasswordForTwoFactorSetup(password);
            // Reached only if verification did not throw, so the session is never marked for a
            // wrong password.
            twoFactorSessionService.markProfileSetupReauthenticated(currentUser());
            dialog.close();
            // The dialog is closed first, then the setup route gets this view's route as its
            // return parameter.
            UI.getCurrent().navigate("two-factor/setup", QueryParameters.simple(Map.of("return", "user-security")));
        } catch (RateLimitExceededException ex) {
            showTwoFactorPasswordError(currentPassword, error, i18n(ex.getI18nKey()).prefix("").get());
        } catch (BusinessValidationException ex) {
            showTwoFactorPasswordError(currentPassword, error, i18n(ex.getI18nKey()).prefix("").get());
        }
    }

    private void openDisableTwoFactorDialog() {
        openAndFocusPasswordField(createDisableTwoFactorDialog());
    }

    // Focus is set after opening; only direct children are searched, which finds the password
    // field because both dialogs add it straight to the dialog.
    private void openAndFocusPasswordField(Dialog dialog) {
        dialog.open();
        dialog.getChildren()
                .filter(PasswordField.class::isInstance)
                .map(PasswordField.class::cast)
                .findFirst()
                .ifPresent(Focusable::focus);
    }

    Dialog createDisableTwoFactorDialog() {
        Dialog dialog = new Dialog();
        dialog.setModality(ModalityMode.STRICT);
        DialogThemeSupport.applySharedChrome(dialog);
        dialog.setHeaderTitle(i18n("twoFactor.disable.dialog.title").prefix(I18N_PREFIX_FORM).get());
        dialog.setWidth("min(34rem, calc(100vw - 2rem))");
        dialog.setMaxWidth("calc(100vw - 2rem)");

        Paragraph message = new Paragraph(i18n("twoFactor.disable.dialog.message").prefix(I18N_PREFIX_FORM).get());
        PasswordField currentPassword = new PasswordField(i18n("twoFactor.disable.currentPassword").prefix(I18N_PREFIX_FORM).get());
        currentPassword.setRequiredIndicatorVisible(true);
        currentPassword.setWidthFull();

        Div error = new Div();
        error.addClassNames("text-error", "form-error-message");
        error.setVisible(false);

        Button cancel = new Button(i18n("twoFactor.disable.cancel").prefix(I18N_PREFIX_FORM).get(), VaadinIcon.BAN.create());
        cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        cancel.addClickListener(event -> dialog.close());
        cancel.addClickShortcut(Key.ESCAPE);

        Button confirm = new Button(i18n("twoFactor.disable.confirm").prefix(I18N_PREFIX_FORM).get(), VaadinIcon.UNLOCK.create());
        confirm.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);

        // Created before the confirm listener below because that lambda captures it.
        TextField code = new TextField(i18n("twoFactor.disable.code").prefix(I18N_PREFIX_FORM).get());
        code.setRequiredIndicatorVisible(true);
        code.setWidthFull();

        confirm.addClickListener(event -> disableTwoFactor(dialog, currentPassword, code, error));
        confirm.addClickShortcut(Key.ENTER);

        HorizontalLayout actions = createActions(cancel, confirm);
        dialog.add(message, currentPassword, code, error);
        dialog.getFooter().add(actions);
        return dialog;
    }

    // Checks the password first, then the code, so with both empty only the password error
    // appears.
    private void disableTwoFactor(Dialog dialog, PasswordField currentPassword, TextField code, Div error) {
        String password = currentPassword.getValue();
        if (password == null || password.isBlank()) {
            showTwoFactorPasswordError(
                    currentPassword,
                    error,
                    i18n("twoFactor.disable.validation.current-password.required").prefix(I18N_PREFIX_FORM).get()
            );
            return;
        }
        try {
            // Inside the try block, but the early return here skips the service call and leaves
            // the password error state as it was.
            if (code.getValue().isBlank()) {
                code.setInvalid(true);
                code.setErrorMessage(i18n("twoFactor.disable.validation.code.required").prefix(I18N_PREFIX_FORM).get());
                return;
            }
            userService.disableCurrentUserTwoFactor(password, code.getValue());
            // After the service call succeeds, the held user is updated to match: flag off, secret
            // and confirmation time cleared.
            User user = currentUser();
            user.setTwoFactorEnabled(false);
            user.setTwoFactorSecretEncrypted(null);
            user.setTwoFactorConfirmedAt(null);
            // Must come before updateTwoFactorAction, which reads the flag through currentUser()
            // to redraw the badge and button.
            securityService.refreshAuthenticatedUser(user);
            updateTwoFactorAction();
            NotificationUtil.showSuccess(i18n("twoFactor.disable.success").prefix(I18N_PREFIX_FORM).get());
            dialog.close();
        } catch (RateLimitExceededException ex) {
            showTwoFactorPasswordError(currentPassword, error, i18n(ex.getI18nKey()).prefix("").get());
        } catch (BusinessValidationException ex) {
            // An invalid-code failure is shown on the code field; any other validation key goes to
            // the password field and the error div.
            if ("#two-factor.error.invalid-code".equals(ex.getI18nKey())) {
                code.setInvalid(true);
                code.setErrorMessage(i18n(ex.getI18nKey()).prefix("").get());
            } else {
                showTwoFactorPasswordError(currentPassword, error, i18n(ex.getI18nKey()).prefix("").get());
            }
        }
    }

    // Shows the message twice, as the field's error text and in the div under the fields; nothing
    // here clears it, so a later failure simply overwrites the text.
    private void showTwoFactorPasswordError(PasswordField currentPassword, Div error, String message) {
        currentPassword.setInvalid(true);
        currentPassword.setErrorMessage(message);
        error.setText(message);
        error.setVisible(true);
    }
}
