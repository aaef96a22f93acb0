/*
 * Builds a Vaadin editing form for a Persona, with personal, retirement and tax sections, and
 * switches between two modes with the referenceEditor flag. In reference mode the form adds
 * PersonaValidation checks, a tax help panel, a locale-aware helper text on the retirement mode,
 * length limits and "reference."-prefixed label keys. configureForm creates and places the
 * components, configureBinder maps them onto the persona and its tax data, translateForm sets
 * labels and re-sorts the combo boxes by their translated labels, and afterSetEntity decides
 * whether the optional tax section starts open. Every constructor stores referenceEditor and clock
 * before initialize() runs, and each of these hooks reads referenceEditor.
 */
package ch.horizon.ui.finance.form.persona;

import ch.horizon.core.model.Canton;
import ch.horizon.finance.model.pension.RetirementMode;
import ch.horizon.finance.model.persona.CivilStatus;
import ch.horizon.finance.model.persona.Gender;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.persona.PersonaValidation;
import ch.horizon.ui.base.form.DateFieldValidationSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;
import ch.horizon.ui.base.workbench.WorkbenchFieldHelp;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ErrorMessageProvider;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.Collator;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/**
 * Eingabeformular für Personadaten. BFS-Nummer und Konfession sitzen in
 * einem zugeklappten {@link #optionalTaxFields}-Bereich, der nur bei
 * vorhandenen Daten aufgeklappt wird.
 */
public class PersonaForm extends FlowWorkbenchEntityForm<Persona> {

	TextField firstName;
	ComboBox<Gender> gender;
	DatePicker birthDate;
	ComboBox<Canton> canton;
	TextField zipCode;
	IntegerField bfsNumber;
	BigDecimalField taxMultiplierCanton;
	BigDecimalField taxMultiplierMunicipality;
	TextField confessionType;

	ComboBox<RetirementMode> retirementMode;
	IntegerField targetRetirementAge;
	Checkbox selfEmployed;

	ComboBox<CivilStatus>  civilStatus;
	/**
	 * Collapsible block that holds bfsNumber and confessionType; afterSetEntity opens it only when
	 * the loaded persona already has one of these values.
	 */
	private Details optionalTaxFields;
	/**
	 * Created only in reference mode and null otherwise, so afterSetEntity checks it for null and
	 * translateForm uses it only under the same flag.
	 */
	private WorkbenchFieldHelp taxHelp;
	private Div sectionPersonal;
	private Div sectionTax;
	private Div sectionRetirement;

	private final boolean referenceEditor;
	/**
	 * Used only to get today's date for the birth date validator, so a fixed Clock pins "today"
	 * for that check.
	 */
	private final Clock clock;

	/**
	 * Defaults to the non-reference mode with the system clock.
	 */
	public PersonaForm() {
		this(false);
	}

	public PersonaForm(boolean referenceEditor) {
		this(referenceEditor, Clock.systemDefaultZone());
	}

	public PersonaForm(boolean referenceEditor, Clock clock) {
		super(Persona.class, "persona");
		this.referenceEditor = referenceEditor;
		this.clock = clock;
		initialize();
	}

