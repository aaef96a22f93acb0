/*
 * Builds the edit form for a RealEstate and binds it, with one of two layouts fixed by a
 * constructor flag. configureForm creates every input and then either places them in one flat
 * sequence under section leads or groups them into collapsible Details blocks with only name and
 * market value visible. translateForm fills labels and summaries from message keys.
 * configureBinder maps each input to a RealEstate getter and setter pair, two of them through the
 * nested imputed rental escalation object. The constructor stores the flag and the persona
 * provider before calling initialize(), and configureForm reads both.
 */
package ch.horizon.ui.finance.form.property;

import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ErrorMessageProvider;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Edit form for a RealEstate whose field set stays the same in both layouts; only their grouping,
 * spans and percent suffixes differ.
 */
public class RealEstateForm extends FlowWorkbenchEntityForm<RealEstate> {

  /**
   * Package-private inputs; each is null until configureForm creates it, and configureBinder and
   * translateForm dereference them without checks.
   */
  TextField name;
  TextArea description;
  BigDecimalField marketValue;
  BigDecimalField imputedRentalValue;
  Checkbox rentInflationLinked;
  BigDecimalField rentGrowthRate;
  BigDecimalField maintenanceCostRate;
  ComboBox<Persona> owner;
  BigDecimalField mortgageAmount;
  BigDecimalField mortgageInterestRate;
  BigDecimalField amortizationRate;
  BigDecimalField stressInterestRate;
  BigDecimalField purchasePrice;
  DatePicker purchaseDate;

  /**
   * Source for the owner combo box; its String filter type lets the combo pass typed text through
   * as the query filter.
   */
  private final DataProvider<Persona, String> personaDataProvider;
  /**
   * Chooses between the collapsible layout (true) and the flat layout (false); it is final, so the
   * layout cannot change after construction.
   */
  private final boolean referenceEditor;
  /**
   * The four Details blocks are created only when referenceEditor is true and stay null in the
   * flat layout.
   */
  private Details optionalDetails;
  private Details incomeDetails;
  private Details mortgageDetails;
  private Details purchaseDetails;
  /**
   * Section lead Divs are created in both layouts; in the collapsible layout three of them become
   * the first child of their Details block.
   */
  private Div sectionBasics;
  private Div sectionIncomeCosts;
  private Div sectionMortgage;
  private Div sectionPurchase;

  /**
   * Defaults to the flat layout.
   */
  public RealEstateForm(DataProvider<Persona, String> personaDataProvider) {
    this(personaDataProvider, false);
  }

  public RealEstateForm(DataProvider<Persona, String> personaDataProvider, boolean referenceEditor) {
    super(RealEstate.class, "realestate");
    this.referenceEditor = referenceEditor;
    this.personaDataProvider = personaDataProvider;
    initialize();
  }

  protected boolean useReferenceEditor() {
    return referenceEditor;
  }

  /**
   * Returns the same flag as useReferenceEditor, so the entity context is shown exactly when the
   * collapsible layout is used.
   */
  protected boolean showWorkbenchEntityContext() {
    return referenceEditor;
  }

  @Override
  protected String getBackToListLabel() {
    return i18n("back-to-list").get();
  }

