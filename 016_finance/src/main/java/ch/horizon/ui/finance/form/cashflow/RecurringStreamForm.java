/*
 * Builds the Vaadin editor for a recurring cash-flow stream that belongs to a projection, and
 * binds its fields to the stream, its definition, timing and escalation. configureForm creates the
 * components, sorts enum choices by their translated labels and links the visibility of the date
 * pickers to a UI-only timing mode. configureBinder turns that mode into start and end trigger
 * types and back again. When a projection is attached, afterSetEntityRelation copies it into the
 * stream's definition and loads the projection's members as target portfolio choices.
 * translateForm sets every label from "recurringstream.form." keys.
 */
package ch.horizon.ui.finance.form.cashflow;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;
import ch.horizon.ui.finance.form.PlanningCashflowFormSupport;
import ch.horizon.ui.finance.form.PlanningFieldFocus;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingDialogLifecycleSupport;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.DataProvider;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecurringStreamForm extends FlowWorkbenchEntityRelationForm<RecurringStream, Projection>
        implements PlanningFieldFocus {

    private TextField             name;
    private ComboBox<RecurringStreamType> type;
    private ComboBox<StreamCategory>      category;
    private BigDecimalField       amount;
    private Checkbox              netIncome;
    private ComboBox<Persona>               persona;
    private ComboBox<ProjectionPortfolio>   targetProjectionPortfolio;
    private Checkbox              householdExpense;
    private DatePicker            startDate;
    private ComboBox<TimingMode>  lifecyclePhase;
    private DatePicker            fixedEndDate;
    private Checkbox              inflationLinked;
    private BigDecimalField       growthRate;
    private ComboBox<Currency>    currency;

    private final DataProvider<Persona, String>   personaDataProvider;
    private final DataProvider<Portfolio, String> portfolioDataProvider;

    /**
     * UI-only choice that the binder turns into start and end trigger types; it is never stored on
     * the stream itself.
     */
    private enum TimingMode { WORK_PHASE_ONLY, RETIREMENT_ONLY, ALWAYS }

    /**
     * Both providers are assigned before initialize() so that form setup started from there can
     * use them; configureForm hands personaDataProvider to the persona box.
     */
    public RecurringStreamForm(DataProvider<Persona, String> personaDataProvider, DataProvider<Portfolio, String> portfolioDataProvider) {
        super(RecurringStream.class, "planning-cashflow");
        this.personaDataProvider   = personaDataProvider;
        this.portfolioDataProvider = portfolioDataProvider;
        initialize();
    }

    /**
     * Maps the field keys that callers pass to the component that should take focus, and passes
     * name as well. The key "endDate" reaches fixedEndDate, and type, category, currency and the
     * checkboxes have no key.
     */
    @Override
    public void focusEditorField(String field) {
        ConsultingDialogLifecycleSupport.focusField(field, name, Map.of(
                "name",                      name,
                "amount",                    amount,
                "persona",                   persona,
                "startDate",                 startDate,
                "endDate",                   fixedEndDate,
                "growthRate",                growthRate,
                "targetProjectionPortfolio", targetProjectionPortfolio
        ));
    }

    protected boolean useReferenceEditor() { return true; }

    protected void configureForm() {
        configureWorkbenchLayout();
        currency = PlanningCashflowFormSupport.currency();
        // One column below 600px width and two columns from 600px up.
        setResponsiveSteps(
                new FormLayout.ResponsiveStep("0",     1),
                new FormLayout.ResponsiveStep("600px", 2)
        );

        name = new TextField();

        type = new ComboBox<>();
        // Items are sorted by translated label, so the order follows the language that is active
        // when the form is configured.
        type.setItems(getSortedEnumItems(RecurringStreamType.values(), "recurringstreamtype."));
        type.setItemLabelGenerator(item ->
                i18n(item.name().toLowerCase()).prefix("recurringstreamtype.").get());

        category = new ComboBox<>();
        category.setItems(getSortedEnumItems(StreamCategory.values(), "streamcategory."));
        category.setItemLabelGenerator(item ->
                i18n(item.name().toLowerCase()).prefix("streamcategory.").get());

        amount     = new BigDecimalField();
        netIncome  = new Checkbox();

        persona = new ComboBox<>();
        // Personas come from the injected provider, while target portfolios are filled later from
        // the projection in updateTargetPortfolios.
        persona.setItems(personaDataProvider);
        persona.setItemLabelGenerator(item ->
                item.getLabel());

        targetProjectionPortfolio = new ComboBox<>();
        targetProjectionPortfolio.setItemLabelGenerator(item ->
                item.getLabel());

        householdExpense = new Checkbox();
        startDate        = new DatePicker();
        lifecyclePhase   = new ComboBox<>();
        lifecyclePhase.setItems(TimingMode.values());
        lifecyclePhase.setItemLabelGenerator(item ->
                i18n(item.name().toLowerCase()).prefix("timingmode.").get());
        fixedEndDate     = new DatePicker();
        // The start picker is shown only in the modes whose start trigger becomes DATE in
        // configureBinder, namely WORK_PHASE_ONLY and ALWAYS.
        bindVisibility(
                lifecyclePhase,
                startDate,
                mode -> mode == TimingMode.WORK_PHASE_ONLY || mode == TimingMode.ALWAYS);
        // The end picker is shown only in the modes whose end trigger becomes DATE, namely
        // RETIREMENT_ONLY and ALWAYS.
        bindVisibility(
                lifecyclePhase,
                fixedEndDate,
                mode -> mode == TimingMode.RETIREMENT_ONLY || mode == TimingMode.ALWAYS);
        // Shows the required marker for a phase-bound stream. With no mode chosen the marker stays
        // hidden, yet the persona validator in configureBinder still rejects an empty persona.
        dependsOn(
                lifecyclePhase,
                mode -> persona.setRequiredIndicatorVisible(mode != null && mode != TimingMode.ALWAYS));
        inflationLinked  = new Checkbox();
        growthRate       = new BigDecimalField();
        // The suffix only labels the value as a percentage; the number is bound to the escalation
        // unchanged.
        growthRate.setSuffixComponent(new Span("%"));

        // The array order sets the layout order, which is why currency comes right after amount
        // even though it is created earlier.
        initializeForm(new Component[]{
                name, type, category, amount, currency, netIncome, persona, targetProjectionPortfolio, householdExpense,
                startDate, lifecyclePhase, fixedEndDate, inflationLinked, growthRate});
    }

    /**
     * Compares labels case-insensitively, so with labels "beta", "Alpha" and "gamma" the result is
     * Alpha, beta, gamma, whatever order the enum constants are declared in.
     */
    private <E extends Enum<E>> List<E> getSortedEnumItems(E[] values, String i18nPrefix) {
        return Arrays.stream(values).sorted(Comparator.comparing(item ->
                i18n(item.name().toLowerCase()).prefix(i18nPrefix).get(), String.CASE_INSENSITIVE_ORDER)).toList();
    }

    @Override
    protected void afterSetEntityRelation(Projection projection) {
        // Does nothing unless both a stream and a projection are present, so the portfolio choices
        // keep their previous items in that case.
        if (entity!= null && projection != null) {
            entity.getDefinition().setProjection(projection);
            updateTargetPortfolios(projection.getMembers());
        }
    }
    private void updateTargetPortfolios(Set<ProjectionPortfolio> members){
        // Guards against a call made before configureForm has created the combo box.
        if( targetProjectionPortfolio != null )
            targetProjectionPortfolio.setItems(members);
    }

    @Override
    protected void translateForm(Binder<RecurringStream> binder) {
        super.translateForm(binder);
        final String prefix = "recurringstream.form.";
        name.setLabel(             i18n("name")            .prefix(prefix).get());
        type.setLabel(             i18n("type")            .prefix(prefix).get());
        category.setLabel(         i18n("category")        .prefix(prefix).get());
        amount.setLabel(           i18n("amount")          .prefix(prefix).get());
        netIncome.setLabel(        i18n("isNetIncome")     .prefix(prefix).get());
        persona.setLabel(          i18n("persona")         .prefix(prefix).get());
        targetProjectionPortfolio.setLabel(i18n("targetPortfolio").prefix(prefix).get());
        householdExpense.setLabel( i18n("isHouseholdExpense").prefix(prefix).get());
        startDate.setLabel(        i18n("startDate")       .prefix(prefix).get());
        lifecyclePhase.setLabel(   i18n("lifecyclePhase")  .prefix(prefix).get());
        fixedEndDate.setLabel(     i18n("fixedEndDate")    .prefix(prefix).get());
        inflationLinked.setLabel(  i18n("isInflationLinked").prefix(prefix).get());
        growthRate.setLabel(       i18n("growthRate")      .prefix(prefix).get());
    }

    @Override
    protected void configureBinder(Binder<RecurringStream> binder) {
        super.configureBinder(binder);
        // Values are read through the stream's own getters, but most setters write into its
        // definition, timing or escalation objects.
        binder.forField(currency).asRequired()
                .bind(item -> item.getDefinition().getCurrency(),
                      (item, value) -> item.getDefinition().setCurrency(value));
        binder.forField(name).asRequired()
                .bind(item -> item.getName(),
                      (item, value) -> item.getDefinition().setName(value));
        binder.forField(type).asRequired()
                .bind(item -> item.getType(),
                      (item, value) -> item.setType(value));
        binder.forField(category)
                .bind(item -> item.getCategory(),
                      (item, value) -> item.setCategory(value));
        binder.forField(amount).asRequired()
                .bind(item -> item.getAmount(),
                      (item, value) -> item.getDefinition().setAmount(value));
        binder.forField(netIncome)
                .bind(item -> item.isNetIncome(),
                      (item, value) -> item.setNetIncome(value));
        // A persona is only required when the stream is tied to a lifecycle phase
        binder.forField(persona)
                .withValidator(value -> value != null || lifecyclePhase.getValue() == TimingMode.ALWAYS, i18n("form.required").prefix("global.").get())
                .bind(item -> item.getPersona(),
                      (item, value) -> item.getDefinition().setPersona(value));
        binder.forField(targetProjectionPortfolio)
                .bind(item -> item.getTargetProjectionPortfolio(),
                      (item, value) -> item.getDefinition().setTargetProjectionPortfolio(value));
        binder.forField(householdExpense)
                .bind(item -> item.isHouseholdExpense(),
                      (item, value) -> item.setHouseholdExpense(value));

        // The timing mode is derived from and stored as the start/end trigger types
        binder.forField(lifecyclePhase).asRequired()
                .bind(item -> {
                            // The start trigger is checked first, so a stream whose start and end
                            // triggers are both RETIREMENT reads as RETIREMENT_ONLY.
                            if (item.getTiming().getStartTriggerType() == TimingTriggerType.RETIREMENT) return TimingMode.RETIREMENT_ONLY;
                            // Example: start DATE and end RETIREMENT give WORK_PHASE_ONLY, and two
                            // DATE triggers fall through to ALWAYS.
                            if (item.getTiming().getEndTriggerType() == TimingTriggerType.RETIREMENT) return TimingMode.WORK_PHASE_ONLY;
                            return TimingMode.ALWAYS;
                        },
                        (item, value) -> {
                            // Only WORK_PHASE_ONLY marks the stream as inactive after retirement;
                            // the other two modes set it active.
                            if (value == TimingMode.WORK_PHASE_ONLY) {
                                item.getTiming().setStartTriggerType(TimingTriggerType.DATE);
                                item.getTiming().setEndTriggerType(TimingTriggerType.RETIREMENT);
                                item.getTiming().setActiveAfterRetirement(false);
                            } else if (value == TimingMode.RETIREMENT_ONLY) {
                                item.getTiming().setStartTriggerType(TimingTriggerType.RETIREMENT);
                                item.getTiming().setEndTriggerType(TimingTriggerType.DATE);
                                item.getTiming().setActiveAfterRetirement(true);
                            } else {
                                item.getTiming().setStartTriggerType(TimingTriggerType.DATE);
                                item.getTiming().setEndTriggerType(TimingTriggerType.DATE);
                                item.getTiming().setActiveAfterRetirement(true);
                            }
                        });

        // The setter reads the start trigger type on the item when it runs, and it stores the
        // picker's date only when that trigger is DATE. Example: with a start trigger of
        // RETIREMENT, a date still sitting in the hidden picker is saved as null.
        final var sdBinding = binder.forField(startDate)
                .bind(item -> item.getTiming().getStartDate(),
                      (item, value) -> item.getTiming().setStartDate(TimingTriggerType.DATE.equals(item.getTiming().getStartTriggerType()) ? value : null));
        // By default Vaadin skips bindings whose field is hidden, which would leave a stale date
        // on the stream. Forcing the binding to apply makes the setter run every time, so it can
        // clear the date.
        sdBinding.setIsAppliedPredicate(binding -> true);

        // Mirrors the start-date binding: the end date is kept only while the end trigger type is
        // DATE, and otherwise it is written as null.
        final var fedBinding = binder.forField(fixedEndDate)
                .bind(item -> item.getTiming().getEndDate(),
                      (item, value) -> item.getTiming().setEndDate(TimingTriggerType.DATE.equals(item.getTiming().getEndTriggerType()) ? value : null));
        // Applied even while the picker is hidden, for the same reason as the start-date binding.
        fedBinding.setIsAppliedPredicate(binding -> true);

        binder.forField(inflationLinked)
                .bind(item -> item.getEscalation().isInflationLinked(),
                      (item, value) -> item.getEscalation().setInflationLinked(value));
        // The rate is stored as typed, so an entry of 2 stays 2 even though the field shows a
        // percent sign.
        binder.forField(growthRate)
                .bind(item -> item.getEscalation().getGrowthRate(),
                      (item, value) -> item.getEscalation().setGrowthRate(value));
    }
}
