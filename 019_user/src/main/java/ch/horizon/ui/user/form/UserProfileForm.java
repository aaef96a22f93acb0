/*
 * Provides the self-service profile editor built on UserBaseForm. It shows only the base identity
 * and preference fields under two section leads, and it makes email read-only with a help text. It
 * also hides the delete button and turns off the password header action through
 * showPasswordAction. The workbench helper's translator adds profile.form. to each key, so section
 * titles and the email help come from the profile key space, while the field labels come from the
 * base form.
 */
package ch.horizon.ui.user.form;

import ch.horizon.ui.base.workbench.FlowWorkbenchFormHelper;
import ch.horizon.user.model.User;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.data.binder.Binder;

/**
 * Form for editing own profile.
 * Extends UserBaseForm with limited fields (no roles, tenant, status).
 */
public class UserProfileForm extends UserBaseForm {

    private static final String WORKBENCH_NAME = "userprofile";
    private final FlowWorkbenchFormHelper workbenchFormHelper;
    private Div sectionIdentity;
    private Div sectionPreferences;

    public UserProfileForm(UserService userService) {
        super(userService, WORKBENCH_NAME);
        // The helper's translator adds profile.form. to each key, so section.identity resolves as
        // profile.form.section.identity.
        this.workbenchFormHelper = new FlowWorkbenchFormHelper(
                this,
                WORKBENCH_NAME,
                key -> i18n(key).prefix("profile.form.").get());
        initialize();
    }

    public String getSize() {
        return "40rem";
    }

    @Override
    protected void configureForm() {
        // Call parent to configure base fields (name, email, language, country, currency, passwordUpdate)
        super.configureForm();

        // Profile form hides the generic delete button.
        addButtonNotVisibleAlways(getDeleteButton());

        // Email is read-only in the profile form.
        email.setReadOnly(true);

        // The admin form calls the no-argument variant instead.
        workbenchFormHelper.configureWorkbenchLayout(true);
        sectionIdentity = workbenchFormHelper.createSectionLead("section.identity");
        sectionPreferences = workbenchFormHelper.createSectionLead("section.preferences");

        // Add fields to the layout (labels are handled by translateForm)
        initializeForm(
                sectionIdentity,
                name,
                email,
                sectionPreferences,
                language,
                country,
                currency
        );
        configureVisualStructure();
    }

    @Override
    public void translateForm(Binder<User> binder) {
        super.translateForm(binder);
        // Helper text is set alongside the labels, so it appears in the same language as the other
        // labels.
        email.setHelperText(i18n("email.readonly.help").prefix("profile.form.").get());
        workbenchFormHelper.translateSectionLead(sectionIdentity, "section.identity");
        workbenchFormHelper.translateSectionLead(sectionPreferences, "section.preferences");
    }

    @Override
    protected boolean showPasswordAction() {
        // Returning false keeps the base password button off the header, although the base class
        // still creates and labels it.
        return false;
    }

    @Override
    protected boolean isAdminMode() {
        // This value would go to ChangePasswordForm, but this form never shows the button that
        // opens it.
        return false;
    }

    /**
     * Unlike the admin form, only two sections are styled and no field spans two columns.
     */
    private void configureVisualStructure() {
        workbenchFormHelper.configureSection(sectionIdentity);
        workbenchFormHelper.configureSection(sectionPreferences);
        workbenchFormHelper.addPrimaryFieldClass(name);
        workbenchFormHelper.addPrimaryFieldClass(email);
        workbenchFormHelper.addFieldClass(language);
        workbenchFormHelper.addFieldClass(country);
        workbenchFormHelper.addFieldClass(currency);
        workbenchFormHelper.configureWorkbenchActionBar();
    }
}
