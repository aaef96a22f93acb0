/*
 * Builds the account registration form as four titled sections (account, organization,
 * preferences, legal) and binds each input to a RegistrationRequestDto through one shared Binder.
 * The constructor runs configureForm to create and lay out the components, then configureBinder to
 * attach items, label generators and validators to those components. Finally it runs an effect on
 * first attach that installs locale-aware sorting and re-renders labels. Each binding is kept in a
 * list so that effect can re-validate invalid fields. Callers read and write the DTO through
 * getBinder, and may lock the currency through applyPricingCurrency.
 */
package ch.horizon.ui.user.registration;

import ch.horizon.core.model.Currency;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.ui.base.constant.AdminConstants;
import ch.horizon.ui.base.constant.ConstantHelper;
import ch.horizon.ui.base.constant.UIConstant;
import ch.horizon.ui.base.form.BaseForm;
import ch.horizon.ui.base.user.PasswordPolicyFieldSupport;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.user.dto.RegistrationRequestDto;

import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ErrorMessageProvider;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.function.SerializableComparator;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * User registration form for requesting account registration.
 */
public class RegistrationForm extends BaseForm {

    /**
     * Key prefix for almost every text on the form; keys passed with prefix("") are used as
     * written instead.
     */
    private static final String I18N_PREFIX_FORM = "user.registration.form.";

    private TextField email;
    private TextField name;
    private PasswordField password;
    private PasswordField passwordRepeat;
    private ComboBox<UIConstant> language;
    private ComboBox<UIConstant> country;
    private ComboBox<Currency> currency;
    private RadioButtonGroup<TenantType> isCompany;
    private TextField companyName;
    private Checkbox termsAccepted;
    private Checkbox privacyAcknowledged;
    private Div accountSection;
    private H3 accountTitle;
    private Div organizationSection;
    private H3 organizationTitle;
    private Div preferencesSection;
    private H3 preferencesTitle;
    private Div legalSection;
    private H3 legalTitle;
    private Paragraph legalCopy;
    private Div termsAcceptanceRow;
    private Div privacyAcceptanceRow;
    private Anchor termsLink;
    private Anchor privacyLink;
    /**
     * A BeanValidationBinder also applies the DTO's bean validation constraints on top of the
     * explicit validators added in configureBinder.
     */
    private final Binder<RegistrationRequestDto> binder = new BeanValidationBinder<>(RegistrationRequestDto.class);
    /**
     * Filled only in configureBinder, one entry per bound field; the attach effect walks it to
     * re-validate fields already shown as invalid.
     */
    private final List<Binder.Binding<RegistrationRequestDto, ?>> bindings = new ArrayList<>();

    public RegistrationForm() {
        // configureBinder dereferences the components created here, so these two calls must stay
        // in this order.
        configureForm();
        configureBinder();
        // Sorting and labels depend on the UI locale, so this effect sets them up once the form is
        // attached. The collator is built from the locale captured each time the effect runs, so
        // sort order follows that locale's alphabet rather than raw string order.
        SignalEffectSupport.bindOnFirstAttach(this, () -> {
            Locale locale = UIContext.localeSignal().get();
            // Compares the rendered labels, not the stored codes, so the list reads alphabetically
            // in the user's language; the label generator itself reads the UI locale at call time.
            country.getListDataView().setSortComparator((Serializable & SerializableComparator<UIConstant>) (a, b)
                    -> Collator.getInstance(locale).compare(country.getItemLabelGenerator().apply(a), country.getItemLabelGenerator().apply(b)));
            language.getListDataView().setSortComparator((Serializable & SerializableComparator<UIConstant>) (a, b) -> Collator.getInstance(locale)
                    .compare(language.getItemLabelGenerator().apply(a), language.getItemLabelGenerator().apply(b)));
            currency.getListDataView().setSortComparator((Serializable & SerializableComparator<Currency>) (a, b)
                    -> Collator.getInstance(locale).compare(currency.getItemLabelGenerator().apply(a), currency.getItemLabelGenerator().apply(b)));
            // refreshAll makes each combo box re-render its labels and apply the comparator just
            // installed.
            country.getDataProvider().refreshAll();
            language.getDataProvider().refreshAll();
            currency.getDataProvider().refreshAll();
            // The radio group has exactly these two items; refreshing each one re-runs its label
            // generator so the option texts switch language.
            isCompany.getDataProvider().refreshItem(TenantType.PERSONAL);
            isCompany.getDataProvider().refreshItem(TenantType.BUSINESS);
            // Re-run validation on invalid fields so their error messages follow the new locale
            bindings.stream()
                    .filter(binding -> binding.getField() instanceof HasValidation field && field.isInvalid())
                    .forEach(Binder.Binding::validate);
        });
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX_FORM;
    }

