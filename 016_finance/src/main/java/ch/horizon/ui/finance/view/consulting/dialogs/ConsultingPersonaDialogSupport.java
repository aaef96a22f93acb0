/*
 * Builds and runs the Vaadin dialogs that create, edit and remove a persona inside a consulting
 * case. createFields fills ten input components from a Persona and its tax data. form lays those
 * components out, and validate checks the required ones. write copies the values back onto the
 * same Persona. submit joins these steps in a click listener that calls the create or update
 * action with the case's active projection id. Handler stores all label resolvers, actions and
 * completions once, so callers only pass a case and a persona, and removal goes through a confirm
 * dialog that calls removeAction with the projection id and the persona id.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.core.model.Canton;
import ch.horizon.finance.model.pension.RetirementMode;
import ch.horizon.finance.model.persona.Gender;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Holds only static helpers plus the PersonaFields record and the Handler class; the private
 * constructor keeps it from being instantiated.
 */
public final class ConsultingPersonaDialogSupport {

    private ConsultingPersonaDialogSupport() {
    }

    /**
     * Adapts a Chrome into the dialog factory and footer configurer through method references,
     * then delegates to the overload below, so both entry points build an identical Handler.
     */
    public static Handler handler(
        ConsultingDialogChromeSupport.Chrome chrome,
        Function<String, String> labelResolver,
        Function<Gender, String> genderLabelResolver,
        Function<ch.horizon.finance.model.persona.CivilStatus, String> civilStatusLabelResolver,
        Function<RetirementMode, String> retirementModeLabelResolver,
        Function<Canton, String> cantonLabelResolver,
        BiFunction<Long, Persona, ConsultingCockpitCase> updateAction,
        BiFunction<Long, Persona, ConsultingCockpitCase> createAction,
        BiFunction<Long, Long, ConsultingCockpitCase> removeAction,
        ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
        BiConsumer<ConsultingCockpitCase, String> removeCompletion
    ) {
        return handler(
            chrome::dialog,
            chrome::addFooter,
            labelResolver,
            genderLabelResolver,
            civilStatusLabelResolver,
            retirementModeLabelResolver,
            cantonLabelResolver,
            updateAction,
            createAction,
            removeAction,
            saveCompletion,
            removeCompletion
        );
    }

    /**
     * Takes the dialog factory and footer configurer directly instead of through a Chrome, and
     * passes every argument unchanged to the private Handler constructor.
     */
    public static Handler handler(
        ConsultingCaseDialogSupport.DialogFactory dialogFactory,
        ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
        Function<String, String> labelResolver,
        Function<Gender, String> genderLabelResolver,
        Function<ch.horizon.finance.model.persona.CivilStatus, String> civilStatusLabelResolver,
        Function<RetirementMode, String> retirementModeLabelResolver,
        Function<Canton, String> cantonLabelResolver,
        BiFunction<Long, Persona, ConsultingCockpitCase> updateAction,
        BiFunction<Long, Persona, ConsultingCockpitCase> createAction,
        BiFunction<Long, Long, ConsultingCockpitCase> removeAction,
        ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
        BiConsumer<ConsultingCockpitCase, String> removeCompletion
    ) {
        return new Handler(
            dialogFactory,
            footerConfigurer,
            labelResolver,
            genderLabelResolver,
            civilStatusLabelResolver,
            retirementModeLabelResolver,
            cantonLabelResolver,
            updateAction,
            createAction,
            removeAction,
            saveCompletion,
            removeCompletion
        );
    }

