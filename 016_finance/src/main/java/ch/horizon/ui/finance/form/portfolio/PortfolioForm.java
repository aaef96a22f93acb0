/*
 * Builds a Vaadin form for editing a Portfolio in one of two modes chosen at construction: a plain
 * form, or a reference editor that adds action buttons, a bank hint, stricter name and description
 * checks and its own labels. configureForm creates every field, orders them into a basics group
 * and a collapsible advanced panel, and ties the visibility of each advanced field to the selected
 * portfolio type. configureBinder maps the fields to the Portfolio, including its nested
 * investment profile and liquidation parameters. translateForm relabels everything and re-sorts
 * each enum list by its translated text. afterSetEntity locks type and currency once the portfolio
 * has an id. Caller-supplied Runnables drive four buttons that only appear for saved portfolios.
 */
package ch.horizon.ui.finance.form.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.market.EsgClassification;
import ch.horizon.finance.model.market.InvestmentRegion;
import ch.horizon.finance.model.market.InvestmentStrategy;
import ch.horizon.finance.model.market.LiquidityProfile;
import ch.horizon.finance.model.market.RiskRating;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldBase;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ErrorMessageProvider;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.PageRequest;

/**
 * Works in two modes fixed by referenceEditor; each button, the bank hint and the supporting
 * section exist only in reference mode and stay null otherwise.
 */
public class PortfolioForm extends FlowWorkbenchEntityForm<Portfolio> {

	TextField name;

    /**
     * Typed as the common text base so it can hold a TextArea in reference mode or a TextField in
     * plain mode.
     */
    TextFieldBase<?, String> description;

	ComboBox<PortfolioType> type;

	ComboBox<TaxClassification> taxClassification;

	ComboBox<RiskRating> riskRating;

	ComboBox<InvestmentRegion> investmentRegion;

	ComboBox<EsgClassification> esgClassification;

	ComboBox<LiquidityProfile> liquidityProfile;

	ComboBox<InvestmentStrategy> investmentStrategy;

	ComboBox<Currency> currency;

	MultiSelectComboBox<Persona> personas;

	/**
	 * May be null when the one-argument constructor is used; the personas box then gets no item
	 * source.
	 */
	private final PortfolioService portfolioService;

	BigDecimalField annualFeeRate;

	/**
	 * Shown only when the selected type is PENSION_FUND.
	 */
	Checkbox is1ePlan;

	IntegerField earliestWithdrawalAge;

	BigDecimalField liquidationFee;

	BigDecimalField conversionRate;

	IntegerField plannedLiquidationAge;

	/**
	 * Chooses between the plain form and the reference editor; it affects layout, labels,
	 * validation and locking.
	 */
	private final boolean referenceEditor;

	/**
	 * Shared by sorting and label generation for currency so both look up the same translation
	 * keys.
	 */
	private static final String I18N_PREFIX_CURRENCY = "global.currency.";

	private Div sectionBasics;

	private Div sectionInvestmentProfile;

	private Div sectionTaxPension;

	private Div sectionCostsLiquidation;

	/**
	 * Collapsible panel holding the investment profile, tax and pension, and cost and liquidation
	 * groups; reference mode closes it again for every loaded portfolio.
	 */
	private Details advancedDetails;

	/**
	 * Created only in reference mode, so it is null in plain mode.
	 */
	private Paragraph bankHelp;

	/**
	 * This and the other three buttons are created only in reference mode; the null checks in
	 * updateTypeChangeVisibility and translateForm rely on that.
	 */
	private Button changeType;

	/**
	 * Supplied by the caller; while null, the matching button stays hidden and a click does
	 * nothing.
	 */
	private Runnable typeChangeAction;

	private Button assignCurrency;

	private Button allocation;

	private Button development;

	/**
	 * Groups the allocation and development buttons; null in plain mode, as is supportingSection.
	 */
	private WorkbenchContextActions contextActions;

	private WorkbenchSupportingSection supportingSection;

	private Runnable currencyAssignmentAction;

	private Runnable allocationAction;

	private Runnable developmentAction;

	public PortfolioForm(DataProvider<Portfolio, String> portfolioDataProvider) {
		// Delegates with no service, so personas has no options to choose from.
		this(portfolioDataProvider, null);
	}