  protected void configureForm() {
    name = new TextField();
    description = new TextArea();

    // Only the CHF amount fields get the Swiss locale; the percentage fields keep the default
    // locale for parsing and formatting.
    marketValue = new BigDecimalField(); marketValue.setLocale(FormatUtil.getSwissLocale());
    marketValue.setSuffixComponent(new Span("CHF"));

    imputedRentalValue = new BigDecimalField(); imputedRentalValue.setLocale(FormatUtil.getSwissLocale());
    imputedRentalValue.setSuffixComponent(new Span("CHF"));
    rentInflationLinked = new Checkbox();
    rentGrowthRate = new BigDecimalField(); rentGrowthRate.setSuffixComponent(new Span("%"));
    maintenanceCostRate = new BigDecimalField(); maintenanceCostRate.setSuffixComponent(new Span("%"));

    owner = new ComboBox<>();
    owner.setItems(personaDataProvider);
    // The intersection cast makes the method reference serializable, so the combo box's label
    // generator can be serialized with the component.
    owner.setItemLabelGenerator((ItemLabelGenerator<Persona> & Serializable) Persona::getLabel);

    mortgageAmount = new BigDecimalField(); mortgageAmount.setLocale(FormatUtil.getSwissLocale());
    mortgageAmount.setSuffixComponent(new Span("CHF"));
    mortgageInterestRate = new BigDecimalField(); mortgageInterestRate.setSuffixComponent(new Span("%"));
    amortizationRate = new BigDecimalField(); amortizationRate.setSuffixComponent(new Span("%"));
    stressInterestRate = new BigDecimalField(); stressInterestRate.setSuffixComponent(new Span("%"));

    purchasePrice = new BigDecimalField(); purchasePrice.setLocale(FormatUtil.getSwissLocale());
    purchasePrice.setSuffixComponent(new Span("CHF"));
    purchaseDate = new DatePicker();
    configureWorkbenchLayout();
    sectionBasics = createSectionLead("section.basics");
    sectionIncomeCosts = createSectionLead("section.income-costs");
    sectionMortgage = createSectionLead("section.mortgage");
    sectionPurchase = createSectionLead("section.purchase");

    // In the collapsible layout, name and market value are marked required and stay outside every
    // Details block; all other inputs are folded away.
    if (referenceEditor) {
      name.setRequiredIndicatorVisible(true);
      marketValue.setRequiredIndicatorVisible(true);

      // optionalDetails gets no section lead, unlike the three blocks below, which each start with
      // their section Div.
      optionalDetails = createOptionalFields(owner, description);
      incomeDetails = createOptionalFields(sectionIncomeCosts, imputedRentalValue, rentInflationLinked, rentGrowthRate, maintenanceCostRate);
      mortgageDetails = createOptionalFields(sectionMortgage, mortgageAmount, mortgageInterestRate, amortizationRate,
          stressInterestRate);
      purchaseDetails = createOptionalFields(sectionPurchase, purchasePrice, purchaseDate);
      // Section leads, the description and the checkbox span both columns inside each details block
      for (Details details : new Details[] {optionalDetails, incomeDetails, mortgageDetails, purchaseDetails}) {
        // Only content that is a FormLayout is adjusted; any other component inside a Details
        // block is skipped.
        details.getContent().filter(FormLayout.class::isInstance).map(FormLayout.class::cast).forEach(content -> {
          for (Component child : content.getChildren().toList()) {
            if (child instanceof Div || child == description || child == rentInflationLinked) {
              content.setColspan(child, 2);
            }
          }
        });
      }

      // Puts just the basics lead, name, market value and the four Details blocks at the top
      // level, and gives name and market value a full row each.
      initializeForm(sectionBasics, name, marketValue, optionalDetails, incomeDetails, mortgageDetails, purchaseDetails);
      setColspan(name, 2);
      setColspan(marketValue, 2);

      // Drops the percent suffixes set above, so in this layout only the CHF amount fields keep a
      // unit suffix.
      for (BigDecimalField field : new BigDecimalField[] {rentGrowthRate, maintenanceCostRate, mortgageInterestRate,
          amortizationRate, stressInterestRate}) {
        field.setSuffixComponent(null);
      }
    } else {
      // Flat layout: every input follows its section lead in one sequence, with owner placed
      // between name and market value.
      initializeForm(sectionBasics, name, owner, marketValue, description, sectionIncomeCosts, imputedRentalValue,
          rentInflationLinked, rentGrowthRate, maintenanceCostRate, sectionMortgage, mortgageAmount, mortgageInterestRate,
          amortizationRate, stressInterestRate, sectionPurchase, purchasePrice, purchaseDate);
    }

    // Runs in both layouts after placement, so the styling classes apply to whichever arrangement
    // was built.
    configureVisualStructure();
  }