    /**
     * Requires a non-null persona whose getTaxData() is non-null, because canton, multipliers and
     * zip code are read from it with no null check. Each label comes from labelResolver by message
     * key, and each enum combo lists all values of its enum, labelled through the matching
     * resolver.
     */
    public static PersonaFields createFields(
        Persona persona,
        Function<String, String> labelResolver,
        Function<Gender, String> genderLabelResolver,
        Function<ch.horizon.finance.model.persona.CivilStatus, String> civilStatusLabelResolver,
        Function<RetirementMode, String> retirementModeLabelResolver,
        Function<Canton, String> cantonLabelResolver
    ) {
        TextField firstName = new TextField(labelResolver.apply("personas.form.first-name"));
        // The required indicator is only visual here; the rule is enforced by validate, which is
        // called from the submit listener.
        firstName.setRequiredIndicatorVisible(true);
        // Vaadin TextField rejects a null value, so a missing first name is shown as an empty
        // string; write trims it again when saving.
        firstName.setValue(persona.getFirstName() != null ? persona.getFirstName() : "");
        firstName.setWidthFull();

        DatePicker birthDate = new DatePicker(labelResolver.apply("personas.form.birth-date"));
        birthDate.setRequiredIndicatorVisible(true);
        // A null birth date leaves the picker empty, and validate will then flag it on submit.
        birthDate.setValue(persona.getBirthDate());
        birthDate.setWidthFull();

        ComboBox<Gender> gender = new ComboBox<>(labelResolver.apply("personas.form.gender"));
        gender.setRequiredIndicatorVisible(true);
        gender.setItems(Gender.values());
        gender.setItemLabelGenerator(genderLabelResolver::apply);
        gender.setValue(persona.getGender());
        gender.setWidthFull();

        ComboBox<ch.horizon.finance.model.persona.CivilStatus> civilStatus = new ComboBox<>(labelResolver.apply("personas.form.civil-status"));
        civilStatus.setRequiredIndicatorVisible(true);
        civilStatus.setItems(ch.horizon.finance.model.persona.CivilStatus.values());
        civilStatus.setItemLabelGenerator(civilStatusLabelResolver::apply);
        civilStatus.setValue(persona.getCivilStatus());
        civilStatus.setWidthFull();

        ComboBox<RetirementMode> retirementMode = new ComboBox<>(labelResolver.apply("personas.form.retirement-mode"));
        retirementMode.setRequiredIndicatorVisible(true);
        retirementMode.setItems(RetirementMode.values());
        retirementMode.setItemLabelGenerator(retirementModeLabelResolver::apply);
        retirementMode.setValue(persona.getRetirementMode());
        retirementMode.setWidthFull();

        // Not marked required and not checked by validate, so an empty field passes and write
        // stores null as the target retirement age.
        IntegerField targetRetirementAge = new IntegerField(labelResolver.apply("personas.form.target-retirement-age"));
        // The 0 to 100 bounds are set on the field itself; the validate and write methods here do
        // not check them again.
        targetRetirementAge.setMin(0);
        targetRetirementAge.setMax(100);
        targetRetirementAge.setValue(persona.getTargetRetirementAge());
        targetRetirementAge.setWidthFull();

        ComboBox<Canton> canton = new ComboBox<>(labelResolver.apply("personas.form.canton"));
        canton.setRequiredIndicatorVisible(true);
        canton.setItems(Canton.values());
        canton.setItemLabelGenerator(cantonLabelResolver::apply);
        // Canton and both tax multipliers come from the persona's tax data, not from the persona
        // itself, and write sends them back to the same object.
        canton.setValue(persona.getTaxData().getCanton());
        canton.setWidthFull();

        BigDecimalField taxMultiplierCanton = new BigDecimalField(labelResolver.apply("personas.form.tax-multiplier-canton"));
        taxMultiplierCanton.setRequiredIndicatorVisible(true);
        taxMultiplierCanton.setValue(persona.getTaxData().getTaxMultiplierCanton());
        taxMultiplierCanton.setWidthFull();

        BigDecimalField taxMultiplierMunicipality = new BigDecimalField(labelResolver.apply("personas.form.tax-multiplier-municipality"));
        taxMultiplierMunicipality.setRequiredIndicatorVisible(true);
        taxMultiplierMunicipality.setValue(persona.getTaxData().getTaxMultiplierMunicipality());
        taxMultiplierMunicipality.setWidthFull();

        // Optional field, with no required indicator and no validation entry; a null zip code is
        // shown as an empty string because TextField does not accept null.
        TextField zipCode = new TextField(labelResolver.apply("personas.form.zip-code"));
        zipCode.setValue(persona.getTaxData().getZipCode() != null ? persona.getTaxData().getZipCode() : "");
        zipCode.setWidthFull();

        return new PersonaFields(
            firstName,
            birthDate,
            gender,
            civilStatus,
            retirementMode,
            targetRetirementAge,
            canton,
            taxMultiplierCanton,
            taxMultiplierMunicipality,
            zipCode
        );
    }

    /**
     * Lays out first name on its own line, then three rows (birth date and gender; civil status,
     * retirement mode and target age; canton and both multipliers), then zip code, with no padding
     * and full width.
     */
    public static VerticalLayout form(PersonaFields fields) {
        VerticalLayout form = new VerticalLayout(
            fields.firstName(),
            formRow(fields.birthDate(), fields.gender()),
            formRow(fields.civilStatus(), fields.retirementMode(), fields.targetRetirementAge()),
            formRow(fields.canton(), fields.taxMultiplierCanton(), fields.taxMultiplierMunicipality()),
            fields.zipCode()
        );
        form.setPadding(false);
        form.setSpacing(true);
        form.setWidthFull();
        return form;
    }