	public PortfolioForm(DataProvider<Portfolio, String> portfolioDataProvider, PortfolioService portfolioService) {
		// Delegates in plain mode, since referenceEditor defaults to false here.
		this(portfolioDataProvider, portfolioService, false);
	}

	/**
	 * Full constructor that the other two reach; referenceEditor and portfolioService are final
	 * and set once here.
	 */
	public PortfolioForm(DataProvider<Portfolio, String> portfolioDataProvider, PortfolioService portfolioService, boolean referenceEditor) {
		super(Portfolio.class, "portfolio");
		this.referenceEditor = referenceEditor;
		this.portfolioService = portfolioService;
		initialize();
	}

	/**
	 * Re-evaluates visibility at once, so an action set after a portfolio is loaded shows its
	 * button without reloading the entity.
	 */
	public void setTypeChangeAction(Runnable action) {
		this.typeChangeAction = action;
		updateTypeChangeVisibility();
	}

	/**
	 * Either action may be null; the supporting section shows as long as at least one of them is
	 * set.
	 */
	public void setContextActions(Runnable allocationAction, Runnable developmentAction) {
		this.allocationAction = allocationAction;
		this.developmentAction = developmentAction;
		updateTypeChangeVisibility();
	}

	public void setCurrencyAssignmentAction(Runnable action) {
		this.currencyAssignmentAction = action;
		updateTypeChangeVisibility();
	}

	/**
	 * Recomputes button visibility from the loaded entity; a new portfolio (no id) hides
	 * everything. Example: a saved portfolio with no currency and a currency action set shows
	 * assignCurrency; once a currency is stored, that button hides again. With a null entity the
	 * short-circuit on existing keeps getCurrency() from being called. Both null checks let this
	 * run safely in plain mode.
	 */
	private void updateTypeChangeVisibility() {
		Portfolio entity = getEntity();
		boolean existing = entity != null && entity.getId() != null;
		if (changeType != null) {
			// changeType, allocation and development each need their action and a saved portfolio.
			changeType.setVisible(typeChangeAction != null && existing);
			assignCurrency.setVisible(currencyAssignmentAction != null && existing && entity.getCurrency() == null);
			allocation.setVisible(allocationAction != null && existing);
			development.setVisible(developmentAction != null && existing);
		}
		if (contextActions != null) {
			// Shows the action group and its section together so an empty section never appears.
			boolean visible = existing && (allocationAction != null || developmentAction != null);
			contextActions.setVisible(visible);
			supportingSection.setVisible(visible);
		}
	}

	protected Optional<Component> getWorkbenchSupportingContent() {
		// Empty in plain mode because supportingSection is never created there.
		return Optional.ofNullable(supportingSection);
	}

	/**
	 * Starts hidden; updateTypeChangeVisibility decides when it appears.
	 */
	private Button fieldAction(VaadinIcon icon, String className, Runnable action) {
		var button = WorkbenchContextActions.action(icon, action);
		button.addClassName(className);
		button.setVisible(false);
		return button;
	}

	/**
	 * Sorts enum constants by their translated label, ignoring case. The key is the lowercased
	 * constant name under the prefix, so CASH_ACCOUNT with "portfoliotype." looks up
	 * "cash_account" there. The order depends on the active language, which is why translateForm
	 * sorts again.
	 */
	private <E extends Enum<E>> List<E> getSortedEnumItems(E[] values, String i18nPrefix) {
		return Arrays.stream(values)
				.sorted(Comparator.comparing(item -> i18n(item.name().toLowerCase()).prefix(i18nPrefix).get(),
						String.CASE_INSENSITIVE_ORDER))
				.toList();
	}