  @Override
  protected void translateForm(Binder<RealEstate> binder) {
    // The base translation runs before the field labels are set.
    super.translateForm(binder);
    name.setLabel(i18n("name").get());
    description.setLabel(i18n("description").get());
    marketValue.setLabel(i18n("marketValue").get());
    imputedRentalValue.setLabel(i18n("imputedRentalValue").get());
    rentInflationLinked.setLabel(i18n("rentInflationLinked").get());
    rentGrowthRate.setLabel(i18n("rentGrowthRate").get());
    maintenanceCostRate.setLabel(i18n("maintenanceCostRate").get());
    owner.setLabel(i18n("owner").get());
    mortgageAmount.setLabel(i18n("mortgageAmount").get());
    mortgageInterestRate.setLabel(i18n("mortgageInterestRate").get());
    amortizationRate.setLabel(i18n("amortizationRate").get());
    stressInterestRate.setLabel(i18n("stressInterestRate").get());
    purchasePrice.setLabel(i18n("purchasePrice").get());
    purchaseDate.setLabel(i18n("purchaseDate").get());
    // The guard is required because the Details fields are null in the flat layout, and setting
    // their summaries would throw a NullPointerException.
    if (referenceEditor) {
      optionalDetails.setSummaryText(i18n("optional-details").get());
      incomeDetails.setSummaryText(i18n("section.income-costs.title").get());
      mortgageDetails.setSummaryText(i18n("section.mortgage.title").get());
      purchaseDetails.setSummaryText(i18n("section.purchase.title").get());
    }
    translateSectionLead(sectionBasics, "section.basics");
    translateSectionLead(sectionIncomeCosts, "section.income-costs");
    translateSectionLead(sectionMortgage, "section.mortgage");
    translateSectionLead(sectionPurchase, "section.purchase");

  }

