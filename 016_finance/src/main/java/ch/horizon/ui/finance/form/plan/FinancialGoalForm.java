/*
 * Edits a FinancialGoal that belongs to a Projection, in a workbench form with one column below
 * 600px and two from 600px up. configureForm builds the components and wires their visibility
 * rules, configureBinder maps each one onto the goal, its definition, its timing or its
 * escalation, and translateForm sets the labels. The lifecycle-phase box shows a TimingMode that
 * exists only in this form: it is read from the timing's start and end trigger types, and writing
 * it back sets both triggers plus the active-after-retirement flag. The start and end date setters
 * read those triggers and store null when a date does not apply. Setting the projection relation
 * copies it onto the goal definition and reloads the target portfolio choices from that
 * projection's members.
 */
package ch.horizon.ui.finance.form.plan;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.plan.FinancialGoalPriority;
import ch.horizon.finance.model.plan.FinancialGoalType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;
import ch.horizon.ui.finance.form.PlanningCashflowFormSupport;
import ch.horizon.ui.finance.form.PlanningFieldFocus;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingDialogLifecycleSupport;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Form for managing Financial Goals.
 * Timing-related fields are shown or hidden depending on the one-time flag and the lifecycle phase.
 */
public class FinancialGoalForm extends FlowWorkbenchEntityRelationForm<FinancialGoal, Projection> implements PlanningFieldFocus {

  private TextField name;
  private ComboBox<FinancialGoalType> type;
  private ComboBox<FinancialGoalPriority> goalPriority;
  private BigDecimalField amount;

  private ComboBox<Persona> persona;
  private ComboBox<ProjectionPortfolio> targetProjectionPortfolio;
  private Checkbox householdExpense;

  private DatePicker startDate;
  private Checkbox oneTimeEvent;

  // Goal timing lifecycle phase
  private ComboBox<TimingMode> lifecyclePhase;
  /**
   * Written to the timing end date, and hidden for one-time goals and for WORK_PHASE_ONLY, where
   * the end is given by retirement.
   */
  private DatePicker fixedEndDate;

  private Checkbox inflationLinked;
  private BigDecimalField growthRate;

  private ComboBox<Currency> currency;

  /**
   * Supplies the persona choices, filtered by the String the user types into the box.
   */
  private final DataProvider<Persona, String> personaDataProvider;

  /**
   * The provider is assigned before initialize() so that it is already set if that call reaches
   * configureForm, which hands it to the persona box.
   */
  public FinancialGoalForm(final DataProvider<Persona, String> personaDataProvider) {
    super(FinancialGoal.class, "planning-cashflow");
    this.personaDataProvider = personaDataProvider;
    initialize();
  }

  @Override
  public void focusEditorField(final String field) {
    // Maps the keys callers use to the components; the key endDate points at fixedEndDate, and
    // keys such as type, priority or the checkboxes have no entry.
    ConsultingDialogLifecycleSupport.focusField(field, name,
                                                Map.of("name", name, "amount", amount, "persona", persona, "startDate", startDate,
                                                       "endDate", fixedEndDate, "growthRate", growthRate, "targetProjectionPortfolio", targetProjectionPortfolio));
  }

  /**
   * Unlike FinancialPlanForm, which decides this per instance, this form always runs in
   * reference-editor mode.
   */
  protected boolean useReferenceEditor() {
    return true;
  }