	protected void configureForm() {
		// Persönliche Daten
		firstName = new TextField();
		firstName.setRequiredIndicatorVisible(true);
		gender = new ComboBox<>();
		gender.setItems(Gender.values());
		// The label key is the lowercased constant name with the "gender." prefix.
		gender.setItemLabelGenerator((Serializable & ItemLabelGenerator<Gender>) item -> i18n(item.name().toLowerCase()).prefix("gender.").get());
		birthDate = new DatePicker();
		canton = new ComboBox<>();
		canton.setItems(Canton.values());
		// A label is the constant name, a dash and the translation found under "global.canton."
		// plus the lowercased name, so the raw code stays visible next to the translation.
		canton.setItemLabelGenerator((Serializable & ItemLabelGenerator<Canton>) item -> item.name() + " - " + i18n(item.name().toLowerCase()).prefix("global.canton.").get());
		zipCode = new TextField();
		bfsNumber = new IntegerField();
		taxMultiplierCanton = new BigDecimalField();
		taxMultiplierCanton.setSuffixComponent(new Span("%"));
		taxMultiplierMunicipality = new BigDecimalField();
		taxMultiplierMunicipality.setSuffixComponent(new Span("%"));
		confessionType = new TextField();

		retirementMode = new ComboBox<>();
		retirementMode.setItems(RetirementMode.values());
		// The two modes read different key families: reference mode uses "retirementMode." with a
		// capital M in the key itself, and the other mode uses the lowercase "retirementmode."
		// prefix.
		retirementMode.setItemLabelGenerator((Serializable & ItemLabelGenerator<RetirementMode>)
				item -> referenceEditor
						? i18n("retirementMode." + item.name().toLowerCase()).get()
						: i18n(item.name().toLowerCase()).prefix("retirementmode.").get());
		targetRetirementAge = new IntegerField();
		// The 0 to 100 bounds form the field's default validator, which configureBinder applies
		// always outside reference mode and only for FIXED_AGE inside it;
		// translateNumericValidation supplies the messages.
		targetRetirementAge.setMin(0);
		targetRetirementAge.setMax(100);
		// The age field shows the required marker only in reference mode.
		targetRetirementAge.setRequiredIndicatorVisible(referenceEditor);
		selfEmployed = new Checkbox();

		civilStatus = new ComboBox<>();
		civilStatus.setItems(CivilStatus.values());
		civilStatus.setItemLabelGenerator((Serializable & ItemLabelGenerator<CivilStatus>) item -> i18n(item.name().toLowerCase()).prefix("civilstatus.").get());

		// The target age is shown only while FIXED_AGE is selected; other modes hide it.
		bindVisibility(retirementMode, targetRetirementAge,
		               selected -> RetirementMode.FIXED_AGE.equals(selected));

		configureWorkbenchLayout();
		sectionPersonal = createSectionLead("section.personal");
		sectionTax = createSectionLead("section.tax");
		sectionRetirement = createSectionLead("section.retirement");

		// Die Kennungen der kommunalen Steueranlage (BFS-Nummer, Konfession) sind
		// freiwillig und liegen in einem zugeklappten Bereich.
		optionalTaxFields = createOptionalFields(bfsNumber, confessionType);
		// Reference mode puts the tax help, spanning two columns, between the zip code and the
		// multipliers, and drops the "%" suffixes set above.
		if (referenceEditor) {
			taxHelp = new WorkbenchFieldHelp();
			setColspan(taxHelp, 2);
			taxMultiplierCanton.setSuffixComponent(null);
			taxMultiplierMunicipality.setSuffixComponent(null);
			initializeForm(
					sectionPersonal, firstName, birthDate, gender, civilStatus,
					sectionRetirement, selfEmployed, retirementMode, targetRetirementAge,
					sectionTax, canton, zipCode, taxHelp, taxMultiplierCanton,
					taxMultiplierMunicipality, optionalTaxFields
			);
		} else {
			// Same field order as the reference branch, without the tax help.
			initializeForm(
					sectionPersonal, firstName, birthDate, gender, civilStatus,
					sectionRetirement, selfEmployed, retirementMode, targetRetirementAge,
					sectionTax, canton, zipCode, taxMultiplierCanton,
					taxMultiplierMunicipality, optionalTaxFields
			);
		}
		// Runs after initializeForm, so the section and field classes land on components that are
		// already placed.
		configureVisualStructure();
		// The helper text depends on the selected mode, so it is bound to a computed signal
		// instead of being set once in translateForm.
		if (referenceEditor) {
			ValueSignal<RetirementMode> mode = valueSignal(retirementMode);
			Signal<Locale> locale = UIContext.localeSignal();
			// Calling locale.get() makes the locale a dependency, so a language switch recomputes
			// the text even when the mode is unchanged; FIXED_AGE picks the age help and every
			// other mode, including no selection, picks the wealth help.
			retirementMode.getElement().bindProperty("helperText", Signal.computed((SignalComputation<String> & Serializable) () -> {
				locale.get();
				return i18n(mode.get() == RetirementMode.FIXED_AGE
						? "retirementMode.help.age"
						: "retirementMode.help.wealth").get();
			}), null);
		}
	}