    /**
     * Mutates the given persona and its tax data in place rather than building a copy. It runs
     * after validate, but only the required fields are guaranteed non-empty at that point.
     */
    public static void write(Persona persona, PersonaFields fields) {
        // The first name is trimmed, so "  Anna " is stored as "Anna"; the null guard keeps trim
        // from throwing.
        persona.setFirstName(fields.firstName().getValue() != null ? fields.firstName().getValue().trim() : null);
        persona.setBirthDate(fields.birthDate().getValue());
        persona.setGender(fields.gender().getValue());
        persona.setCivilStatus(fields.civilStatus().getValue());
        persona.setRetirementMode(fields.retirementMode().getValue());
        persona.setTargetRetirementAge(fields.targetRetirementAge().getValue());

        // The tax data object is fetched again for each setter, so the values land on whatever
        // getTaxData() returns at this moment.
        persona.getTaxData().setCanton(fields.canton().getValue());
        persona.getTaxData().setTaxMultiplierCanton(fields.taxMultiplierCanton().getValue());
        persona.getTaxData().setTaxMultiplierMunicipality(fields.taxMultiplierMunicipality().getValue());
        // Blank input is stored as null, not as an empty string: "   " becomes null and " 8001 "
        // becomes "8001".
        persona.getTaxData().setZipCode(fields.zipCode().getValue() != null && !fields.zipCode().getValue().isBlank() ? fields.zipCode().getValue().trim() : null);
    }