  /**
   * Only creates and wires components; the values come later through the bindings in
   * configureBinder.
   */
  protected void configureForm() {
    configureWorkbenchLayout();
    this.currency = PlanningCashflowFormSupport.currency();

    // The "0" step gives one column on any width, and the "600px" step switches to two columns at
    // 600px and wider.
    setResponsiveSteps(
            new FormLayout.ResponsiveStep("0", 1),
            new FormLayout.ResponsiveStep("600px", 2)
    );

    this.name = new TextField();

    this.type = new ComboBox<>();
    this.type.setItems(FinancialGoalType.values());
    // Labels are looked up as financialgoaltype. plus the lower-case constant name; the cast to
    // Serializable lets the lambda be stored with the component state.
    this.type.setItemLabelGenerator((ItemLabelGenerator<FinancialGoalType> & Serializable)
            it -> i18n(it.name().toLowerCase()).prefix("financialgoaltype.").get());

    this.goalPriority = new ComboBox<>();
    // Priorities are listed by translated label, while types keep the enum's declaration order.
    this.goalPriority.setItems(this.getSortedEnumItems(FinancialGoalPriority.values(), "financialgoalpriority."));
    this.goalPriority.setItemLabelGenerator((ItemLabelGenerator<FinancialGoalPriority> & Serializable)
            it -> i18n(it.name().toLowerCase()).prefix("financialgoalpriority.").get());

    this.amount = new BigDecimalField();
    // The Swiss locale sets how the amount is parsed and displayed.
    this.amount.setLocale(FormatUtil.getSwissLocale());

    this.persona = new ComboBox<>();
    this.persona.setItems(personaDataProvider);
    this.persona.setItemLabelGenerator((ItemLabelGenerator<Persona> & Serializable) Persona::getLabel);

    // No items are set here; the choices come from updateTargetPortfolios once a projection is
    // known. The clear button lets the user leave the target empty, which the binding accepts
    // because it is not required.
    this.targetProjectionPortfolio = new ComboBox<>();
    this.targetProjectionPortfolio.setItemLabelGenerator((ItemLabelGenerator<ProjectionPortfolio> & Serializable) ProjectionPortfolio::getLabel);
    this.targetProjectionPortfolio.setClearButtonVisible(true);

    this.householdExpense = new Checkbox();

    this.startDate = new DatePicker();

    this.oneTimeEvent = new Checkbox();

    // Labels use the key prefix timingmode. with the lower-case constant name.
    this.lifecyclePhase = new ComboBox<>();
    this.lifecyclePhase.setItems(TimingMode.values());
    this.lifecyclePhase.setItemLabelGenerator((ItemLabelGenerator<TimingMode> & Serializable)
            it -> i18n(it.name().toLowerCase()).prefix("timingmode.").get());

    this.fixedEndDate = new DatePicker();

    this.inflationLinked = new Checkbox();
    this.growthRate = new BigDecimalField();
    // Only a "%" label is placed after the field; the number is bound to the growth rate
    // unchanged.
    this.growthRate.setSuffixComponent(new Span("%"));

    // Hide the start date when the goal starts at retirement
    bindVisibility(this.lifecyclePhase, this.startDate, mode -> mode != TimingMode.RETIREMENT_ONLY);

    // For one-time events:
    // - growth rate, inflation, and end date are hidden
    // For recurring goals:
    // - if phase is WORK_PHASE_ONLY → end date is hidden (since it's retirement-driven)
    dependsOn(this.oneTimeEvent, it -> updateDynamicFieldsVisibility());

    // If user selects WORK_PHASE_ONLY, end date is driven by retirement and hidden
    dependsOn(this.lifecyclePhase, it -> updateDynamicFieldsVisibility());

    // Every component built above is handed to initializeForm, including the currency field built
    // by PlanningCashflowFormSupport.
    initializeForm(
            this.name,
            this.type,
            this.goalPriority,
            this.amount,
            this.currency,
            this.persona,
            this.targetProjectionPortfolio,
            this.householdExpense,
            this.startDate,
            this.oneTimeEvent,
            this.lifecyclePhase,
            this.fixedEndDate,
            this.inflationLinked,
            this.growthRate
    );
  }

  /**
   * Runs whenever oneTimeEvent or lifecyclePhase changes and after a goal is loaded; start date
   * visibility is handled by its own rule in configureForm.
   */
  private void updateDynamicFieldsVisibility() {
    // A null checkbox value counts as recurring, because only Boolean.TRUE makes once true.
    final boolean once = Boolean.TRUE.equals(oneTimeEvent.getValue());
    // A null phase falls through to the recurring branch below, so the end date stays visible.
    final TimingMode mode = lifecyclePhase.getValue();

    // End date is visible for recurring goals UNLESS it's WORK_PHASE_ONLY
    // WORK_PHASE_ONLY goals end at retirement, so explicit end date is inappropriate
    fixedEndDate.setVisible(!once && mode != TimingMode.WORK_PHASE_ONLY);

    // Example: once=false with WORK_PHASE_ONLY hides only the end date; once=true hides end date,
    // inflation flag and growth rate whatever the phase is.
    inflationLinked.setVisible(!once);
    growthRate.setVisible(!once);
  }

