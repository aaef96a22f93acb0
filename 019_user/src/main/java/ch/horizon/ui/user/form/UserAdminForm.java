/*
 * Builds the administrator's user editor on top of UserBaseForm. configureForm creates the base
 * fields first, then adds roles, tenant, status and a read-only two-factor checkbox, and lays them
 * out under three translated section leads. translateForm labels the extra fields after the base
 * labels. configureBinder makes roles, tenant and status required, in addition to the base
 * bindings. beforeSetEntity copies the two-factor flag, which is not bound, and the role set from
 * the incoming user into the fields.
 */
package ch.horizon.ui.user.form;

import ch.horizon.tenant.model.Tenant;
import ch.horizon.ui.base.workbench.FlowWorkbenchFormHelper;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.DataProvider;

import java.util.Set;

/**
 * Form for editing users in the admin workbench.
 * Extends UserBaseForm with extra fields for roles, tenant, and status.
 */
public class UserAdminForm extends UserBaseForm {

    /**
     * Returned by getI18nPrefix in place of the base prefix. The base labels still resolve under
     * user.base.form. because they pass that prefix explicitly.
     */
    private static final String I18N_PREFIX_FORM = "user.admin.form.";
    private static final String WORKBENCH_NAME = "useradmin";

    // Extra fields specific to admin
    MultiSelectComboBox<Role> roles;
    ComboBox<Tenant> tenant;
    ComboBox<UserStatus> status;
    Checkbox twoFactorEnabled;

    /**
     * Assigned in the constructor before initialize() runs, because configureForm reads it when it
     * fills the tenant combo.
     */
    private final DataProvider<Tenant, String> tenantDataProvider;
    private final FlowWorkbenchFormHelper workbenchFormHelper;
    private Div sectionIdentity;
    private Div sectionPreferences;
    private Div sectionAccess;

    public UserAdminForm(UserService userService, DataProvider<Tenant, String> tenantDataProvider) {
        super(userService, WORKBENCH_NAME);
        this.tenantDataProvider = tenantDataProvider;
        // The helper's translator calls i18n(key) with no explicit prefix, whereas the profile
        // form adds profile.form. to every helper key.
        this.workbenchFormHelper = new FlowWorkbenchFormHelper(this, WORKBENCH_NAME, key -> i18n(key).get());
        initialize();
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX_FORM;
    }

    public String getSize() {
        return "40rem";
    }

    @Override
    protected boolean isAdminMode() {
        return true;
    }

    @Override
    protected void configureForm() {
        // Call parent to configure base fields (name, email, language, country, currency, passwordUpdate)
        super.configureForm();

        // Roles multi-select
        roles = new MultiSelectComboBox<>();
        // Every Role constant is offered, and its raw enum name is shown without translation.
        roles.setItems(Role.values());
        roles.setItemLabelGenerator(Role::name);

        // Tenant combo
        tenant = new ComboBox<>();
        tenant.setItems(tenantDataProvider);
        tenant.setItemLabelGenerator(Tenant::getName);

        // Status combo
        status = new ComboBox<>();
        status.setItems(UserStatus.values());
        // The status label key is built from the lowercased constant name, so a constant X_Y looks
        // up user.status.x_y.
        status.setItemLabelGenerator(item -> getSafeTranslation(
                "user.status." + item.name().toLowerCase()));

        // Two-factor info (readonly)
        twoFactorEnabled = new Checkbox();
        // The checkbox is never bound in configureBinder. beforeSetEntity fills it, and it is only
        // ever displayed, never written back to the user.
        twoFactorEnabled.setReadOnly(true);

        // The layout is configured before the section leads are created. The order of the
        // arguments to initializeForm sets the visual order. passwordUpdate is left out of that
        // list because the base class places it as a header action.
        workbenchFormHelper.configureWorkbenchLayout();
        sectionIdentity = workbenchFormHelper.createSectionLead("section.identity");
        sectionPreferences = workbenchFormHelper.createSectionLead("section.preferences");
        sectionAccess = workbenchFormHelper.createSectionLead("section.access");

        // Add all to the layout (labels are handled by translateForm)
        initializeForm(
                sectionIdentity,
                name,
                email,
                sectionPreferences,
                language,
                country,
                currency,
                sectionAccess,
                status,
                roles,
                tenant,
                twoFactorEnabled
        );
        // This must run last, because it styles the section divs and fields created above.
        configureVisualStructure();
    }

    @Override
    public void translateForm(Binder<User> binder) {
        super.translateForm(binder);
        // Labels are set here rather than in configureForm, so the keys resolve through i18n after
        // the fields exist.
        roles.setLabel(i18n("roles").get());
        tenant.setLabel(i18n("tenant").get());
        status.setLabel(i18n("status").get());
        twoFactorEnabled.setLabel(i18n("twoFactorEnabled").get());
        workbenchFormHelper.translateSectionLead(sectionIdentity, "section.identity");
        workbenchFormHelper.translateSectionLead(sectionPreferences, "section.preferences");
        workbenchFormHelper.translateSectionLead(sectionAccess, "section.access");
    }

    /**
     * Each extra field gets asRequired, so saving fails until roles, tenant and status all hold a
     * value. The validation messages are resolved once, when this method runs.
     */
    @Override
    protected void configureBinder(Binder<User> binder) {
        // Call parent to configure base binder (name, email, language, country, currency)
        super.configureBinder(binder);

        // Bind admin-specific fields
        binder.forField(roles)
                .asRequired(i18n("validation.roles.required").get())
                .bind(User::getRoles, User::setRoles);

        binder.forField(tenant)
                .asRequired(i18n("validation.tenant.required").get())
                .bind(User::getTenant, User::setTenant);

        binder.forField(status)
                .asRequired(i18n("validation.status.required").get())
                .bind(User::getStatus, User::setStatus);
    }

    @Override
    protected void beforeSetEntity(User user) {
        super.beforeSetEntity(user);
        // A null user skips both assignments, leaving the checkbox and roles as they were.
        if (user != null) {
            twoFactorEnabled.setValue(user.isTwoFactorEnabled());
            // Load the user's roles into the multi-select
            Set<Role> items = user.getRoles();
            // When getRoles() returns null, the multi-select keeps its previous value instead of
            // being cleared.
            if (items != null) {
                roles.setValue(items);
            }
        }
    }

    private void configureVisualStructure() {
        workbenchFormHelper.configureSection(sectionIdentity);
        workbenchFormHelper.configureSection(sectionPreferences);
        workbenchFormHelper.configureSection(sectionAccess);
        workbenchFormHelper.addPrimaryFieldClass(name);
        workbenchFormHelper.addPrimaryFieldClass(email);
        workbenchFormHelper.addFieldClass(language);
        workbenchFormHelper.addFieldClass(country);
        workbenchFormHelper.addFieldClass(currency);
        workbenchFormHelper.addFieldClass(status);
        workbenchFormHelper.addFieldClass(roles);
        // Besides the normal field class, roles gets the two-column span class.
        workbenchFormHelper.addSpan2Class(roles);
        workbenchFormHelper.addFieldClass(tenant);
        workbenchFormHelper.addFieldClass(twoFactorEnabled);
        // The action bar is configured after all sections and field classes are in place.
        workbenchFormHelper.configureWorkbenchActionBar();
    }
}