	@Override
	protected boolean useSubmitValidation() {
		return true;
	}

	/**
	 * Both this hook and useReferenceEditor return the constructor flag unchanged.
	 */
	protected boolean showWorkbenchEntityContext() {
		return referenceEditor;
	}

	protected boolean useReferenceEditor() {
		return referenceEditor;
	}

	@Override
	protected String getRequiredFieldsNote() {
		// Only reference mode replaces the inherited required-fields note.
		return referenceEditor ? i18n("required-note").get() : super.getRequiredFieldsNote();
	}

	@Override
	protected String getBackToListLabel() {
		return i18n("back-to-list").get();
	}

	@Override
	protected void afterSetEntity(Persona entity) {
		super.afterSetEntity(entity);
		// Collapses the tax help on every new entity so an opened explanation does not carry over
		// between personas.
		if (taxHelp != null) {
			taxHelp.setOpened(false);
		}
		// Opens the section when a BFS number is set or the confession text is non-blank; for
		// example a null number with confession "  " keeps it closed, and a null entity always
		// keeps it closed. For a non-null entity getTaxData() must not return null.
		optionalTaxFields.setOpened(entity != null
				&& (entity.getTaxData().getBfsNumber() != null
				|| (entity.getTaxData().getConfessionType() != null
				&& !entity.getTaxData().getConfessionType().isBlank())));
	}

	public String getI18nPrefix() {
		return "persona.form.";
	}

	@Override
	protected void translateForm(Binder<Persona> binder) {
		super.translateForm(binder);
		firstName.setLabel(i18n("firstName").get());
		gender.setLabel(i18n("gender").get());
		birthDate.setLabel(i18n("birthDate").get());
		birthDate.setPlaceholder(i18n("birthDate.placeholder").get());
		civilStatus.setLabel(i18n("civilStatus").get());
		// The canton, zip code, multiplier and target age labels use "reference." keys in
		// reference mode.
		canton.setLabel(i18n(referenceEditor ? "reference.canton" : "canton").get());
		zipCode.setLabel(i18n(referenceEditor ? "reference.zipCode" : "zipCode").get());
		bfsNumber.setLabel(i18n("bfsNumber").get());
		taxMultiplierCanton.setLabel(i18n(referenceEditor
				? "reference.taxMultiplierCanton" : "taxMultiplierCanton").get());
		taxMultiplierMunicipality.setLabel(i18n(referenceEditor
				? "reference.taxMultiplierMunicipality"
				: "taxMultiplierMunicipality").get());
		confessionType.setLabel(i18n("confessionType").get());
		selfEmployed.setLabel(i18n("isSelfEmployed").get());
		retirementMode.setLabel(i18n("retirementMode").get());
		targetRetirementAge.setLabel(i18n(referenceEditor
				? "reference.targetRetirementAge" : "targetRetirementAge").get());
		if (referenceEditor) {
			translateNumericValidation();
			// The 255-character limit matches the 255 passed into the too-long message here and in
			// validationResult.
			for (TextField field : new TextField[]{firstName, confessionType}) {
				field.setMaxLength(255);
				field.setI18n(new TextField.TextFieldI18n()
						.setMaxLengthErrorMessage(i18n("form.text.too-long")
								.prefix("global.")
								.params(255)
								.get()));
			}
			// Zip codes are limited to four characters, and the message reuses PersonaValidation's
			// zip code key with an empty prefix, just as validationResult looks up those keys.
			zipCode.setMaxLength(4);
			zipCode.setI18n(new TextField.TextFieldI18n()
					.setMaxLengthErrorMessage(
							i18n("persona.validation.zip-code").prefix("").get()));
			DateFieldValidationSupport.translate(birthDate,
					i18n("birthDate.required").get(),
					i18n("form.date.invalid").prefix("global.").get());
			gender.setHelperText(i18n("gender.help").get());
			// taxHelp is non-null here because the same flag created it in configureForm.
			taxHelp.setGuidance(i18n("reference.tax-help.title").get(),
					i18n("reference.tax-help.source").get(),
					i18n("reference.tax-help.manual").get());
		} else {
			zipCode.setHelperText(i18n("zipCode.help").get());
		}
		bfsNumber.setHelperText(i18n("bfsNumber.help").get());
		taxMultiplierCanton.setHelperText(i18n(referenceEditor
				? "reference.taxMultiplierCanton.help" : "taxMultiplierCanton.help").get());
		taxMultiplierMunicipality.setHelperText(i18n(referenceEditor
				? "reference.taxMultiplierMunicipality.help"
				: "taxMultiplierMunicipality.help").get());
		optionalTaxFields.setSummaryText(i18n("tax.optional").get());
		// Sorting runs after translation because the order follows the translated labels, so it
		// changes with the language.
		sortOptions(gender, Gender.values());
		sortOptions(civilStatus, CivilStatus.values());
		sortOptions(canton, Canton.values());
		sortOptions(retirementMode, RetirementMode.values());
		translateSectionLead(sectionPersonal,
				referenceEditor ? "reference.section.personal" : "section.personal");
		translateSectionLead(sectionTax,
				referenceEditor ? "reference.section.tax" : "section.tax");
		translateSectionLead(sectionRetirement,
				referenceEditor ? "reference.section.retirement" : "section.retirement");
	}

