/*
 * A Vaadin form for changing a password inside a dialog, either for the signed-in user or, in
 * admin mode, for another user. Its three password fields bind to a PasswordUpdateDto through a
 * bean-validation binder. The eager new-password field and the confirmation field feed signals
 * that drive a live checklist of policy rows. Save validates the binder and then calls
 * UserService, using adminChangePassword when an admin form has a target user and changePassword
 * with the whole bean otherwise. Success closes the dialog, and failures log a structured event
 * and show an error notification. Fields and checklist are built before labels, binder rules and
 * the bean.
 */
package ch.horizon.ui.base.user;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.ui.base.form.BaseForm;
import ch.horizon.ui.util.NotificationUtil;
import ch.horizon.user.dto.PasswordUpdateDto;
import ch.horizon.user.model.User;
import ch.horizon.user.service.PasswordPolicyRules;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.data.binder.BeanValidationBinder;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordForm extends BaseForm {

    private static final Logger LOG = LoggerFactory.getLogger(ChangePasswordForm.class);

    private final UserService userService;
    private final Dialog dialog;
    private final User targetUser;
    /**
     * When true, the current-password field is neither added nor bound, and save can take the
     * admin branch.
     */
    private final boolean adminMode;
    /**
     * Only hides the cancel button, so a forced change offers no cancel action in the form.
     */
    private final boolean mandatoryChange;

    /**
     * BeanValidationBinder also applies the DTO's bean validation constraints alongside the
     * explicit validators set in configureBinder.
     */
    private final Binder<PasswordUpdateDto> binder = new BeanValidationBinder<>(PasswordUpdateDto.class);

    /**
     * Created in every mode, but added to the layout and bound only when adminMode is false.
     */
    private PasswordField currentPassword = new PasswordField();
    private PasswordField newPassword = new PasswordField();
    private PasswordField confirmPassword = new PasswordField();

    private Div passwordPolicyChecklist = new Div();
    private PolicyRequirement minimumLengthRequirement;
    private PolicyRequirement lowercaseRequirement;
    private PolicyRequirement uppercaseRequirement;
    private PolicyRequirement digitRequirement;
    private PolicyRequirement specialCharacterRequirement;
    private PolicyRequirement matchRequirement;
    /**
     * Set to true on the first value change and never reset here, so rows stay pending until the
     * user edits the matching field.
     */
    private final ValueSignal<Boolean> newPasswordTouched = new ValueSignal<>(false);
    private final ValueSignal<Boolean> confirmPasswordTouched = new ValueSignal<>(false);

    private Button save = new Button(VaadinIcon.CHECK.create());
    private Button cancel = new Button(VaadinIcon.BAN.create());

    /**
     * A snapshot of what the checklist shows: two gates that decide pending versus evaluated, plus
     * one result per row.
     */
    private record PasswordPolicyChecklistState(
            boolean evaluatePasswordRules,
            boolean evaluateMatch,
            boolean minimumLength,
            boolean lowercase,
            boolean uppercase,
            boolean digit,
            boolean specialCharacter,
            boolean matches
    ) {

        /**
         * Resolves empty strings with both fields untouched, so every row renders pending whatever
         * the rule results are; the match result is true here but hidden behind its gate.
         */
        private static PasswordPolicyChecklistState pending() {
            return resolve("", "", false, false);
        }

        /**
         * Rule rows are evaluated once the new password is touched, while the match row needs both
         * fields touched. For example, typing into the new password alone gives
         * evaluatePasswordRules true and evaluateMatch false, so the rule rows turn valid or
         * invalid and the match row stays pending. Objects.equals tolerates null values.
         */
        private static PasswordPolicyChecklistState resolve(
                String password,
                String confirmation,
                boolean passwordTouched,
                boolean confirmationTouched) {
            return new PasswordPolicyChecklistState(
                    passwordTouched,
                    passwordTouched && confirmationTouched,
                    PasswordPolicyRules.hasMinimumLength(password),
                    PasswordPolicyRules.hasLowercase(password),
                    PasswordPolicyRules.hasUppercase(password),
                    PasswordPolicyRules.hasDigit(password),
                    PasswordPolicyRules.hasSpecialCharacter(password),
                    Objects.equals(password, confirmation)
            );
        }
    }

    /**
     * One checklist row; a non-static inner class so update can call the form's i18n for status
     * texts.
     */
    private class PolicyRequirement {

        private final Div container;
        private final Span status;

        private PolicyRequirement(Div container, Span status) {
            this.container = container;
            this.status = status;
        }

        /**
         * Removing all three state classes first leaves exactly one on the row after each call; an
         * untouched row is pending even if the rule is fulfilled.
         */
        private void update(boolean touched, boolean fulfilled) {
            container.removeClassNames("is-pending", "is-valid", "is-invalid");

            if (!touched) {
                container.addClassName("is-pending");
                status.setText(i18n("password-policy.status.pending").get());
                return;
            }

            if (fulfilled) {
                container.addClassName("is-valid");
                status.setText(i18n("password-policy.status.valid").get());
            } else {
                container.addClassName("is-invalid");
                status.setText(i18n("password-policy.status.invalid").get());
            }
        }
    }

    public ChangePasswordForm(UserService userService, Dialog dialog) {
        this(userService, dialog, null, false);
    }

    /**
     * A forced change is derived only for self-service use with no target user; if no current user
     * is present, the flag is false.
     */
    public ChangePasswordForm(UserService userService, Dialog dialog, User targetUser, boolean adminMode) {
        this(userService, dialog, targetUser, adminMode,
                targetUser == null && !adminMode && userService.getCurrentUser()
                        .map(User::isPasswordChangeRequired).orElse(false));
    }

    /**
     * configureFields must run before the adds below because it builds the checklist, and
     * translate and configureBinder follow so labels and validators apply to finished fields.
     */
    public ChangePasswordForm(UserService userService, Dialog dialog, User targetUser, boolean adminMode,
            boolean mandatoryChange) {
        this.userService = userService;
        this.dialog = dialog;
        this.targetUser = targetUser;
        this.adminMode = adminMode;
        this.mandatoryChange = mandatoryChange;

        addClassNames("change-password-form", "flow-workbench", "flow-entity-workbench-form", "change-password-workbench-form");
        setWidthFull();
        // A single responsive step from width 0 keeps the form in one column at every size.
        setResponsiveSteps(new ResponsiveStep("0", 1));

        configureFields();
        configureButtons();

        if (!adminMode) {
            add(currentPassword);
        }

        // The checklist is added right after the new-password field, so it renders directly below
        // it.
        add(newPassword, passwordPolicyChecklist);

        add(confirmPassword);

        HorizontalLayout actions = new HorizontalLayout(save, cancel);
        actions.addClassNames("entity-form-actions", "flow-entity-workbench-form-actions", "change-password-workbench-form-actions");
        actions.setSpacing(true);
        actions.setPadding(false);
        add(actions);

        translate();
        configureBinder();
        // With setBean the binder works unbuffered, writing field edits into this DTO, which
        // actionSave later reads through getBean.
        binder.setBean(new PasswordUpdateDto());
    }

    private void configureBinder() {
        if (!adminMode) {
            // Only self-service forms require the current password; admin saves never validate or
            // read it.
            binder.forField(currentPassword)
                    .asRequired(i18n("jakarta.validation.constraints.NotEmpty.message").prefix("").get())
                    .bind(PasswordUpdateDto::getCurrentPassword, PasswordUpdateDto::setCurrentPassword);
        }

        // Besides being required, the new password must satisfy PasswordPolicyRules.isCompliant,
        // checked through PasswordPolicyFieldSupport.validate.
        binder.forField(newPassword)
                .asRequired(i18n("jakarta.validation.constraints.NotEmpty.message").prefix("").get())
                .withValidator((value, context) -> PasswordPolicyFieldSupport.validate(value, i18n("#user.validation.password.policy-violated").prefix("").get()))
                .bind(PasswordUpdateDto::getNewPassword, PasswordUpdateDto::setNewPassword);

        binder.forField(confirmPassword)
                .asRequired(i18n("jakarta.validation.constraints.NotEmpty.message").prefix("").get())
                .bind(PasswordUpdateDto::getConfirmPassword, PasswordUpdateDto::setConfirmPassword);

        // The cross-field check runs as part of binder.validate(), and its message belongs to the
        // binder status rather than to one field.
        binder.withValidator(
                bean -> Objects.equals(bean.getNewPassword(), bean.getConfirmPassword()),
                i18n("#user.base.form.validation.password.match").get()
        );
    }

    private void configureFields() {
        currentPassword.setWidthFull();

        newPassword.setWidthFull();
        // EAGER mode fires a value change on each keystroke, which keeps the checklist current
        // while typing.
        newPassword.setValueChangeMode(com.vaadin.flow.data.value.ValueChangeMode.EAGER);

        confirmPassword.setWidthFull();
        PasswordPolicyFieldSupport.configure(newPassword, i18n("password-policy.requirements").prefix("").get());
        // The requirement rows must exist before the signal effect below is registered, because
        // applyPasswordPolicyChecklist dereferences them.
        configurePasswordPolicyChecklist();

        currentPassword.addClassNames("flow-entity-workbench-form-field", "change-password-workbench-form-field");
        newPassword.addClassNames("flow-entity-workbench-form-primary-field", "change-password-workbench-form-primary-field");
        confirmPassword.addClassNames("flow-entity-workbench-form-field", "change-password-workbench-form-field");

        currentPassword.setRequired(!adminMode);
        newPassword.setRequired(true);
        confirmPassword.setRequired(true);

        // A field counts as touched once its value has changed; the checklist stays pending until then
        ValueSignal<String> newPasswordSignal = valueSignal(newPassword);
        ValueSignal<String> confirmPasswordSignal = valueSignal(confirmPassword);
        dependsOn(newPassword, ignored -> newPasswordTouched.set(true));
        dependsOn(confirmPassword, ignored -> confirmPasswordTouched.set(true));

        // Recomputed whenever either field value or either touched flag changes, bundling them
        // into one state object.
        Signal<PasswordPolicyChecklistState> checklistState = Signal.computed(() -> PasswordPolicyChecklistState.resolve(
                newPasswordSignal.get(),
                confirmPasswordSignal.get(),
                newPasswordTouched.get(),
                confirmPasswordTouched.get()
        ));
        // The effect is tied to the checklist component and reapplies the rows each time the
        // computed state changes.
        Signal.effect(passwordPolicyChecklist, () -> applyPasswordPolicyChecklist(checklistState.get()));
    }

    private void configurePasswordPolicyChecklist() {
        passwordPolicyChecklist.addClassName("change-password-policy-checklist");
        // ARIA list roles on the container and listitem roles on each row expose the checklist as
        // a list to assistive technology.
        passwordPolicyChecklist.getElement().setAttribute("role", "list");

        // MIN_LENGTH only fills the label text here. The enforced length lives in
        // PasswordPolicyRules.hasMinimumLength, which uses the same constant.
        minimumLengthRequirement = createRequirement("password-policy.requirement.min-length", PasswordPolicyRules.MIN_LENGTH);
        lowercaseRequirement = createRequirement("password-policy.requirement.lowercase");
        uppercaseRequirement = createRequirement("password-policy.requirement.uppercase");
        digitRequirement = createRequirement("password-policy.requirement.digit");
        specialCharacterRequirement = createRequirement("password-policy.requirement.special");
        matchRequirement = createRequirement("password-policy.requirement.match");

        // Row order here is the display order, with the match row last.
        passwordPolicyChecklist.add(
                minimumLengthRequirement.container,
                lowercaseRequirement.container,
                uppercaseRequirement.container,
                digitRequirement.container,
                specialCharacterRequirement.container,
                matchRequirement.container
        );

        // Gives every row a pending status and class at build time, before any field value has
        // changed.
        applyPasswordPolicyChecklist(PasswordPolicyChecklistState.pending());
    }

    /**
     * Extra params fill placeholders in the label text, as with the minimum length. Only the row
     * and its status span are kept, because the label never changes after creation.
     */
    private PolicyRequirement createRequirement(String key, Object... params) {
        Div row = new Div();
        row.addClassName("change-password-policy-requirement");
        row.getElement().setAttribute("role", "listitem");

        Span marker = new Span();
        marker.addClassName("change-password-policy-marker");

        Span label = new Span(i18n(key).params(params).get());
        label.addClassName("change-password-policy-label");

        Span status = new Span();
        status.addClassName("change-password-policy-status");

        row.add(marker, label, status);
        return new PolicyRequirement(row, status);
    }

    /**
     * All five rule rows share the evaluatePasswordRules gate; only the match row uses
     * evaluateMatch.
     */
    private void applyPasswordPolicyChecklist(PasswordPolicyChecklistState state) {
        minimumLengthRequirement.update(state.evaluatePasswordRules(), state.minimumLength());
        lowercaseRequirement.update(state.evaluatePasswordRules(), state.lowercase());
        uppercaseRequirement.update(state.evaluatePasswordRules(), state.uppercase());
        digitRequirement.update(state.evaluatePasswordRules(), state.digit());
        specialCharacterRequirement.update(state.evaluatePasswordRules(), state.specialCharacter());
        matchRequirement.update(state.evaluateMatch(), state.matches());
    }

    private void configureButtons() {
        save.addClassName("entity-form-action-save");
        save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        save.addClickListener(event -> actionSave());
        // Enter triggers save and Escape triggers cancel through click shortcuts.
        save.addClickShortcut(Key.ENTER);

        cancel.addClassName("entity-form-action-cancel");
        cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        cancel.addClickListener(event -> dialog.close());
        cancel.addClickShortcut(Key.ESCAPE);
        cancel.setVisible(!mandatoryChange);
    }

    /**
     * Nothing is sent to the service unless every field and bean validator passes. In every
     * failure path the dialog stays open.
     */
    private void actionSave() {
        if (binder.validate().isOk()) {
            try {
                // An admin-mode form without a target user falls through to changePassword with
                // the bean, whose current password is never bound in admin mode.
                if (adminMode && targetUser != null) {
                    userService.adminChangePassword(targetUser.getId(), binder.getBean().getNewPassword());
                } else {
                    userService.changePassword(binder.getBean());
                }
                NotificationUtil.showSuccess(i18n("change-password.success").get());
                dialog.close();
            } catch (BusinessValidationException e) {
                StructuredLogEvent.operational("PASSWORD_CHANGE_VALIDATION_FAILED", "validation")
                        .with(StructuredLogField.VALIDATION_CATEGORY, "business_validation")
                        .with(StructuredLogField.I18N_KEY, e.getI18nKey())
                        .logWarn(LOG, "Password change validation failed");
                // The notification text comes from the exception's i18n key and params, not from
                // the exception message.
                String key = e.getI18nKey();
                String errorMessage;
                // Keys starting with "#" are resolved with an empty prefix, as for the other "#"
                // keys in this form. A null key goes to the second branch.
                if (key != null && key.startsWith("#")) {
                    errorMessage = i18n(key).prefix("").params(e.getParams()).get();
                } else {
                    errorMessage = i18n(key).params(e.getParams()).get();
                }
                NotificationUtil.showError(errorMessage);
            } catch (Exception e) {
                StructuredLogEvent.operational("PASSWORD_CHANGE_FAILED", "security")
                        .with(StructuredLogField.ACTION, adminMode ? "admin_change" : "self_service_change")
                        .logError(LOG, "Password change failed", e);
                NotificationUtil.showError(i18n("global.notification.save.error").get());
            }
        } else {
            StructuredLogEvent.operational("PASSWORD_CHANGE_VALIDATION_FAILED", "validation")
                    .with(StructuredLogField.VALIDATION_CATEGORY, "binder_validation")
                    .logWarn(LOG, "Password change validation failed");
            NotificationUtil.showError(i18n("global.notification.save.error").get());
        }
    }

    private void translate() {
        currentPassword.setLabel(i18n("change-password.current-password").get());
        newPassword.setLabel(i18n("change-password.new-password").get());
        confirmPassword.setLabel(i18n("change-password.confirm-password").get());

        save.setText(i18n("change-password.action.save").get());
        cancel.setText(i18n("change-password.action.cancel").get());
    }

    @Override
    public String getI18nPrefix() {
        return "";
    }
}