	/**
	 * Creates and lays out every component; the visibility bindings, action buttons and
	 * configureVisualStructure all expect the fields above them to exist already.
	 */
	protected void configureForm() {
		name = new TextField();
		personas = new MultiSelectComboBox<>();
		personas.setItemLabelGenerator((Serializable & ItemLabelGenerator<Persona>) Persona::getLabel);
		personas.setClearButtonVisible(true);
		// Personas load page by page from the service; a missing filter becomes "" and each page
		// is capped at 100, so a request for 250 rows fetches 100.
		if (portfolioService != null) {
			personas.setItems((Serializable & CallbackDataProvider.FetchCallback<Persona, String>) query -> portfolioService
					.personOptions(query.getFilter().orElse(""), PageRequest.of(query.getPage(), Math.min(query.getPageSize(), 100)))
					.stream());
		}
		// Reference mode gets a multi-line description, plain mode a single line.
		description = referenceEditor ? new TextArea() : new TextField();
		configureWorkbenchLayout();

		type = new ComboBox<>();
		type.setItems(getSortedEnumItems(PortfolioType.values(), "portfoliotype."));
		// Uses the same key as the sort, so the displayed labels appear in alphabetical order.
		type.setItemLabelGenerator((Serializable & ItemLabelGenerator<PortfolioType>) item -> i18n(item.name().toLowerCase())
				.prefix("portfoliotype.").get());

		taxClassification = new ComboBox<>();
		taxClassification.setItems(getSortedEnumItems(TaxClassification.values(), "taxclassification."));
		taxClassification.setItemLabelGenerator((Serializable & ItemLabelGenerator<TaxClassification>) item -> i18n(item.name().toLowerCase())
				.prefix("taxclassification.").get());

		riskRating = new ComboBox<>();
		riskRating.setItems(getSortedEnumItems(RiskRating.values(), "riskrating."));
		riskRating.setItemLabelGenerator((Serializable & ItemLabelGenerator<RiskRating>) item -> i18n(item.name().toLowerCase())
				.prefix("riskrating.").get());

		investmentRegion = new ComboBox<>();
		investmentRegion.setItems(getSortedEnumItems(InvestmentRegion.values(), "investmentregion."));
		investmentRegion.setItemLabelGenerator((Serializable & ItemLabelGenerator<InvestmentRegion>) item -> i18n(item.name().toLowerCase())
				.prefix("investmentregion.").get());

		esgClassification = new ComboBox<>();
		esgClassification.setItems(getSortedEnumItems(EsgClassification.values(), "esgclassification."));
		esgClassification.setItemLabelGenerator((Serializable & ItemLabelGenerator<EsgClassification>) item -> i18n(item.name().toLowerCase())
				.prefix("esgclassification.").get());

		liquidityProfile = new ComboBox<>();
		liquidityProfile.setItems(getSortedEnumItems(LiquidityProfile.values(), "liquidityprofile."));
		liquidityProfile.setItemLabelGenerator((Serializable & ItemLabelGenerator<LiquidityProfile>) item -> i18n(item.name().toLowerCase())
				.prefix("liquidityprofile.").get());

		investmentStrategy = new ComboBox<>();
		investmentStrategy.setItems(getSortedEnumItems(InvestmentStrategy.values(), "investmentstrategy."));
		investmentStrategy.setItemLabelGenerator((Serializable & ItemLabelGenerator<InvestmentStrategy>) item -> i18n(item.name().toLowerCase())
				.prefix("investmentstrategy.").get());

		currency = new ComboBox<>();
		currency.setItems(getSortedEnumItems(Currency.values(), I18N_PREFIX_CURRENCY));
		currency.setItemLabelGenerator((Serializable & ItemLabelGenerator<Currency>) item -> i18n(item.name().toLowerCase())
				.prefix(I18N_PREFIX_CURRENCY).get());

		annualFeeRate = new BigDecimalField();
		annualFeeRate.setSuffixComponent(new Span("%"));

		is1ePlan = new Checkbox();

		earliestWithdrawalAge = new IntegerField();

		liquidationFee = new BigDecimalField();

		conversionRate = new BigDecimalField();
		conversionRate.setSuffixComponent(new Span("%"));
		// Reference mode drops the % suffix from both rate fields.
		if (referenceEditor) {
			annualFeeRate.setSuffixComponent(null);
			conversionRate.setSuffixComponent(null);
		}

		plannedLiquidationAge = new IntegerField();

		sectionBasics = createSectionLead("section.basics");
		sectionInvestmentProfile = createSectionLead("section.investment-profile");
		sectionTaxPension = createSectionLead("section.tax-pension");
		sectionCostsLiquidation = createSectionLead("section.costs-liquidation");
		var advancedContent = new FormLayout();
		advancedContent.addClassName("portfolio-form-advanced-content");
		// One column on narrow widths, two columns from 32rem in reference mode or 38rem in plain
		// mode.
		advancedContent.setResponsiveSteps(
				new ResponsiveStep("0", 1),
				new ResponsiveStep(referenceEditor ? "32rem" : "38rem", 2));
		advancedContent.add(
				sectionInvestmentProfile, riskRating, investmentRegion, esgClassification, liquidityProfile, investmentStrategy,
				sectionTaxPension, taxClassification, is1ePlan,
				sectionCostsLiquidation, annualFeeRate, earliestWithdrawalAge, plannedLiquidationAge, liquidationFee, conversionRate);
		// Section headings span both columns so each group starts on its own row.
		advancedContent.setColspan(sectionInvestmentProfile, 2);
		advancedContent.setColspan(sectionTaxPension, 2);
		advancedContent.setColspan(sectionCostsLiquidation, 2);
		advancedDetails = new Details();
		advancedDetails.addClassNames("portfolio-form-advanced-details", "flow-disclosure-contained");
		advancedDetails.setOpened(false);
		advancedDetails.add(advancedContent);

		// Each component is shown only while its predicate holds for the selected type. With no
		// type selected every predicate is false, so all of these are hidden; CASH_ACCOUNT hides
		// the investment, cost and liquidation fields as well.
		bindVisibility(type, sectionInvestmentProfile, this::supportsInvestmentProfile);
		bindVisibility(type, riskRating, this::supportsInvestmentProfile);
		bindVisibility(type, investmentRegion, this::supportsInvestmentProfile);
		bindVisibility(type, esgClassification, this::supportsInvestmentProfile);
		bindVisibility(type, liquidityProfile, this::supportsInvestmentProfile);
		bindVisibility(type, investmentStrategy, this::supportsInvestmentProfile);
		bindVisibility(type, sectionTaxPension, this::isPensionPortfolio);
		bindVisibility(type, taxClassification, this::isPensionPortfolio);
		// is1ePlan and conversionRate need PENSION_FUND specifically, which is narrower than
		// isPensionPortfolio.
		bindVisibility(type, is1ePlan, portfolioType -> portfolioType == PortfolioType.PENSION_FUND);
		bindVisibility(type, sectionCostsLiquidation, this::supportsLiquidationParameters);
		bindVisibility(type, annualFeeRate, this::supportsInvestmentProfile);
		bindVisibility(type, earliestWithdrawalAge, this::isPensionPortfolio);
		bindVisibility(type, plannedLiquidationAge, this::supportsLiquidationParameters);
		bindVisibility(type, liquidationFee, this::supportsLiquidationParameters);
		bindVisibility(type, conversionRate, portfolioType -> portfolioType == PortfolioType.PENSION_FUND);
		if (referenceEditor) {
			bankHelp = new Paragraph(i18n("reference.bank-help").get());
			bankHelp.addClassName("flow-entity-workbench-form-section-copy");
			// The bank hint is shown only for CASH_ACCOUNT, where this line hides the whole
			// advanced panel instead.
			bindVisibility(type, bankHelp, selectedType -> selectedType == PortfolioType.CASH_ACCOUNT);
			bindVisibility(type, advancedDetails, this::supportsInvestmentProfile);

			// Each click handler reads its Runnable at click time, so a later setter call replaces
			// or clears the action without rebuilding the button.
			changeType = fieldAction(VaadinIcon.EXCHANGE, "portfolio-form-change-type", () -> {
				if (typeChangeAction != null) {
					typeChangeAction.run();
				}
			});
			assignCurrency = fieldAction(VaadinIcon.COIN_PILES, "portfolio-form-assign-currency", () -> {
				if (currencyAssignmentAction != null) {
					currencyAssignmentAction.run();
				}
			});
			allocation = fieldAction(VaadinIcon.PIE_CHART, "portfolio-form-allocation", () -> {
				if (allocationAction != null) {
					allocationAction.run();
				}
			});
			development = fieldAction(VaadinIcon.CHART, "portfolio-form-development", () -> {
				if (developmentAction != null) {
					developmentAction.run();
				}
			});
			// Allocation and development go into the supporting section, while changeType and
			// assignCurrency sit inside the wrapper next to their own field.
			contextActions = new WorkbenchContextActions(allocation, development);
			contextActions.setVisible(false);
			supportingSection = new WorkbenchSupportingSection(contextActions);
			supportingSection.addClassName("portfolio-supporting-functions");
			supportingSection.useInlineHeading();
			supportingSection.setVisible(false);
			// Full width lets each combo box fill the wrapper Div it shares with its action
			// button.
			type.setWidthFull();
			currency.setWidthFull();
			var typeWithAction = new Div(type, changeType);
			var currencyWithAction = new Div(currency, assignCurrency);
			// bankHelp is non-null here because this branch runs only in reference mode.
			initializeForm(sectionBasics, name, typeWithAction, currencyWithAction, personas,
					description, bankHelp, advancedDetails);
			setColspan(name, 2);
			setColspan(personas, 2);
			setColspan(bankHelp, 2);
			setColspan(advancedDetails, 2);
		} else {
			// Plain order places description before type and currency and has no bank hint or
			// action wrappers.
			initializeForm(sectionBasics, name, description, type, currency, personas, advancedDetails);
		}
		// Runs last because it styles components created throughout this method.
		configureVisualStructure();
	}