	/**
	 * Called only in reference mode, where the fields' own bad-input and range messages must be
	 * translated.
	 */
	private void translateNumericValidation() {
		String integerMessage = i18n("form.integer.invalid").prefix("global.").get();
		for (IntegerField field : new IntegerField[]{targetRetirementAge, bfsNumber}) {
			field.setI18n(new IntegerField.IntegerFieldI18n()
					.setBadInputErrorMessage(integerMessage));
		}
		// Both the minimum and the maximum violation show the same "targetRetirementAge.invalid"
		// text.
		targetRetirementAge.getI18n()
				.setMinErrorMessage(i18n("targetRetirementAge.invalid").get())
				.setMaxErrorMessage(i18n("targetRetirementAge.invalid").get());
		String numberMessage = i18n("form.number.invalid").prefix("global.").get();
		for (BigDecimalField field : new BigDecimalField[]{
				taxMultiplierCanton, taxMultiplierMunicipality}) {
			field.setI18n(new BigDecimalField.BigDecimalFieldI18n()
					.setBadInputErrorMessage(numberMessage));
		}
	}

	/**
	 * Keeps the current value, sorts the given values by their displayed label with a Collator for
	 * the form locale (German when none is set), replaces the items and selects the kept value
	 * again.
	 */
	private <T> void sortOptions(ComboBox<T> field, T[] values) {
		T selected = field.getValue();
		Locale locale = getLocale() != null ? getLocale() : Locale.GERMAN;
		Collator collator = Collator.getInstance(locale);
		// Reuses the field's own label generator, so the sort order is exactly what the user sees
		// in the list.
		Function<T, String> label = field.getItemLabelGenerator()::apply;
		field.setItems(Arrays.stream(values).sorted((left, right) ->
				collator.compare(label.apply(left), label.apply(right))).toList());
		field.setValue(selected);
	}

