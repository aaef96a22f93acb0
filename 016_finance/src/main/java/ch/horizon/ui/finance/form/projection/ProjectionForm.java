/*
 * Builds the Vaadin edit form for a Projection. configureForm creates every input and fills the
 * choice lists from the injected data providers or from enum constants sorted by their translated
 * labels. translateForm then sets the captions, and configureBinder binds the settings that live
 * in the projection's nested withdrawal parameters. The component fields are created in
 * configureForm and used by the later steps, so configureForm must run before translateForm and
 * configureBinder or they hit null fields. The primary cash member box gets its choices only in
 * afterSetEntity, from the members of the loaded projection.
 */
package ch.horizon.ui.finance.form.projection;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.strategy.WithdrawalStrategy;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.form.support.PercentageRatioConverter;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Clock;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ProjectionForm extends BaseEntityForm<Projection> {

  TextField name;
  TextField description;
  ComboBox<Scenario> scenario;
  ComboBox<ProjectionType> type;
  DatePicker simulationStart;
  IntegerField targetYear;
  ComboBox<Currency> baseCurrency;
  IntegerField lifeExpectancy;
  Checkbox isBaseline;
  Checkbox inflationAdjustedOutput;
  ComboBox<WithdrawalStrategy> withdrawalStrategy;
  BigDecimalField targetSwrRate;
  BigDecimalField minimumCashBuffer;
  Checkbox investSurplus;
  BigDecimalField rebalancingTolerance;
  /**
   * This box starts with no items; afterSetEntity fills it with the loaded projection's own
   * members.
   */
  ComboBox<ProjectionPortfolio> primaryCashMember;
  MultiSelectComboBox<Persona> involvedPersonas;
  ComboBox<FinancialPlan> financialPlan;

  /**
   * The combo boxes query these providers lazily, passing the text typed into the box as the
   * String filter.
   */
  private final DataProvider<Scenario, String> scenarioDataProvider;
  private final DataProvider<Persona, String> personaDataProvider;
  private final DataProvider<FinancialPlan, String> financialPlanDataProvider;

  /**
   * The sort key and the label generator both use this prefix, so currencies are ordered by
   * exactly the text they show.
   */
  private static final String I18N_PREFIX_CURRENCY = "global.currency.";

  public ProjectionForm(
      DataProvider<Portfolio, String> portfolioDataProvider,
      DataProvider<Scenario, String> scenarioDataProvider,
      DataProvider<Persona, String> personaDataProvider,
      DataProvider<FinancialPlan, String> financialPlanDataProvider,
      ProjectionPortfolioService memberService,
      PortfolioSnapshotService snapshotService,
      Clock clock) {
    super(Projection.class);
    this.scenarioDataProvider = scenarioDataProvider;
    this.personaDataProvider = personaDataProvider;
    this.financialPlanDataProvider = financialPlanDataProvider;
    // The providers are assigned before initialize() because configureForm reads them, and any
    // setup started from initialize() would otherwise see them as null.
    initialize();
  }

  /**
   * Orders enum constants by their translated label rather than by declaration order. The key is
   * the lower-cased constant name under the given prefix; for example, Currency CHF looks up "chf"
   * under "global.currency.". The comparison ignores case, so the order depends on the active
   * language.
   */
  private <E extends Enum<E>> List<E> getSortedEnumItems(E[] values, String i18nPrefix) {
    return Arrays.stream(values)
        .sorted(
            Comparator.comparing(
                (E item) -> i18n(item.name().toLowerCase()).prefix(i18nPrefix).get(),
                String.CASE_INSENSITIVE_ORDER))
        .toList();
  }

  protected void configureForm() {
    name = new TextField();
    description = new TextField();

    scenario = new ComboBox<>();
    scenario.setItems(scenarioDataProvider);
    scenario.setItemLabelGenerator((Scenario s) -> s.getName());

    type = new ComboBox<>();
    // This uses the same key and prefix as the label generator below, so the list reads
    // alphabetically in the language the labels are shown in.
    type.setItems(getSortedEnumItems(ProjectionType.values(), "projectiontype."));
    type.setItemLabelGenerator(
        (ProjectionType t) -> i18n(t.name().toLowerCase()).prefix("projectiontype.").get());

    simulationStart = new DatePicker();
    targetYear = new IntegerField();

    baseCurrency = new ComboBox<>();
    baseCurrency.setItems(getSortedEnumItems(Currency.values(), I18N_PREFIX_CURRENCY));
    baseCurrency.setItemLabelGenerator(
        (Currency c) -> i18n(c.name().toLowerCase()).prefix(I18N_PREFIX_CURRENCY).get());

    lifeExpectancy = new IntegerField();
    isBaseline = new Checkbox();
    inflationAdjustedOutput = new Checkbox();

    withdrawalStrategy = new ComboBox<>();
    withdrawalStrategy.setItems(
        getSortedEnumItems(WithdrawalStrategy.values(), "withdrawalstrategy."));
    withdrawalStrategy.setItemLabelGenerator(
        (WithdrawalStrategy s) ->
            i18n(s.name().toLowerCase()).prefix("withdrawalstrategy.").get());

    // The "%" suffix is only a visual hint; the bound BigDecimal is the number as typed, e.g. 4
    // for "4 %". The rebalancing tolerance alone is stored as a fraction and shown in percent.
    targetSwrRate = new BigDecimalField();
    targetSwrRate.setSuffixComponent(new Span("%"));
    minimumCashBuffer = new BigDecimalField();
    // The Swiss locale fixes the grouping and decimal separators used to show and parse this
    // amount, whatever the UI language is.
    minimumCashBuffer.setLocale(FormatUtil.getSwissLocale());
    investSurplus = new Checkbox();
    rebalancingTolerance = new BigDecimalField();
    rebalancingTolerance.setSuffixComponent(new Span("%"));

    // No items are set here, because the valid choices depend on which projection is being edited.
    primaryCashMember = new ComboBox<>();
    primaryCashMember.setItemLabelGenerator(ProjectionPortfolio::getLabel);
    // Clearing the box gives the binder null, and the setter passes that null on to the
    // projection.
    primaryCashMember.setClearButtonVisible(true);

    involvedPersonas = new MultiSelectComboBox<>();
    involvedPersonas.setItems(personaDataProvider);
    involvedPersonas.setItemLabelGenerator((Persona p) -> p.getFirstName());

    financialPlan = new ComboBox<>();
    financialPlan.setItems(financialPlanDataProvider);
    financialPlan.setItemLabelGenerator((FinancialPlan p) -> p.getName());
    financialPlan.setClearButtonVisible(true);

    initializeForm(
        name,
        description,
        scenario,
        type,
        simulationStart,
        targetYear,
        baseCurrency,
        lifeExpectancy,
        isBaseline,
        inflationAdjustedOutput,
        withdrawalStrategy,
        targetSwrRate,
        minimumCashBuffer,
        investSurplus,
        rebalancingTolerance,
        primaryCashMember,
        involvedPersonas,
        financialPlan);
  }

  @Override
  protected void translateForm(Binder<Projection> binder) {
    super.translateForm(binder);
    name.setLabel(i18n("name").get());
    description.setLabel(i18n("description").get());
    scenario.setLabel(i18n("scenario").get());
    type.setLabel(i18n("type").get());
    // The items are set again because their order comes from translated labels, which change with
    // the language.
    type.setItems(getSortedEnumItems(ProjectionType.values(), "projectiontype."));
    simulationStart.setLabel(i18n("simulationStart").get());
    targetYear.setLabel(i18n("targetYear").get());
    baseCurrency.setLabel(i18n("baseCurrency").get());
    baseCurrency.setItems(getSortedEnumItems(Currency.values(), I18N_PREFIX_CURRENCY));
    lifeExpectancy.setLabel(i18n("lifeExpectancy").get());
    isBaseline.setLabel(i18n("isBaseline").get());
    inflationAdjustedOutput.setLabel(i18n("inflationAdjustedOutput").get());
    // These labels pass the "projection.form." prefix explicitly, while the captions above use
    // i18n without one.
    withdrawalStrategy.setLabel(i18n("withdrawalStrategy").prefix("projection.form.").get());
    targetSwrRate.setLabel(i18n("targetSwrRate").prefix("projection.form.").get());
    minimumCashBuffer.setLabel(i18n("minimumCashBuffer").prefix("projection.form.").get());
    investSurplus.setLabel(i18n("investSurplus").prefix("projection.form.").get());
    rebalancingTolerance.setLabel(i18n("rebalancingTolerance").prefix("projection.form.").get());
    primaryCashMember.setLabel(i18n("primaryCashMember").prefix("projection.form.").get());

    involvedPersonas.setLabel(i18n("personas").get());
    financialPlan.setLabel(i18n("financialPlan").get());
  }

  @Override
  protected void afterSetEntity(Projection entity) {
    super.afterSetEntity(entity);
    // When no entity is set, the previous item list is left in place.
    if (entity != null) {
      // Limits the primary cash member choices to this projection's members, so the box cannot
      // offer a portfolio from another projection.
      primaryCashMember.setItems(entity.getMembers());
    }
  }

  @Override
  protected void configureBinder(Binder<Projection> binder) {
    super.configureBinder(binder);

    // Each getter and setter below goes through getWithdrawalParameters(), so every bound
    // projection needs a non-null parameters object. The lambdas are cast to Serializable so the
    // binder stays serializable with the Vaadin session.
    binder
        .forField(withdrawalStrategy)
        .bind(
            (ValueProvider<Projection, WithdrawalStrategy> & Serializable)
                p -> p.getWithdrawalParameters().getStrategy(),
            (Setter<Projection, WithdrawalStrategy> & Serializable)
                (p, s) -> p.getWithdrawalParameters().setStrategy(s));

    binder
        .forField(targetSwrRate)
        .bind(
            (ValueProvider<Projection, BigDecimal> & Serializable)
                p -> p.getWithdrawalParameters().getTargetSwrRate(),
            (Setter<Projection, BigDecimal> & Serializable)
                (p, v) -> p.getWithdrawalParameters().setTargetSwrRate(v));

    binder
        .forField(minimumCashBuffer)
        .bind(
            (ValueProvider<Projection, BigDecimal> & Serializable)
                p -> p.getWithdrawalParameters().getMinimumCashBuffer(),
            (Setter<Projection, BigDecimal> & Serializable)
                (p, v) -> p.getWithdrawalParameters().setMinimumCashBuffer(v));

    binder
        .forField(investSurplus)
        .bind(
            (ValueProvider<Projection, Boolean> & Serializable)
                p -> p.getWithdrawalParameters().isInvestSurplus(),
            (Setter<Projection, Boolean> & Serializable)
                (p, v) -> p.getWithdrawalParameters().setInvestSurplus(v));

    // The converter sits between the percent shown in the field and the fraction stored on the
    // entity, so a typed 5 is held as 0.05.
    binder
        .forField(rebalancingTolerance)
        .withConverter(new PercentageRatioConverter())
        .bind(
            (ValueProvider<Projection, BigDecimal> & Serializable)
                p -> p.getWithdrawalParameters().getRebalancingTolerance(),
            (Setter<Projection, BigDecimal> & Serializable)
                (p, v) -> p.getWithdrawalParameters().setRebalancingTolerance(v));

    // Unlike the withdrawal settings, this is a property of the Projection itself, and it is
    // checked against the members set in afterSetEntity.
    binder
        .forField(primaryCashMember)
        .bind(
            (ValueProvider<Projection, ProjectionPortfolio> & Serializable)
                Projection::getPrimaryCashMember,
            (Setter<Projection, ProjectionPortfolio> & Serializable)
                Projection::setPrimaryCashMember);
  }
}