    /**
     * Calls requireValue for all eight required fields and returns true only if every call passed.
     * Target retirement age and zip code are not checked.
     */
    public static boolean validate(PersonaFields fields, Function<String, String> messageResolver) {
        boolean valid = true;
        // The non-short-circuit &= makes every requireValue call run even after one fails, so all
        // missing fields are flagged in one pass. For example, with first name and canton empty,
        // both calls return false, the other six still run, and the result is false.
        valid &= ConsultingDialogValidationSupport.requireValue(fields.firstName(), "personas.validation.first-name-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(fields.birthDate(), "personas.validation.birth-date-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(fields.gender(), "personas.validation.gender-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(fields.civilStatus(), "personas.validation.civil-status-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(fields.retirementMode(), "personas.validation.retirement-mode-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(fields.canton(), "personas.validation.canton-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(fields.taxMultiplierCanton(), "personas.validation.tax-multiplier-canton-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(
            fields.taxMultiplierMunicipality(),
            "personas.validation.tax-multiplier-municipality-required",
            messageResolver
        );
        return valid;
    }

    /**
     * Maps the field names that focusField can receive to their components, covering all ten
     * fields. Map.ofEntries gives an immutable map and throws on a duplicate key or null
     * component.
     */
    public static Map<String, Component> focusFields(PersonaFields fields) {
        return Map.ofEntries(
            Map.entry("firstName", fields.firstName()),
            Map.entry("birthDate", fields.birthDate()),
            Map.entry("gender", fields.gender()),
            Map.entry("civilStatus", fields.civilStatus()),
            Map.entry("retirementMode", fields.retirementMode()),
            Map.entry("targetRetirementAge", fields.targetRetirementAge()),
            Map.entry("canton", fields.canton()),
            Map.entry("taxMultiplierCanton", fields.taxMultiplierCanton()),
            Map.entry("taxMultiplierMunicipality", fields.taxMultiplierMunicipality()),
            Map.entry("zipCode", fields.zipCode())
        );
    }

    /**
     * Returns a primary button whose label key depends on editMode; the click listener does
     * validate, then write, then the create or update action, then saveCompletion, in that order.
     */
    public static Button submit(
        ConsultingCockpitCase consultingCase,
        Persona persona,
        boolean editMode,
        PersonaFields fields,
        BiFunction<Long, Persona, ConsultingCockpitCase> updateAction,
        BiFunction<Long, Persona, ConsultingCockpitCase> createAction,
        Function<String, String> labelResolver,
        BiConsumer<ConsultingCockpitCase, String> saveCompletion
    ) {
        Button submit = ConsultingDialogChromeSupport.primaryButton(editMode ? "personas.edit.submit" : "personas.create.submit", VaadinIcon.CHECK, labelResolver);
        submit.addClickListener(event -> {
            // On failed validation the listener returns before write, so the persona keeps its
            // earlier values and no action or completion runs.
            if (!validate(fields, labelResolver)) {
                return;
            }

            // write runs before the action so the action receives the form values; in edit mode
            // this is the caller's own Persona object, so it is already changed when the action is
            // called.
            write(persona, fields);
            // Both actions get the case's active projection id; editMode alone picks update for an
            // existing persona or create for a new one.
            ConsultingCockpitCase savedCase = editMode
                ? updateAction.apply(consultingCase.activeProjectionId(), persona)
                : createAction.apply(consultingCase.activeProjectionId(), persona);
            // The completion receives the case returned by the action and a notification key that
            // matches the mode, updated or created.
            saveCompletion.accept(savedCase, editMode ? "personas.notification.updated" : "personas.notification.created");
        });
        return submit;
    }

    /**
     * A null existingPersona selects create mode with a fresh Persona, so new Persona() must
     * supply non-null tax data for createFields to read. The dialog is passed in already built,
     * and footerConfigurer decides where the submit button goes.
     */
    public static void openPersonaDialog(
        ConsultingCockpitCase consultingCase,
        Persona existingPersona,
        Dialog dialog,
        String focusField,
        Function<String, String> labelResolver,
        Function<Gender, String> genderLabelResolver,
        Function<ch.horizon.finance.model.persona.CivilStatus, String> civilStatusLabelResolver,
        Function<RetirementMode, String> retirementModeLabelResolver,
        Function<Canton, String> cantonLabelResolver,
        BiFunction<Long, Persona, ConsultingCockpitCase> updateAction,
        BiFunction<Long, Persona, ConsultingCockpitCase> createAction,
        BiConsumer<ConsultingCockpitCase, String> saveCompletion,
        Consumer<Button> footerConfigurer
    ) {
        boolean editMode = existingPersona != null;
        Persona persona = editMode ? existingPersona : new Persona();

        PersonaFields fields = createFields(
            persona,
            labelResolver,
            genderLabelResolver,
            civilStatusLabelResolver,
            retirementModeLabelResolver,
            cantonLabelResolver
        );
        VerticalLayout form = form(fields);
        if (editMode) {
            // The shared data scope notice is added to the form only when an existing persona is
            // being edited.
            ConsultingDialogLifecycleSupport.showSharedDataScope(form, labelResolver);
        }
        Button submit = submit(consultingCase, persona, editMode, fields, updateAction, createAction, labelResolver, saveCompletion);

        // The form is added and the footer configured before open, so the dialog shows complete
        // content.
        dialog.add(form);
        footerConfigurer.accept(submit);
        dialog.open();
        // Focus is requested after the dialog opens, with firstName as the default target and the
        // name-to-component map used to resolve focusField.
        ConsultingDialogLifecycleSupport.focusField(focusField, fields.firstName(), focusFields(fields));
    }

    /**
     * Returns the confirm dialog without opening it, so the caller chooses when to open it; the
     * confirm callback runs only if the user confirms.
     */
    public static Dialog removeConfirm(
        ConsultingCockpitCase consultingCase,
        Persona persona,
        BiFunction<Long, Long, ConsultingCockpitCase> removeAction,
        Function<String, String> labelResolver,
        BiConsumer<ConsultingCockpitCase, String> removeCompletion
    ) {
        return ConsultingDialogChromeSupport.confirmDialog(
            "personas.remove.dialog.title",
            "personas.remove.dialog.message",
            "personas.remove.confirm",
            "delete.cancel",
            labelResolver,
            () -> {
                // Removal is addressed by the active projection id together with persona.getId(),
                // so the persona must already have an id.
                ConsultingCockpitCase savedCase = removeAction.apply(consultingCase.activeProjectionId(), persona.getId());
                removeCompletion.accept(savedCase, "personas.notification.removed");
            }
        );
    }

    /**
     * Gives every component flex grow 1 so the row's width is split evenly among them, whether the
     * row holds two or three fields.
     */
    private static HorizontalLayout formRow(com.vaadin.flow.component.Component... components) {
        HorizontalLayout row = new HorizontalLayout(components);
        row.setWidthFull();
        row.setPadding(false);
        row.setFlexGrow(1, components);
        return row;
    }

    /**
     * Groups the ten input components so that form, validate, write and focusFields all work on
     * the same instances created by createFields.
     */
    public record PersonaFields(
        TextField firstName,
        DatePicker birthDate,
        ComboBox<Gender> gender,
        ComboBox<ch.horizon.finance.model.persona.CivilStatus> civilStatus,
        ComboBox<RetirementMode> retirementMode,
        IntegerField targetRetirementAge,
        ComboBox<Canton> canton,
        BigDecimalField taxMultiplierCanton,
        BigDecimalField taxMultiplierMunicipality,
        TextField zipCode
    ) {
    }

    /**
     * Built only by the static handler factories. It stores every resolver, action and completion,
     * so callers open dialogs by passing just a case and a persona.
     */
    public static final class Handler {
        private final ConsultingCaseDialogSupport.DialogFactory dialogFactory;
        private final ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer;
        private final Function<String, String> labelResolver;
        private final Function<Gender, String> genderLabelResolver;
        private final Function<ch.horizon.finance.model.persona.CivilStatus, String> civilStatusLabelResolver;
        private final Function<RetirementMode, String> retirementModeLabelResolver;
        private final Function<Canton, String> cantonLabelResolver;
        private final BiFunction<Long, Persona, ConsultingCockpitCase> updateAction;
        private final BiFunction<Long, Persona, ConsultingCockpitCase> createAction;
        private final BiFunction<Long, Long, ConsultingCockpitCase> removeAction;
        /**
         * Unlike removeCompletion, this completion also receives the dialog, which
         * openPersonaDialog supplies through a lambda.
         */
        private final ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion;
        private final BiConsumer<ConsultingCockpitCase, String> removeCompletion;

        private Handler(
            ConsultingCaseDialogSupport.DialogFactory dialogFactory,
            ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
            Function<String, String> labelResolver,
            Function<Gender, String> genderLabelResolver,
            Function<ch.horizon.finance.model.persona.CivilStatus, String> civilStatusLabelResolver,
            Function<RetirementMode, String> retirementModeLabelResolver,
            Function<Canton, String> cantonLabelResolver,
            BiFunction<Long, Persona, ConsultingCockpitCase> updateAction,
            BiFunction<Long, Persona, ConsultingCockpitCase> createAction,
            BiFunction<Long, Long, ConsultingCockpitCase> removeAction,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
            BiConsumer<ConsultingCockpitCase, String> removeCompletion
        ) {
            this.dialogFactory = dialogFactory;
            this.footerConfigurer = footerConfigurer;
            this.labelResolver = labelResolver;
            this.genderLabelResolver = genderLabelResolver;
            this.civilStatusLabelResolver = civilStatusLabelResolver;
            this.retirementModeLabelResolver = retirementModeLabelResolver;
            this.cantonLabelResolver = cantonLabelResolver;
            this.updateAction = updateAction;
            this.createAction = createAction;
            this.removeAction = removeAction;
            this.saveCompletion = saveCompletion;
            this.removeCompletion = removeCompletion;
        }

        public void openPersonaDialog(ConsultingCockpitCase consultingCase, Persona existingPersona) {
            // Opens the dialog with no focus field, passing null.
            openPersonaDialog(consultingCase, existingPersona, null);
        }

        public void openPersonaDialog(ConsultingCockpitCase consultingCase, Persona existingPersona, String focusField) {
            boolean editMode = existingPersona != null;
            // The title key depends on whether an existing persona is given, and the dialog width
            // is always MD.
            Dialog dialog = dialogFactory.create(editMode ? "personas.edit.dialog.title" : "personas.create.dialog.title", ConsultingDialogChromeSupport.Width.MD);
            // Binds the new dialog into two lambdas: the save completion receives the dialog along
            // with the saved case, and the footer configurer places the submit button on that
            // dialog.
            ConsultingPersonaDialogSupport.openPersonaDialog(
                consultingCase,
                existingPersona,
                dialog,
                focusField,
                labelResolver,
                genderLabelResolver,
                civilStatusLabelResolver,
                retirementModeLabelResolver,
                cantonLabelResolver,
                updateAction,
                createAction,
                (savedCase, notificationKey) -> saveCompletion.complete(dialog, savedCase, notificationKey),
                submit -> footerConfigurer.configure(dialog, submit)
            );
        }

        public void openRemovePersonaDialog(ConsultingCockpitCase consultingCase, Persona persona) {
            // Builds the confirm dialog with the stored remove action and completion, then opens
            // it at once.
            removeConfirm(
                consultingCase,
                persona,
                removeAction,
                labelResolver,
                removeCompletion
            ).open();
        }
    }
}