	@Override
	protected void configureBinder(Binder<Persona> binder) {
		super.configureBinder(binder);
		ErrorMessageProvider required = (Serializable & ErrorMessageProvider)
				context -> i18n("form.required").prefix("global.").get();

		// First name and birth date are bound in this method only in reference mode, with name and
		// date rules from PersonaValidation.
		if (referenceEditor) {
			binder.forField(firstName)
					.asRequired((Serializable & Validator<String>) (value, context) -> validationResult(PersonaValidation.nameError(value)))
					.bind("firstName");
			DateFieldValidationSupport.requiredBinding(binder, birthDate,
							(Serializable & ErrorMessageProvider) context -> i18n("birthDate.required").get())
					.withValidator((Serializable & Validator<LocalDate>) (value, context) -> validationResult(PersonaValidation.birthDateError(value, LocalDate.now(clock))))
					.bind("birthDate");
		}

		// Retirement mode is bound before the target age, and the age setter below reads the
		// persona's mode when it writes.
		binder.forField(retirementMode)
				.asRequired(required)
				.bind((Serializable & ValueProvider<Persona, RetirementMode>)
						persona -> persona.getRetirementMode(),
						(Serializable & Setter<Persona, RetirementMode>)
								(persona, value) -> persona.setRetirementMode(value));
		// The default validator is switched off in reference mode and applied by the first
		// validator only for FIXED_AGE, so an out-of-range age in a hidden field does not block
		// saving. The second validator passes the selected mode to
		// PersonaValidation.retirementAgeError.
		Binder.Binding<Persona, Integer> targetRetirementAgeBinding = binder.forField(targetRetirementAge)
				.withDefaultValidator(!referenceEditor)
				.withValidator((Serializable & Validator<Integer>) (value, context) ->
						referenceEditor && retirementMode.getValue() == RetirementMode.FIXED_AGE
								? targetRetirementAge.getDefaultValidator().apply(value, context)
								: ValidationResult.ok())
				.withValidator((Serializable & Validator<Integer>) (value, context) -> referenceEditor
						? validationResult(PersonaValidation.retirementAgeError(
						retirementMode.getValue(), value)) : ValidationResult.ok())
				.bind((Serializable & ValueProvider<Persona, Integer>)
						persona -> persona.getTargetRetirementAge(),
						(Serializable & Setter<Persona, Integer>)
								(persona, value) -> persona.setTargetRetirementAge(
										RetirementMode.FIXED_AGE.equals(persona.getRetirementMode()) ? value : null));
		// The predicate returns true for every state, so the binding counts as applied even while
		// bindVisibility hides the field.
		targetRetirementAgeBinding.setIsAppliedPredicate((Serializable & SerializablePredicate<Binder.Binding<Persona, Integer>>) binding -> true);

		binder.forField(civilStatus)
				.asRequired(required)
				.bind((Serializable & ValueProvider<Persona, CivilStatus>)
						persona -> persona.getCivilStatus(),
						(Serializable & Setter<Persona, CivilStatus>)
								(persona, value) -> persona.setCivilStatus(value));

		binder.forField(gender)
				.asRequired(required)
				.bind((Serializable & ValueProvider<Persona, Gender>)
						persona -> persona.getGender(),
						(Serializable & Setter<Persona, Gender>)
								(persona, value) -> persona.setGender(value));

		// Canton, zip code, BFS number, multipliers and confession live on the persona's tax data,
		// not on the persona itself.
		binder.forField(canton)
				.asRequired(required)
				.bind((Serializable & ValueProvider<Persona, Canton>)
						persona -> persona.getTaxData().getCanton(),
						(Serializable & Setter<Persona, Canton>)
								(persona, value) -> persona.getTaxData().setCanton(value));

		// The zip code and BFS number are optional in both modes and are checked by
		// PersonaValidation only in reference mode.
		binder.forField(zipCode)
				.withValidator((Serializable & Validator<String>) (value, context) -> referenceEditor
						? validationResult(PersonaValidation.zipCodeError(value)) : ValidationResult.ok())
				.bind((Serializable & ValueProvider<Persona, String>)
						persona -> persona.getTaxData().getZipCode(),
						(Serializable & Setter<Persona, String>)
								(persona, value) -> persona.getTaxData().setZipCode(value));

		binder.forField(bfsNumber)
				.withValidator((Serializable & Validator<Integer>) (value, context) -> referenceEditor
						? validationResult(PersonaValidation.bfsNumberError(value)) : ValidationResult.ok())
				.bind((Serializable & ValueProvider<Persona, Integer>)
						persona -> persona.getTaxData().getBfsNumber(),
						(Serializable & Setter<Persona, Integer>)
								(persona, value) -> persona.getTaxData().setBfsNumber(value));

		// Both tax multipliers are required in both modes; the range rule from PersonaValidation
		// applies only in reference mode.
		binder.forField(taxMultiplierCanton)
				.asRequired(required)
				.withValidator((Serializable & Validator<BigDecimal>) (value, context) -> referenceEditor
						? validationResult(PersonaValidation.taxMultiplierError(value)) : ValidationResult.ok())
				.bind((Serializable & ValueProvider<Persona, BigDecimal>)
						persona -> persona.getTaxData().getTaxMultiplierCanton(),
						(Serializable & Setter<Persona, BigDecimal>)
								(persona, value) -> persona.getTaxData().setTaxMultiplierCanton(value));

		binder.forField(taxMultiplierMunicipality)
				.asRequired(required)
				.withValidator((Serializable & Validator<BigDecimal>) (value, context) -> referenceEditor
						? validationResult(PersonaValidation.taxMultiplierError(value)) : ValidationResult.ok())
				.bind((Serializable & ValueProvider<Persona, BigDecimal>)
						persona -> persona.getTaxData().getTaxMultiplierMunicipality(),
						(Serializable & Setter<Persona, BigDecimal>)
								(persona, value) -> persona.getTaxData().setTaxMultiplierMunicipality(value));

		// Confession is optional, and in reference mode it goes through the generic text check,
		// whose length error validationResult rewrites.
		binder.forField(confessionType)
				.withValidator((Serializable & Validator<String>) (value, context) -> referenceEditor
						? validationResult(PersonaValidation.textError(value)) : ValidationResult.ok())
				.bind((Serializable & ValueProvider<Persona, String>)
						persona -> persona.getTaxData().getConfessionType(),
						(Serializable & Setter<Persona, String>)
								(persona, value) -> persona.getTaxData().setConfessionType(value));
	}