  /**
   * Sorts by the same translated label the combo box shows, ignoring case, so the order is
   * alphabetical in the language active when configureForm runs; a later locale change relabels
   * the items but does not sort them again.
   */
  private <E extends Enum<E>> List<E> getSortedEnumItems(final E[] items, final String prefix) {
    return Arrays
            .stream(items)
            .sorted(Comparator.comparing(i -> i18n(i.name().toLowerCase()).prefix(prefix).get(), String.CASE_INSENSITIVE_ORDER))
            .toList();
  }

  @Override
  protected void afterSetEntityRelation(final Projection entityRelation) {
    // Needs both a goal and a projection; if either is null, the goal is left as is and the
    // portfolio choices are not changed.
    if ((this.entity != null) && (entityRelation != null)) {
      // Ties the goal definition to the projection it is being edited under.
      this.entity.getDefinition().setProjection(entityRelation);
      // Only portfolios that are members of this projection can be picked as the target.
      this.updateTargetPortfolios(entityRelation.getMembers());
    }
  }

  private void updateTargetPortfolios(final Set<ProjectionPortfolio> members) {
    // Guards against a call made before configureForm has created the combo box.
    if (this.targetProjectionPortfolio != null) {
      this.targetProjectionPortfolio.setItems(members);
    }
  }

  @Override
  protected void afterSetEntity(final FinancialGoal finalEntity) {
    // The base class loads the goal first, so the visibility rules below see the new oneTimeEvent
    // and lifecyclePhase values.
    super.afterSetEntity(finalEntity);
    // A null goal leaves the field visibility as it was.
    if (finalEntity != null) {
      updateDynamicFieldsVisibility();
    }
  }

  @Override
  protected void translateForm(final Binder<FinancialGoal> binder) {
    // All keys below are resolved under financialgoal.form.; the base class translates its own
    // parts first.
    super.translateForm(binder);
    final String prefix = "financialgoal.form.";
    this.name.setLabel(i18n("name").prefix(prefix).get());
    this.type.setLabel(i18n("type").prefix(prefix).get());
    this.goalPriority.setLabel(i18n("priority").prefix(prefix).get());
    this.amount.setLabel(i18n("amount").prefix(prefix).get());
    this.persona.setLabel(i18n("persona").prefix(prefix).get());
    this.targetProjectionPortfolio.setLabel(i18n("targetPortfolio").prefix(prefix).get());
    this.householdExpense.setLabel(i18n("isHouseholdExpense").prefix(prefix).get());
    this.startDate.setLabel(i18n("startDate").prefix(prefix).get());
    this.oneTimeEvent.setLabel(i18n("isOneTimeEvent").prefix(prefix).get());
    this.lifecyclePhase.setLabel(i18n("lifecyclePhase").prefix(prefix).get());
    this.fixedEndDate.setLabel(i18n("fixedEndDate").prefix(prefix).get());
    this.inflationLinked.setLabel(i18n("isInflationLinked").prefix(prefix).get());
    this.growthRate.setLabel(i18n("growthRate").prefix(prefix).get());
  }