  @Override
  protected void configureBinder(Binder<RealEstate> binder) {
    // asRequired rejects only an empty field value, so a name of three spaces gets past it; the
    // isBlank validator catches that case with the same message.
    binder.forField(name)
        .asRequired((ErrorMessageProvider & Serializable)
            context -> i18n("validation.name.required").get())
        .withValidator((SerializablePredicate<String> & Serializable)
                value -> value != null && !value.isBlank(),
            (ErrorMessageProvider & Serializable)
                context -> i18n("validation.name.required").get())
        .bind((ValueProvider<RealEstate, String> & Serializable)
            RealEstate::getName, (Setter<RealEstate, String> & Serializable)
            RealEstate::setName);
    // Bound without validation; an empty text area yields an empty string rather than null.
    binder.forField(description)
        .bind((ValueProvider<RealEstate, String> & Serializable)
            RealEstate::getDescription, (Setter<RealEstate, String> & Serializable)
            RealEstate::setDescription);
    // Market value is required through the binder in both layouts, not only where the indicator is
    // set explicitly.
    binder.forField(marketValue)
        .asRequired((ErrorMessageProvider & Serializable)
            context -> i18n("validation.marketValue.required").get())
        .bind((ValueProvider<RealEstate, BigDecimal> & Serializable)
            RealEstate::getMarketValue, (Setter<RealEstate, BigDecimal> & Serializable)
            RealEstate::setMarketValue);
    // The remaining numeric and date inputs have no validators, so clearing one writes null to the
    // entity.
    binder.forField(imputedRentalValue)
        .bind((ValueProvider<RealEstate, BigDecimal> & Serializable)
            RealEstate::getImputedRentalValue, (Setter<RealEstate, BigDecimal> & Serializable)
            RealEstate::setImputedRentalValue);
    // Reads and writes the flag on the object returned by getImputedRentalEscalation, not on
    // RealEstate itself; rentGrowthRate below goes through the same object.
    binder.forField(rentInflationLinked)
        .bind((ValueProvider<RealEstate, Boolean> & Serializable)
            property -> property.getImputedRentalEscalation().isInflationLinked(),
            (Setter<RealEstate, Boolean> & Serializable)
            (property, value) -> property.getImputedRentalEscalation().setInflationLinked(value));
    binder.forField(rentGrowthRate)
        .bind((ValueProvider<RealEstate, BigDecimal> & Serializable)
            property -> property.getImputedRentalEscalation().getGrowthRate(),
            (Setter<RealEstate, BigDecimal> & Serializable)
            (property, value) -> property.getImputedRentalEscalation().setGrowthRate(value));
    binder.forField(maintenanceCostRate)
        .bind((ValueProvider<RealEstate, BigDecimal> & Serializable)
            RealEstate::getMaintenanceCostRate, (Setter<RealEstate, BigDecimal> & Serializable)
            RealEstate::setMaintenanceCostRate);
    // The owner value is whichever Persona the combo box selects from personaDataProvider.
    binder.forField(owner)
        .bind((ValueProvider<RealEstate, Persona> & Serializable)
            RealEstate::getOwner, (Setter<RealEstate, Persona> & Serializable)
            RealEstate::setOwner);
    binder.forField(mortgageAmount)
        .bind((ValueProvider<RealEstate, BigDecimal> & Serializable)
            RealEstate::getMortgageAmount, (Setter<RealEstate, BigDecimal> & Serializable)
            RealEstate::setMortgageAmount);
    binder.forField(mortgageInterestRate)
        .bind((ValueProvider<RealEstate, BigDecimal> & Serializable)
            RealEstate::getMortgageInterestRate, (Setter<RealEstate, BigDecimal> & Serializable)
            RealEstate::setMortgageInterestRate);
    binder.forField(amortizationRate)
        .bind((ValueProvider<RealEstate, BigDecimal> & Serializable)
            RealEstate::getAmortizationRate, (Setter<RealEstate, BigDecimal> & Serializable)
            RealEstate::setAmortizationRate);
    binder.forField(stressInterestRate)
        .bind((ValueProvider<RealEstate, BigDecimal> & Serializable)
            RealEstate::getStressInterestRate, (Setter<RealEstate, BigDecimal> & Serializable)
            RealEstate::setStressInterestRate);
    binder.forField(purchasePrice)
        .bind((ValueProvider<RealEstate, BigDecimal> & Serializable)
            RealEstate::getPurchasePrice, (Setter<RealEstate, BigDecimal> & Serializable)
            RealEstate::setPurchasePrice);
    binder.forField(purchaseDate)
        .bind((ValueProvider<RealEstate, LocalDate> & Serializable)
            RealEstate::getPurchaseDate, (Setter<RealEstate, LocalDate> & Serializable)
            RealEstate::setPurchaseDate);
  }

  /**
   * Fixed prefix for this form's message keys; the trailing dot lets a relative key such as name
   * be appended directly.
   */
  public String getI18nPrefix() {
    return "realestate.form.";
  }

  /**
   * Adds styling classes in a fixed order for both layouts, then configures the workbench action
   * bar last.
   */
  private void configureVisualStructure() {
    configureSection(sectionBasics);
    configureSection(sectionIncomeCosts);
    configureSection(sectionMortgage);
    configureSection(sectionPurchase);
    // name and description get the primary class; the remaining inputs get the plain field class.
    addPrimaryFieldClass(name);
    addFieldClass(owner);
    addFieldClass(marketValue);
    addPrimaryFieldClass(description);
    // The span-2 class on description and the checkbox applies in both layouts, alongside the
    // explicit colspan set only in the collapsible one.
    addSpan2Class(description);
    addFieldClass(imputedRentalValue);
    addCheckboxClass(rentInflationLinked);
    addSpan2Class(rentInflationLinked);
    addFieldClass(rentGrowthRate);
    addFieldClass(maintenanceCostRate);
    addFieldClass(mortgageAmount);
    addFieldClass(mortgageInterestRate);
    addFieldClass(amortizationRate);
    addFieldClass(stressInterestRate);
    addFieldClass(purchasePrice);
    addFieldClass(purchaseDate);
    configureWorkbenchActionBar();
  }
}