	protected boolean showWorkbenchEntityContext() {
		return referenceEditor;
	}

	/**
	 * Covers both lock styles: plain mode disables the field for saved portfolios, reference mode
	 * makes it read-only.
	 */
	private boolean isTypeLocked() {
		return !type.isEnabled() || type.isReadOnly();
	}

	protected boolean useReferenceEditor() {
		return referenceEditor;
	}

	@Override
	protected boolean useSubmitValidation() {
		// Reference mode always validates on submit; plain mode follows the base class.
		return referenceEditor || super.useSubmitValidation();
	}

	@Override
	protected String getBackToListLabel() {
		return i18n("reference.back-to-list").get();
	}

	// Re-sorts the options by their translated labels; the reference editor keeps the current selection.
	private <E extends Enum<E>> void translateOptions(ComboBox<E> field, E[] values, String prefix) {
		// The selection is read before the item list is replaced, so reference mode can put it
		// back afterwards.
		E selected = field.getValue();
		field.setItems(getSortedEnumItems(values, prefix));
		if (referenceEditor) {
			field.setValue(selected);
		}
	}

	@Override
	protected void translateForm(Binder<Portfolio> binder) {
		// The base translation runs first; the labels below are set on top of it.
		super.translateForm(binder);
		name.setLabel(i18n("name").get());
		name.setPlaceholder(i18n("name.placeholder").get());
		description.setLabel(i18n("description").get());
		description.setPlaceholder(i18n("description.placeholder").get());
		type.setLabel(i18n("type").get());
		// Only reference mode has these buttons.
		if (changeType != null) {
			changeType.setText(i18n("reference.change-type").get());
			assignCurrency.setText(i18n("reference.assign-currency").get());
			allocation.setText(i18n("reference.allocation").get());
			development.setText(i18n("reference.development").get());
			contextActions.setAccessibleLabel(i18n("reference.context.title").get());
			supportingSection.setTitle(i18n("reference.context.title").get());
		}
		// Chooses a locked text when the type cannot be edited, using the reference wording in
		// reference mode and the general helper otherwise.
		type.setHelperText(i18n(isTypeLocked() ? (referenceEditor ? "reference.type.locked" : "type.locked") : "type.helper").get());
		// Each enum box is re-sorted here because the translated labels, and so their alphabetical
		// order, change with the language.
		translateOptions(type, PortfolioType.values(), "portfoliotype.");

		taxClassification.setLabel(i18n("taxClassification").get());
		translateOptions(taxClassification, TaxClassification.values(), "taxclassification.");

		riskRating.setLabel(i18n("riskRating").get());
		translateOptions(riskRating, RiskRating.values(), "riskrating.");

		investmentRegion.setLabel(i18n("investmentRegion").get());
		translateOptions(investmentRegion, InvestmentRegion.values(), "investmentregion.");

		esgClassification.setLabel(i18n("esgClassification").get());
		translateOptions(esgClassification, EsgClassification.values(), "esgclassification.");

		liquidityProfile.setLabel(i18n("liquidityProfile").get());
		translateOptions(liquidityProfile, LiquidityProfile.values(), "liquidityprofile.");

		investmentStrategy.setLabel(i18n("investmentStrategy").get());
		translateOptions(investmentStrategy, InvestmentStrategy.values(), "investmentstrategy.");

		personas.setLabel(i18n("personas").get());
		personas.setHelperText(i18n("personas.helper").get());
		currency.setLabel(i18n("currency").get());
		// Read-only marks a locked currency in reference mode; the disabled case in plain mode is
		// handled at the end of this method.
		currency.setHelperText(i18n(currency.isReadOnly() ? "reference.currency.locked" : "currency.helper").get());
		translateOptions(currency, Currency.values(), I18N_PREFIX_CURRENCY);

		annualFeeRate.setLabel(i18n("annualFeeRate").get());

		is1ePlan.setLabel(i18n("is1ePlan").get());

		// These four labels come from the shared projection form keys; reference mode replaces
		// them further down.
		earliestWithdrawalAge.setLabel(i18n("earliestWithdrawalAge").prefix("projection.form.").get());
		plannedLiquidationAge.setLabel(i18n("plannedLiquidationAge").prefix("projection.form.").get());
		liquidationFee.setLabel(i18n("liquidationFee").prefix("projection.form.").get());
		conversionRate.setLabel(i18n("conversionRate").prefix("projection.form.").get());

		translateSectionLead(sectionBasics, referenceEditor ? "reference.section.basics" : "section.basics");
		translateSectionLead(sectionInvestmentProfile, "section.investment-profile");
		translateSectionLead(sectionTaxPension, "section.tax-pension");
		translateSectionLead(sectionCostsLiquidation, "section.costs-liquidation");
		advancedDetails.setSummaryText(i18n(referenceEditor ? "reference.advanced.title" : "advanced.title").get());
		// Must come after the general labels because it overwrites the description and the four
		// projection labels with reference wording.
		if (referenceEditor) {
			description.setLabel(i18n("reference.description").get());
			earliestWithdrawalAge.setLabel(i18n("reference.earliestWithdrawalAge").get());
			plannedLiquidationAge.setLabel(i18n("reference.plannedLiquidationAge").get());
			liquidationFee.setLabel(i18n("reference.liquidationFee").get());
			conversionRate.setLabel(i18n("reference.conversionRate").get());
			// Gives the number fields a translated message for input that cannot be parsed as a
			// number.
			for (BigDecimalField field : new BigDecimalField[] { annualFeeRate, liquidationFee, conversionRate }) {
				field.setI18n(new BigDecimalField.BigDecimalFieldI18n().setBadInputErrorMessage(
						i18n("form.number.invalid").prefix("global.").get()));
			}
			for (IntegerField field : new IntegerField[] { earliestWithdrawalAge, plannedLiquidationAge }) {
				field.setI18n(new IntegerField.IntegerFieldI18n().setBadInputErrorMessage(
						i18n("form.number.invalid").prefix("global.").get()));
			}
			bankHelp.setText(i18n("reference.bank-help").get());
		}
		// Runs last so a disabled currency, as in plain mode for a saved portfolio, ends with the
		// locked helper instead of the one set above.
		if (!currency.isEnabled()) {
			currency.setHelperText(i18n("currency.locked").get());
		}
	}

