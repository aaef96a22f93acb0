/*
 * Defines the fields shared by the user admin and profile forms: name, email, language, country,
 * currency and a password button. Subclasses call configureForm to create them, then translateForm
 * to label them, and configureBinder binds them to User. The language and country combos hold
 * UIConstant items, which ConstantConverter maps to the User's String values. Their display names
 * come from java.util.Locale, using the UI locale read once in configureBinder. The password
 * button opens a ChangePasswordForm dialog, and two subclass hooks, showPasswordAction and
 * isAdminMode, control whether the button is shown and which mode the dialog uses.
 */
package ch.horizon.ui.user.form;

import ch.horizon.core.model.Currency;
import ch.horizon.ui.base.constant.AdminConstants;
import ch.horizon.ui.base.constant.ConstantConverter;
import ch.horizon.ui.base.constant.ConstantHelper;
import ch.horizon.ui.base.constant.UIConstant;
import ch.horizon.ui.base.dialog.DialogThemeSupport;
import ch.horizon.ui.base.user.ChangePasswordForm;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;
import ch.horizon.user.model.User;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

import java.util.Locale;

/**
 * Base form for User entity containing common fields: name, email, language, country, currency.
 */
public abstract class UserBaseForm extends FlowWorkbenchEntityForm<User> {


    /**
     * This prefix is passed explicitly on every base label and message, so those keys resolve the
     * same way in both subclasses.
     */
    private static final String I18N_PREFIX_FORM = "user.base.form.";

    // Common fields
    protected TextField name;
    protected EmailField email;
    protected ComboBox<UIConstant> language;
    protected ComboBox<UIConstant> country;
    protected ComboBox<Currency> currency;
    protected Button passwordUpdate;

    private final UserService userService;
    private boolean insertMode;

    public UserBaseForm(UserService userService, String workbenchName) {
        super(User.class, workbenchName);
        this.userService = userService;
    }

    protected UserService getUserService() {
        return userService;
    }

    public String getI18nPrefix() {
        return I18N_PREFIX_FORM;
    }

    protected void configureForm() {
        // Common fields
        name = new TextField();
        email = new EmailField();
        language = new ComboBox<>();
        // The indicator is only visual. Requiredness is actually enforced by the asRequired calls
        // in configureBinder.
        language.setRequiredIndicatorVisible(true);
        country = new ComboBox<>();
        country.setRequiredIndicatorVisible(true);
        currency = new ComboBox<>();
        currency.setRequiredIndicatorVisible(true);

        // Password change button — label is set by translateForm(), not here
        passwordUpdate = new Button();
        passwordUpdate.setIcon(VaadinIcon.KEY.create());
        // Each click builds a new strict-modal dialog. It passes the entity as it is at click time
        // and the subclass's isAdminMode value to ChangePasswordForm.
        passwordUpdate.addClickListener(e -> {
            Dialog dialog = new Dialog();
            dialog.setModality(ModalityMode.STRICT);
            DialogThemeSupport.applySharedChrome(dialog);
            dialog.addClassName("change-password-workbench-dialog");
            // An empty prefix makes the title key resolve as change-password.title, without any
            // form prefix.
            dialog.setHeaderTitle(i18n("change-password.title").prefix("").get());
            ChangePasswordForm changePasswordForm = new ChangePasswordForm(getUserService(), dialog, entity, isAdminMode());
            dialog.add(changePasswordForm);
            dialog.open();
        });
        // The button is created and labelled in every case, but it is only attached as a header
        // action when the hook allows it. It is also registered with addButtonNotVisibleInsert.
        if (showPasswordAction()) {
            addHeaderAction(passwordUpdate);
            addButtonNotVisibleInsert(passwordUpdate);
        }
    }

    /**
     * This hook defaults to true. UserProfileForm returns false from it.
     */
    protected boolean showPasswordAction() {
        return true;
    }

    /**
     * Each subclass decides this value, and it is handed to ChangePasswordForm when the dialog
     * opens.
     */
    protected abstract boolean isAdminMode();

    @Override
    public void translateForm(Binder<User> binder) {
        super.translateForm(binder);
        // Common field labels
        name.setLabel(i18n("name").prefix(I18N_PREFIX_FORM).get());
        email.setLabel(i18n("email").prefix(I18N_PREFIX_FORM).get());
        language.setLabel(i18n("language").prefix(I18N_PREFIX_FORM).get());
        country.setLabel(i18n("country").prefix(I18N_PREFIX_FORM).get());
        currency.setLabel(i18n("currency").prefix(I18N_PREFIX_FORM).get());
        passwordUpdate.setText(i18n("passwordUpdate").prefix(I18N_PREFIX_FORM).get());
    }

    /**
     * This hook is empty, so subclasses such as UserAdminForm that call super add their own
     * handling.
     */
    @Override
    protected void beforeSetEntity(User entity) {

    }

    @Override
    protected void beforeSave(User insert) {

    }

    @Override
    protected void configureBinder(Binder<User> binder) {

        // The locale is captured once, and both label generators below use it. If no UI is
        // current, it falls back to the JVM default locale.
        Locale currentLocale = UI.getCurrent() != null ?
                UI.getCurrent().getLocale() :
                Locale.getDefault();

        // Name
        binder.forField(name)
                .asRequired(i18n("validation.name.required").prefix(I18N_PREFIX_FORM).get())
                .bind(User::getName, User::setName);

        // Email
        binder.forField(email)
                .asRequired(i18n("validation.email.required").prefix(I18N_PREFIX_FORM).get())
                .bind(User::getEmail, User::setEmail);

        // Language
        language.setClearButtonVisible(true);
        // The item value is treated as a language tag. For example, "de" shown under an English
        // locale gives "German", and a null value gives an empty label.
        language.setItemLabelGenerator(item -> {
            String value = (String) item.getValue();
            if (value != null) {
                Locale locale = Locale.forLanguageTag(value);
                return locale.getDisplayLanguage(currentLocale);
            }
            return "";
        });
        language.setItems(ConstantHelper.toList(AdminConstants.Language.class));
        binder.forField(language)
                .asRequired(i18n("validation.language.required").prefix(I18N_PREFIX_FORM).get())
                .withConverter(new ConstantConverter<String>(AdminConstants.Language.class))
                .bind(User::getLanguage, User::setLanguage);

        // Country
        country.setClearButtonVisible(true);
        country.setItemLabelGenerator(item -> {
            String value = (String) item.getValue();
            if (value != null) {
                // A locale with an empty language and the value as its region is built only to
                // read the country name. For example, "CH" under English gives "Switzerland".
                Locale locale = Locale.of("", value);
                return locale.getDisplayCountry(currentLocale);
            }
            return "";
        });
        country.setItems(ConstantHelper.toList(AdminConstants.Country.class));
        binder.forField(country)
                .asRequired(i18n("validation.country.required").prefix(I18N_PREFIX_FORM).get())
                .withConverter(new ConstantConverter<String>(AdminConstants.Country.class))
                .bind(User::getCountry, User::setCountry);

        // Currency
        currency.setItems(Currency.values());
        // The currency label key is the prefix plus the lowercased constant name, so a constant
        // CHF looks up user.currency.chf.
        currency.setItemLabelGenerator(item -> i18n(item.name().toLowerCase()).prefix("user.currency.").get());
        binder.forField(currency)
                .asRequired(i18n("validation.currency.required").prefix(I18N_PREFIX_FORM).get())
                .bind(User::getCurrency, User::setCurrency);

        // The parent's binder configuration runs after all the field bindings above.
        super.configureBinder(binder);

    }

    protected void setButtonVisibility(Boolean insert) {

    }

}