	/**
	 * An empty Optional becomes ok. In reference mode the text-length key is replaced by the
	 * global too-long message with 255 as its parameter, so it matches the TextField limit. Any
	 * other key is looked up with an empty prefix instead of the form prefix.
	 */
	private ValidationResult validationResult(Optional<String> error) {
		return error.map(key -> ValidationResult.error(referenceEditor
				&& "persona.validation.text-length".equals(key)
				? i18n("form.text.too-long").prefix("global.")
					.params(255).get()
				: i18n(key).prefix("").get())).orElseGet(ValidationResult::ok);
	}

	/**
	 * Each section lead gets its section styling; firstName gets the primary field class, and the
	 * self-employed checkbox gets the checkbox class and spans two columns.
	 */
	private void configureVisualStructure() {
		configureSection(sectionPersonal);
		configureSection(sectionTax);
		configureSection(sectionRetirement);
		addPrimaryFieldClass(firstName);
		addFieldClass(gender);
		addFieldClass(birthDate);
		addFieldClass(civilStatus);
		addFieldClass(canton);
		addFieldClass(zipCode);
		addFieldClass(bfsNumber);
		addFieldClass(taxMultiplierCanton);
		addFieldClass(taxMultiplierMunicipality);
		addFieldClass(confessionType);
		addCheckboxClass(selfEmployed);
		addSpan2Class(selfEmployed);
		addFieldClass(retirementMode);
		addFieldClass(targetRetirementAge);
		// The action bar is configured last, after all sections and fields have their classes.
		configureWorkbenchActionBar();
	}

}