	@Override
	protected void configureBinder(Binder<Portfolio> binder) {
		// The base binder setup runs first; reference mode adds explicit name and description
		// bindings on top.
		super.configureBinder(binder);
		if (referenceEditor) {
			// Name fails when empty, when whitespace only such as "   ", or when longer than 255
			// characters; the first two share one message.
			binder.forField(name)
					.asRequired((Serializable & ErrorMessageProvider) context -> i18n("reference.name-required").get())
					.withValidator((Serializable & SerializablePredicate<String>) value -> !value.isBlank(),
							(Serializable & ErrorMessageProvider) context -> i18n("reference.name-required").get())
					.withValidator((Serializable & SerializablePredicate<String>) value -> value.length() <= 255,
							(Serializable & ErrorMessageProvider) context -> i18n("form.text.too-long").prefix("global.").params(255).get())
					.bind("name");
			// Description may be null or empty but not longer than 255 characters.
			binder.forField(description)
					.withValidator((Serializable & SerializablePredicate<String>) value -> value == null || value.length() <= 255,
							(Serializable & ErrorMessageProvider) context -> i18n("form.text.too-long").prefix("global.").params(255).get())
					.bind("description");
		}
		// Allows at most 50 personas, and at most one for any pension type; for example,
		// PENSION_3A with two personas fails the second check.
		binder.forField(personas)
				.withValidator((Serializable & SerializablePredicate<Set<Persona>>) selected -> selected.size() <= 50,
						(Serializable & ErrorMessageProvider) context -> i18n("validation.people").get())
				.withValidator((Serializable & SerializablePredicate<Set<Persona>>) selected -> !isPensionPortfolio(type.getValue())
						|| selected.size() <= 1,
						(Serializable & ErrorMessageProvider) context -> i18n("validation.people-pension").get())
				.bind((Serializable & ValueProvider<Portfolio, Set<Persona>>) Portfolio::getPersonas,
						(Serializable & Setter<Portfolio, Set<Persona>>) Portfolio::setPersonas);
		// Changing the type revalidates the whole binder so the pension rule on personas is
		// checked against the new type.
		dependsOn(type, selected -> binder.validate());
		// Type and currency are required in both modes.
		binder.forField(type)
				.asRequired((Serializable & ErrorMessageProvider) context -> i18n("validation.type-required").get())
				.bind((Serializable & ValueProvider<Portfolio, PortfolioType>) Portfolio::getType,
						(Serializable & Setter<Portfolio, PortfolioType>) Portfolio::setType);
		binder.forField(currency)
				.asRequired((Serializable & ErrorMessageProvider) context -> i18n("validation.currency-required").get())
				.bind((Serializable & ValueProvider<Portfolio, Currency>) Portfolio::getCurrency,
						(Serializable & Setter<Portfolio, Currency>) Portfolio::setCurrency);

		// These bindings reach through getInvestmentProfile() with no null check, so every bound
		// portfolio must carry a non-null investment profile.
		binder.forField(riskRating)
				.bind((Serializable & ValueProvider<Portfolio, RiskRating>) portfolio -> portfolio.getInvestmentProfile().getRiskRating(),
						(Serializable & Setter<Portfolio, RiskRating>) (portfolio, value) -> portfolio.getInvestmentProfile().setRiskRating(value));
		binder.forField(investmentRegion)
				.bind((Serializable & ValueProvider<Portfolio, InvestmentRegion>) portfolio -> portfolio.getInvestmentProfile().getInvestmentRegion(),
						(Serializable & Setter<Portfolio, InvestmentRegion>) (portfolio, value) -> portfolio.getInvestmentProfile().setInvestmentRegion(value));
		binder.forField(esgClassification)
				.bind((Serializable & ValueProvider<Portfolio, EsgClassification>) portfolio -> portfolio.getInvestmentProfile().getEsgClassification(),
						(Serializable & Setter<Portfolio, EsgClassification>) (portfolio, value) -> portfolio.getInvestmentProfile().setEsgClassification(value));
		binder.forField(liquidityProfile)
				.bind((Serializable & ValueProvider<Portfolio, LiquidityProfile>) portfolio -> portfolio.getInvestmentProfile().getLiquidityProfile(),
						(Serializable & Setter<Portfolio, LiquidityProfile>) (portfolio, value) -> portfolio.getInvestmentProfile().setLiquidityProfile(value));
		binder.forField(investmentStrategy)
				.bind((Serializable & ValueProvider<Portfolio, InvestmentStrategy>) portfolio -> portfolio.getInvestmentProfile().getInvestmentStrategy(),
						(Serializable & Setter<Portfolio, InvestmentStrategy>) (portfolio, value) -> portfolio.getInvestmentProfile().setInvestmentStrategy(value));
		binder.forField(is1ePlan)
				.bind((Serializable & ValueProvider<Portfolio, Boolean>) Portfolio::is1ePlan,
						(Serializable & Setter<Portfolio, Boolean>) (portfolio, value) -> portfolio.setIs1ePlan(value));
		// Likewise, these rely on getLiquidationParameters() being non-null on the bound
		// portfolio.
		binder.forField(earliestWithdrawalAge)
				.bind((Serializable & ValueProvider<Portfolio, Integer>) portfolio -> portfolio.getLiquidationParameters().getEarliestWithdrawalAge(),
						(Serializable & Setter<Portfolio, Integer>) (portfolio, value) -> portfolio.getLiquidationParameters().setEarliestWithdrawalAge(value));
		binder.forField(plannedLiquidationAge)
				.bind((Serializable & ValueProvider<Portfolio, Integer>) portfolio -> portfolio.getLiquidationParameters().getPlannedLiquidationAge(),
						(Serializable & Setter<Portfolio, Integer>) (portfolio, value) -> portfolio.getLiquidationParameters().setPlannedLiquidationAge(value));
		binder.forField(conversionRate)
				.bind((Serializable & ValueProvider<Portfolio, BigDecimal>) portfolio -> portfolio.getLiquidationParameters().getConversionRate(),
						(Serializable & Setter<Portfolio, BigDecimal>) (portfolio, value) -> portfolio.getLiquidationParameters().setConversionRate(value));
		binder.forField(liquidationFee)
				.bind((Serializable & ValueProvider<Portfolio, BigDecimal>) portfolio -> portfolio.getLiquidationParameters().getLiquidationFee(),
						(Serializable & Setter<Portfolio, BigDecimal>) (portfolio, value) -> portfolio.getLiquidationParameters().setLiquidationFee(value));
	}