    private void configureForm() {
        addClassName("registration-form");
        // A single step starting at width "0" gives one column at every screen width, so sections
        // stack vertically.
        setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));

        email = new TextField();
        name = new TextField();
        password = new PasswordField();
        passwordRepeat = new PasswordField();
        language = new ComboBox<>();
        country = new ComboBox<>();
        currency = new ComboBox<>();
        isCompany = new RadioButtonGroup<>();
        isCompany.setItems(TenantType.PERSONAL, TenantType.BUSINESS);
        // PERSONAL is the default, which matches the company name field starting hidden a few
        // lines below.
        isCompany.setValue(TenantType.PERSONAL);
        isCompany.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        companyName = new TextField();
        companyName.setVisible(false);

        termsAccepted = new Checkbox();
        privacyAcknowledged = new Checkbox();

        accountTitle = createSectionTitle();
        accountSection = createSection("registration-account-section");
        accountSection.add(accountTitle, email, name, password, passwordRepeat);

        organizationTitle = createSectionTitle();
        organizationSection = createSection("registration-organization-section");
        organizationSection.add(organizationTitle, isCompany, companyName);

        preferencesTitle = createSectionTitle();
        preferencesSection = createSection("registration-preferences-section");
        preferencesSection.add(preferencesTitle, country, language, currency);

        legalTitle = createSectionTitle();
        legalSection = createSection("registration-legal-section");
        legalCopy = new Paragraph();
        legalCopy.addClassName("registration-legal-copy");
        termsLink = createLegalDocumentLink("terms");
        privacyLink = createLegalDocumentLink("privacy");
        termsAcceptanceRow = createLegalControlRow("registration-terms-acceptance", termsAccepted, termsLink);
        privacyAcceptanceRow = createLegalControlRow("registration-privacy-acknowledgement", privacyAcknowledged, privacyLink);
        legalSection.add(legalTitle, legalCopy, termsAcceptanceRow, privacyAcceptanceRow);

        // The predicate is true only for BUSINESS, which ties the company name field's visibility
        // to the selected registration type.
        bindVisibility(isCompany, companyName, (val) -> TenantType.BUSINESS.equals(val));

        add(accountSection, organizationSection, preferencesSection, legalSection);

        translateFields();
    }

    /**
     * A non-null currency is selected and locked. Null unlocks the field and clears it only if it
     * was locked. So a currency the user picked stays, while one imposed earlier is removed.
     * Example: a call with a currency followed by a call with null leaves the field empty and
     * editable.
     */
    public void applyPricingCurrency(Currency selectedCurrency) {
        if (selectedCurrency != null) {
            currency.setValue(selectedCurrency);
            currency.setReadOnly(true);
            return;
        }
        if (currency.isReadOnly()) {
            currency.clear();
        }
        currency.setReadOnly(false);
    }

    private Div createSection(String className) {
        Div section = new Div();
        section.addClassNames("registration-form-section", className);
        return section;
    }

    private H3 createSectionTitle() {
        H3 title = new H3();
        title.addClassName("registration-section-title");
        return title;
    }

    /**
     * Puts a checkbox and its document link in one row, with the shared legal-control class plus
     * one row-specific class.
     */
    private Div createLegalControlRow(String className, Checkbox checkbox, Anchor link) {
        Div row = new Div(checkbox, link);
        row.addClassNames("registration-legal-control", className);
        return row;
    }

    private Anchor createLegalDocumentLink(String route) {
        // Points to "/terms" or "/privacy"; the link text starts empty and is filled by
        // translateFields.
        Anchor link = new Anchor("/" + route, "");
        // Opens the document in a new tab, so the half-filled form stays in place; noopener
        // noreferrer withholds window.opener and the referrer from that page.
        link.setTarget("_blank");
        link.getElement().setAttribute("rel", "noopener noreferrer");
        return link;
    }

    /**
     * Binds each title, label and helper text to a translation key, so these texts follow the UI
     * language instead of being set once. It also stretches the inputs to full width.
     */
    private void translateFields() {
        i18n("section.account").prefix(I18N_PREFIX_FORM).bindText(accountTitle);
        i18n("email").prefix(I18N_PREFIX_FORM).bindProperty(email, "label");
        email.setWidthFull();
        i18n("name").prefix(I18N_PREFIX_FORM).bindProperty(name, "label");
        name.setWidthFull();
        i18n("password").prefix(I18N_PREFIX_FORM).bindProperty(password, "label");
        password.setWidthFull();
        // Empty prefix: this key is shared outside the registration form and is looked up as
        // written.
        i18n("password-policy.requirements").prefix("").bindProperty(password, "helperText");
        i18n("passwordRepeat").prefix(I18N_PREFIX_FORM).bindProperty(passwordRepeat, "label");
        passwordRepeat.setWidthFull();

        i18n("section.preferences").prefix(I18N_PREFIX_FORM).bindText(preferencesTitle);
        i18n("country").prefix(I18N_PREFIX_FORM).bindProperty(country, "label");
        country.setWidthFull();
        i18n("language").prefix(I18N_PREFIX_FORM).bindProperty(language, "label");
        language.setWidthFull();
        i18n("currency").prefix(I18N_PREFIX_FORM).bindProperty(currency, "label");
        currency.setWidthFull();

        i18n("section.organization").prefix(I18N_PREFIX_FORM).bindText(organizationTitle);
        i18n("registrationType").prefix(I18N_PREFIX_FORM).bindProperty(isCompany, "label");
        // Evaluated whenever an option is rendered, so the refreshItem calls in the attach effect
        // are what make these texts follow a language change.
        isCompany.setItemLabelGenerator(item -> item == TenantType.BUSINESS
                ? i18n("type.company").prefix(I18N_PREFIX_FORM).get()
                : i18n("type.private").prefix(I18N_PREFIX_FORM).get());
        i18n("companyName").prefix(I18N_PREFIX_FORM).bindProperty(companyName, "label");
        companyName.setWidthFull();

        i18n("legal.title").prefix(I18N_PREFIX_FORM).bindText(legalTitle);
        i18n("legal.copy").prefix(I18N_PREFIX_FORM).bindText(legalCopy);
        i18n("legal.termsAccepted").prefix(I18N_PREFIX_FORM).bindProperty(termsAccepted, "label");
        i18n("legal.privacyAcknowledged").prefix(I18N_PREFIX_FORM).bindProperty(privacyAcknowledged, "label");
        i18n("legal.termsLink").prefix(I18N_PREFIX_FORM).bindText(termsLink);
        i18n("legal.privacyLink").prefix(I18N_PREFIX_FORM).bindText(privacyLink);
    }

    /**
     * Every validation message is built inside a lambda, so it is translated when validation runs
     * rather than when the binder is set up.
     */
    private void configureBinder() {
        bindings.add(binder.forField(email)
                .asRequired((Serializable & ErrorMessageProvider) context -> i18n("validation.email.required").prefix(I18N_PREFIX_FORM).get())
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, String>) dto -> dto.getEmail(),
                        (Serializable & Setter<RegistrationRequestDto, String>) (dto, value) -> dto.setEmail(value)));
        bindings.add(binder.forField(name)
                .asRequired((Serializable & ErrorMessageProvider) context -> i18n("validation.name.required").prefix(I18N_PREFIX_FORM).get())
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, String>) dto -> dto.getName(),
                        (Serializable & Setter<RegistrationRequestDto, String>) (dto, value) -> dto.setName(value)));
        // Runs the required check first, then the shared password policy check, which receives the
        // already translated policy message.
        bindings.add(binder.forField(password)
                .asRequired((Serializable & ErrorMessageProvider) context -> i18n("validation.password.required").prefix(I18N_PREFIX_FORM)
                        .get())
                .withValidator((Serializable & Validator<String>) (value, context) -> PasswordPolicyFieldSupport
                        .validate(value, i18n("#user.validation.password.policy-violated").prefix("").get()))
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, String>) dto -> dto.getPassword(),
                        (Serializable & Setter<RegistrationRequestDto, String>) (dto, value) -> dto.setPassword(value)));
        // The repeated password is only validated, never stored on the DTO
        bindings.add(binder.forField(passwordRepeat)
                .asRequired((Serializable & ErrorMessageProvider) context -> i18n("validation.passwordRepeat.required")
                        .prefix(I18N_PREFIX_FORM).get())
                .withValidator(
                        (Serializable & SerializablePredicate<String>) value -> value.equals(password.getValue()),
                        (Serializable & ErrorMessageProvider) context -> i18n("validation.password.match").prefix(I18N_PREFIX_FORM).get())
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, String>) dto -> "",
                        (Serializable & Setter<RegistrationRequestDto, String>) (dto, value) -> {
                        }));
        // Country items are UIConstant values whose value holds a region code, which the label
        // generator reads.
        country.setItems(ConstantHelper.toList(AdminConstants.Country.class));
        // Turns a region code into its name in the UI language, e.g. "CH" with a German locale
        // gives "Schweiz"; a null code gives an empty label.
        country.setItemLabelGenerator((Serializable & ItemLabelGenerator<UIConstant>) item -> {
            String value = (String) item.getValue();
            return value != null ? Locale.of("", value).getDisplayCountry(UIContext.getLocale()) : "";
        });
        // The DTO stores only the code string. Reading back wraps the code in a new UIConstant
        // that uses it as both of its arguments.
        bindings.add(binder.forField(country)
                .asRequired((Serializable & ErrorMessageProvider) context -> i18n("validation.country.required").prefix(I18N_PREFIX_FORM)
                        .get())
                .withConverter((Serializable & SerializableFunction<UIConstant, String>) item -> (String) item.getValue(),
                        (Serializable & SerializableFunction<String, UIConstant>) value -> new UIConstant(value, value))
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, String>) dto -> dto.getCountry(),
                        (Serializable & Setter<RegistrationRequestDto, String>) (dto, value) -> dto.setCountry(value)));
        language.setItems(ConstantHelper.toList(AdminConstants.Language.class));
        // Shows a language tag as its language name in the UI locale, e.g. "de" shown to an
        // English user reads "German".
        language.setItemLabelGenerator((Serializable & ItemLabelGenerator<UIConstant>) item -> {
            String value = (String) item.getValue();
            return value != null ? Locale.forLanguageTag(value).getDisplayLanguage(UIContext.getLocale()) : "";
        });
        bindings.add(binder.forField(language)
                .asRequired((Serializable & ErrorMessageProvider) context -> i18n("validation.language.required").prefix(I18N_PREFIX_FORM)
                        .get())
                .withConverter((Serializable & SerializableFunction<UIConstant, String>) item -> (String) item.getValue(),
                        (Serializable & SerializableFunction<String, UIConstant>) value -> new UIConstant(value, value))
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, String>) dto -> dto.getLanguage(),
                        (Serializable & Setter<RegistrationRequestDto, String>) (dto, value) -> dto.setLanguage(value)));
        currency.setItems(Currency.values());
        // The label key is the lowercased constant name under user.currency., so a constant NAME
        // is looked up as user.currency.name.
        currency.setItemLabelGenerator((Serializable & ItemLabelGenerator<Currency>) item -> i18n(item.name().toLowerCase()).prefix("user.currency.").get());
        bindings.add(binder.forField(currency)
                .asRequired((Serializable & ErrorMessageProvider) context -> i18n("validation.currency.required").prefix(I18N_PREFIX_FORM)
                        .get())
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, Currency>) dto -> dto.getCurrency(),
                        (Serializable & Setter<RegistrationRequestDto, Currency>) (dto, value) -> dto.setCurrency(value)));
        // No required check: the group is preset to PERSONAL and offers only the two tenant types.
        bindings.add(binder.forField(isCompany)
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, TenantType>) dto -> dto.getType(),
                        (Serializable & Setter<RegistrationRequestDto, TenantType>) (dto, value) -> dto.setType(value)));
        // This validator stands in for the usual required check. An empty company name passes
        // unless BUSINESS is selected. For BUSINESS, null or whitespace-only input fails with the
        // translated message.
        Binder.Binding<RegistrationRequestDto, String> companyNameBinding = binder.forField(companyName)
                .asRequired((Serializable & Validator<String>) (value, context) -> {
                    if (TenantType.BUSINESS.equals(isCompany.getValue()) && (value == null || value.isBlank())) {
                        return ValidationResult.error(i18n("validation.companyName.required").prefix(I18N_PREFIX_FORM).get());
                    }
                    return ValidationResult.ok();
                })
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, String>) dto -> dto.getCompanyName(),
                        (Serializable & Setter<RegistrationRequestDto, String>) (dto, value) -> dto.setCompanyName(
                                TenantType.BUSINESS.equals(dto.getType()) ? value : null));
        // Forces the binding to count as applied at all times, even while the company name field
        // is hidden. Its validator and setter therefore always run, and the setter nulls the name
        // for personal registrations.
        companyNameBinding.setIsAppliedPredicate(
                (Serializable & SerializablePredicate<Binder.Binding<RegistrationRequestDto, String>>) binding -> true);
        bindings.add(companyNameBinding);
        // Legal checkboxes are only validated, never stored on the DTO
        bindings.add(binder.forField(termsAccepted)
                .withValidator(Boolean.TRUE::equals, (Serializable & ErrorMessageProvider) context -> i18n("validation.terms.required")
                        .prefix(I18N_PREFIX_FORM).get())
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, Boolean>) dto -> false,
                        (Serializable & Setter<RegistrationRequestDto, Boolean>) (dto, value) -> {
                        }));
        // Boolean.TRUE::equals rejects both false and null, so submission requires the box to be
        // checked. The getter returns false, so reading a bean always leaves the box unchecked.
        bindings.add(binder.forField(privacyAcknowledged)
                .withValidator(Boolean.TRUE::equals, (Serializable & ErrorMessageProvider) context -> i18n("validation.privacy.required")
                        .prefix(I18N_PREFIX_FORM).get())
                .bind(
                        (Serializable & ValueProvider<RegistrationRequestDto, Boolean>) dto -> false,
                        (Serializable & Setter<RegistrationRequestDto, Boolean>) (dto, value) -> {
                        }));
    }

    /**
     * The one Binder for this form; callers use it to validate and to read or write the DTO.
     */
    public Binder<RegistrationRequestDto> getBinder() {
        return binder;
    }

    public void showPasswordPolicyError() {
        // Marks the password field with the same policy message the password validator uses, so
        // both paths show the same text.
        PasswordPolicyFieldSupport.showPolicyError(password, i18n("#user.validation.password.policy-violated").prefix("").get());
    }

    /**
     * Package-private accessor to the password input.
     */
    PasswordField getPasswordField() {
        return password;
    }

}