  @Override
  protected void configureBinder(final Binder<FinancialGoal> binder) {
    // Required here are currency, name, type, priority, amount and lifecycle phase; persona,
    // target portfolio, flags, dates and growth rate may stay empty.
    super.configureBinder(binder);

    binder.forField(this.currency)
          .asRequired()
          .bind((ValueProvider<FinancialGoal, Currency> & Serializable) e -> e.getDefinition().getCurrency(),
                (Setter<FinancialGoal, Currency> & Serializable) (e, v) -> e.getDefinition().setCurrency(v));

    // Read through the goal's own getter but written into its definition.
    binder.forField(this.name)
          .asRequired()
          .bind((ValueProvider<FinancialGoal, String> & Serializable) CashflowSource::getName,
                (Setter<FinancialGoal, String> & Serializable) (e, v) -> e.getDefinition().setName(v));

    // Read with getGoalType and written with setType.
    binder.forField(this.type)
          .asRequired()
          .bind((ValueProvider<FinancialGoal, FinancialGoalType> & Serializable) FinancialGoal::getGoalType,
                (Setter<FinancialGoal, FinancialGoalType> & Serializable) (e, v) -> e.setType(v));

    binder.forField(this.goalPriority)
          .asRequired()
          .bind((ValueProvider<FinancialGoal, FinancialGoalPriority> & Serializable) FinancialGoal::getGoalPriority,
                (Setter<FinancialGoal, FinancialGoalPriority> & Serializable) (e, v) -> e.setGoalPriority(v));

    binder.forField(this.amount)
          .asRequired()
          .bind((ValueProvider<FinancialGoal, BigDecimal> & Serializable) CashflowSource::getAmount,
                (Setter<FinancialGoal, BigDecimal> & Serializable) (e, v) -> e.getDefinition().setAmount(v));

    binder.forField(this.persona)
          .bind((ValueProvider<FinancialGoal, Persona> & Serializable) CashflowSource::getPersona,
                (Setter<FinancialGoal, Persona> & Serializable) (e, v) -> e.getDefinition().setPersona(v));

    binder.forField(this.targetProjectionPortfolio)
          .bind((ValueProvider<FinancialGoal, ProjectionPortfolio> & Serializable) CashflowSource::getTargetProjectionPortfolio,
                (Setter<FinancialGoal, ProjectionPortfolio> & Serializable) (e, v) -> e.getDefinition()
                                                                                       .setTargetProjectionPortfolio(v));

    binder.forField(this.householdExpense)
          .bind((ValueProvider<FinancialGoal, Boolean> & Serializable) FinancialGoal::isHouseholdExpense,
                (Setter<FinancialGoal, Boolean> & Serializable) (e, v) -> e.setHouseholdExpense(v));

    binder.forField(this.oneTimeEvent)
          .bind((ValueProvider<FinancialGoal, Boolean> & Serializable) e -> e.getDefinition().getTiming().isOneTimeEvent(),
                (Setter<FinancialGoal, Boolean> & Serializable) (e, v) -> e.getDefinition().getTiming().setOneTimeEvent(v));

    binder.forField(this.lifecyclePhase)
          .asRequired()
          .bind((ValueProvider<FinancialGoal, TimingMode> & Serializable) e -> {
                   // The start trigger is checked first, so a timing whose start and end are both
                   // RETIREMENT reads as RETIREMENT_ONLY.
                   if (e.getDefinition().getTiming().getStartTriggerType() == TimingTriggerType.RETIREMENT) {
                     return TimingMode.RETIREMENT_ONLY;
                   }
                   if (e.getDefinition().getTiming().getEndTriggerType() == TimingTriggerType.RETIREMENT) {
                     // Example: start DATE and end RETIREMENT reads as WORK_PHASE_ONLY; start DATE
                     // and end DATE reads as ALWAYS.
                     return TimingMode.WORK_PHASE_ONLY;
                   }
                   return TimingMode.ALWAYS;
                },
                (Setter<FinancialGoal, TimingMode> & Serializable) (e, v) -> {
                  // Each branch rewrites both trigger types and the active-after-retirement flag,
                  // so picking a phase fully replaces the previous timing setup; saving an
                  // unchanged WORK_PHASE_ONLY goal still sets active-after-retirement to false.
                  if (v == TimingMode.WORK_PHASE_ONLY) {
                    // Start on a date, end at retirement
                    e.getDefinition().getTiming().setStartTriggerType(TimingTriggerType.DATE);
                    e.getDefinition().getTiming().setEndTriggerType(TimingTriggerType.RETIREMENT);
                    e.getDefinition().getTiming().setActiveAfterRetirement(false);
                  } else if (v == TimingMode.RETIREMENT_ONLY) {
                    // Start at retirement, end on a date
                    e.getDefinition().getTiming().setStartTriggerType(TimingTriggerType.RETIREMENT);
                    e.getDefinition().getTiming().setEndTriggerType(TimingTriggerType.DATE);
                    e.getDefinition().getTiming().setActiveAfterRetirement(true);
                  } else {
                    // ALWAYS: Fixed dates
                    e.getDefinition().getTiming().setStartTriggerType(TimingTriggerType.DATE);
                    e.getDefinition().getTiming().setEndTriggerType(TimingTriggerType.DATE);
                    e.getDefinition().getTiming().setActiveAfterRetirement(true);
                  }
                });

    // The setter stores the picked date only while the start trigger is DATE, which the lifecycle
    // phase setter sets; example: RETIREMENT_ONLY with a date still in the picker stores null.
    Binder.Binding<FinancialGoal, LocalDate> startDateBinding = binder.forField(this.startDate)
                                                               .bind((ValueProvider<FinancialGoal, LocalDate> & Serializable) e -> e.getDefinition().getTiming().getStartDate(),
                                                                     (Setter<FinancialGoal, LocalDate> & Serializable) (e, v) -> e.getDefinition().getTiming()
                                                                                                                                  .setStartDate(
                                                                                                                                          TimingTriggerType.DATE.equals(
                                                                                                                                                                e.getDefinition()
                                                                                                                                                                 .getTiming()
                                                                                                                                                                 .getStartTriggerType())
                                                                                                                                          ? v
                                                                                                                                          : null));
    // Marks the binding as applied even while the start date is hidden, so its setter still runs
    // and clears a stale date for RETIREMENT_ONLY goals.
    startDateBinding.setIsAppliedPredicate((SerializablePredicate<Binder.Binding<FinancialGoal, LocalDate>> & Serializable) binding -> true);

    // The end date is kept only when the end trigger is DATE and the goal is recurring; example: a
    // one-time goal, or a WORK_PHASE_ONLY goal whose end trigger is RETIREMENT, stores null.
    Binder.Binding<FinancialGoal, LocalDate> fixedEndDateBinding = binder.forField(this.fixedEndDate)
                                                                  .bind((ValueProvider<FinancialGoal, LocalDate> & Serializable) e -> e.getDefinition().getTiming().getEndDate(),
                                                                        (Setter<FinancialGoal, LocalDate> & Serializable) (e, v) -> e.getDefinition().getTiming()
                                                                                                                                     .setEndDate(
                                                                                                                                             TimingTriggerType.DATE.equals(
                                                                                                                                                                   e.getDefinition()
                                                                                                                                                                    .getTiming()
                                                                                                                                                                    .getEndTriggerType())
                                                                                                                                             && !e.getDefinition()
                                                                                                                                                  .getTiming()
                                                                                                                                                  .isOneTimeEvent()
                                                                                                                                             ? v
                                                                                                                                             : null));
    // Applied even while the end date is hidden, so hiding it for one-time or WORK_PHASE_ONLY
    // goals still nulls the stored end date.
    fixedEndDateBinding.setIsAppliedPredicate((SerializablePredicate<Binder.Binding<FinancialGoal, LocalDate>> & Serializable) binding -> true);

    // The inflation flag and the growth rate below are both written into the definition's
    // escalation settings.
    binder.forField(this.inflationLinked)
          .bind((ValueProvider<FinancialGoal, Boolean> & Serializable) e -> e.getDefinition().getEscalation().isInflationLinked(),
                (Setter<FinancialGoal, Boolean> & Serializable) (e, v) -> e.getDefinition().getEscalation().setInflationLinked(v));

    // The growth rate is stored as entered, with no range check.
    binder.forField(this.growthRate)
          .bind((ValueProvider<FinancialGoal, BigDecimal> & Serializable) e -> e.getDefinition().getEscalation().getGrowthRate(),
                (Setter<FinancialGoal, BigDecimal> & Serializable) (e, v) -> e.getDefinition().getEscalation().setGrowthRate(v));
  }

  /**
   * Defines when during the projection lifecycle a FinancialGoal is active.
   */
  private enum TimingMode {
    /** The goal is active only while the person is still working. */
    WORK_PHASE_ONLY,
    /** The goal becomes active only after the person has retired. */
    RETIREMENT_ONLY,
    /** The goal is not tied to retirement and uses fixed dates. */
    ALWAYS
  }
}