	/**
	 * Adds styling classes; description, personas, investmentStrategy and is1ePlan get the
	 * two-column span class.
	 */
	private void configureVisualStructure() {
		configureSection(sectionBasics);
		configureSection(sectionInvestmentProfile);
		configureSection(sectionTaxPension);
		configureSection(sectionCostsLiquidation);
		addPrimaryFieldClass(name);
		addPrimaryFieldClass(description);
		addSpan2Class(description);
		addFieldClass(type);
		addFieldClass(currency);
		addPrimaryFieldClass(personas);
		addSpan2Class(personas);
		addFieldClass(riskRating);
		addFieldClass(investmentRegion);
		addFieldClass(esgClassification);
		addFieldClass(liquidityProfile);
		addFieldClass(investmentStrategy);
		addSpan2Class(investmentStrategy);
		addFieldClass(taxClassification);
		addCheckboxClass(is1ePlan);
		addSpan2Class(is1ePlan);
		addFieldClass(annualFeeRate);
		addFieldClass(earliestWithdrawalAge);
		addFieldClass(plannedLiquidationAge);
		addFieldClass(liquidationFee);
		addFieldClass(conversionRate);
		// The action bar is configured after the fields and sections have their classes.
		configureWorkbenchActionBar();
	}

	@Override
	protected void afterSetEntity(Portfolio portfolio) {
		if (referenceEditor) {
			// Each loaded portfolio starts with the advanced panel collapsed in reference mode.
			advancedDetails.setOpened(false);
		}
		boolean newPortfolio = portfolio == null || portfolio.getId() == null;
		type.setEnabled(referenceEditor || newPortfolio);
		type.setReadOnly(referenceEditor && !newPortfolio);
		// The buttons depend on whether the portfolio has an id, so they are refreshed with each
		// new entity.
		updateTypeChangeVisibility();
		currency.setEnabled(referenceEditor || newPortfolio);
		currency.setReadOnly(referenceEditor && !newPortfolio);
		// Helper texts follow the same new-or-saved rule as the locks set above.
		type.setHelperText(i18n(newPortfolio ? "type.helper" : (referenceEditor ? "reference.type.locked" : "type.locked")).get());
		currency.setHelperText(i18n(newPortfolio ? "currency.helper" : (referenceEditor ? "reference.currency.locked" : "currency.locked")).get());
	}

	private boolean supportsInvestmentProfile(PortfolioType portfolioType) {
		// Any type other than CASH_ACCOUNT qualifies; null does not.
		return portfolioType != null && portfolioType != PortfolioType.CASH_ACCOUNT;
	}

	private boolean isPensionPortfolio(PortfolioType portfolioType) {
		// Returns false for null and for every type other than these three.
		return portfolioType == PortfolioType.PENSION_3A || portfolioType == PortfolioType.VESTED_BENEFITS
				|| portfolioType == PortfolioType.PENSION_FUND;
	}

	private boolean supportsLiquidationParameters(PortfolioType portfolioType) {
		// Uses the same rule as supportsInvestmentProfile: any non-null type except CASH_ACCOUNT.
		return portfolioType != null && portfolioType != PortfolioType.CASH_ACCOUNT;
	}
}
