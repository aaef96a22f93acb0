/*
 * Vaadin form that edits one EmploymentIncome belonging to a Projection. configureForm builds the
 * components and translateForm gives them localized labels. configureBinder maps each component
 * onto the income's definition, timing, escalation and pension fund configuration. When the
 * Projection is set, afterSetEntityRelation links it into the income's definition and feeds its
 * member portfolios to the target-portfolio picker and the BVG sub-form. afterSetEntity gives the
 * income an empty PensionFundConfiguration when it has none, so the BVG sub-form always has an
 * object to edit.
 */
package ch.horizon.ui.finance.form.cashflow;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.pension.PensionFundConfiguration;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;
import ch.horizon.ui.finance.form.PlanningCashflowFormSupport;
import ch.horizon.ui.finance.form.PlanningFieldFocus;
import ch.horizon.ui.finance.form.bvg.BvgForm;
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
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Map;

public class EmploymentIncomeForm extends FlowWorkbenchEntityRelationForm<EmploymentIncome, Projection> implements PlanningFieldFocus {

    TextField name;
    BigDecimalField amount;
    Checkbox netIncome;
    DatePicker startDate;
    ComboBox<Persona> persona;
    ComboBox<ProjectionPortfolio> targetProjectionPortfolio;
    Checkbox linkedToRetirement;
    Checkbox activeAfterRetirement;
    DatePicker fixedEndDate;
    Checkbox inflationLinked;
    BigDecimalField growthRate;
    BvgForm bvgForm;
    private ComboBox<Currency> currency;

    /**
     * Both providers are assigned before initialize() runs, so any setup that initialize()
     * triggers can already read them.
     */
    private final DataProvider<Persona, String> personaDataProvider;
    private final DataProvider<Portfolio, String> portfolioDataProvider;

    public EmploymentIncomeForm(DataProvider<Persona, String> personaDataProvider, DataProvider<Portfolio, String> portfolioDataProvider) {
        super(EmploymentIncome.class, "planning-cashflow");
        this.personaDataProvider = personaDataProvider;
        this.portfolioDataProvider = portfolioDataProvider;
        initialize();
    }

    @Override
    public void focusEditorField(String field) {
        // Maps the field keys that callers use to components; the key "endDate" resolves to the
        // fixedEndDate picker, and the name field is also passed on its own ahead of the map.
        ConsultingDialogLifecycleSupport.focusField(field, name, Map.of(
                "name", name,
                "amount", amount,
                "persona", persona,
                "startDate", startDate,
                "endDate", fixedEndDate,
                "growthRate", growthRate,
                "netIncome", netIncome));
    }

    protected boolean useReferenceEditor() {
        return true;
    }

    protected void configureForm() {
        configureWorkbenchLayout();
        currency = PlanningCashflowFormSupport.currency();

        targetProjectionPortfolio = new ComboBox<>();
        // The intersection cast makes the method reference Serializable, so the combo box can be
        // serialized with the Vaadin session.
        targetProjectionPortfolio.setItemLabelGenerator((ItemLabelGenerator<ProjectionPortfolio> & Serializable) ProjectionPortfolio::getLabel);
        targetProjectionPortfolio.setClearButtonVisible(true);

        // A single responsive step starting at width "0" keeps the form in one column at every
        // width.
        setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));

        name = new TextField();
        amount = new BigDecimalField();
        netIncome = new Checkbox();
        startDate = new DatePicker();
        persona = new ComboBox<>();
        persona.setItems(personaDataProvider);
        persona.setItemLabelGenerator((ItemLabelGenerator<Persona> & Serializable) Persona::getLabel);

        linkedToRetirement = new Checkbox();
        activeAfterRetirement = new Checkbox();
        fixedEndDate = new DatePicker();
        // activeAfterRetirement uses the default visibility rule (shown while linked is checked),
        // and fixedEndDate uses the inverted rule, so exactly one of them is visible; an unset
        // (null) checkbox counts as not linked.
        bindVisibility(linkedToRetirement, activeAfterRetirement);
        bindVisibility(linkedToRetirement, fixedEndDate, linked -> !Boolean.TRUE.equals(linked));

        inflationLinked = new Checkbox();
        growthRate = new BigDecimalField();
        growthRate.setSuffixComponent(new Span("%"));

        bvgForm = new BvgForm();

        initializeForm(
                name,
                amount, currency,
                netIncome,
                startDate,
                persona,
                targetProjectionPortfolio,
                linkedToRetirement, activeAfterRetirement, fixedEndDate,
                inflationLinked, growthRate,
                bvgForm);
    }

    @Override
    protected void afterSetEntityRelation(Projection entityRelation) {
        // Both checks are needed because the relation and the entity can arrive separately;
        // bvgForm is checked too because it is only assigned in configureForm. Portfolios are
        // sorted by label, so the combo box lists them alphabetically.
        if (entity != null && entityRelation != null) {
            entity.getDefinition().setProjection(entityRelation);
            targetProjectionPortfolio.setItems(entityRelation.getMembers().stream().sorted(Comparator.comparing(ProjectionPortfolio::getLabel)).toList());
            if (bvgForm != null) {
                bvgForm.setPortfolios(entityRelation.getMembers());
            }
        }
    }

    @Override
    protected void afterSetEntity(EmploymentIncome entity) {
        super.afterSetEntity(entity);
        // Ensures the pension configuration is non-null, because the bvgForm binding reads and
        // writes the whole configuration object.
        if (entity != null && entity.getPensionFundConfiguration() == null) {
            entity.setPensionFundConfiguration(new PensionFundConfiguration());
        }
    }

    @Override
    protected void translateForm(Binder<EmploymentIncome> binder) {
        super.translateForm(binder);
        // The target-portfolio label uses the consulting cockpit key prefix, while the other
        // labels share the recurring-stream prefix.
        targetProjectionPortfolio.setLabel(i18n("cashflows.form.target-portfolio").prefix("consulting.cockpit.view.").get());

        var prefix = "recurringstream.form.";
        name.setLabel(i18n("name").prefix(prefix).get());
        amount.setLabel(i18n("amount").prefix(prefix).get());
        amount.setHelperText(i18n("amount.helper").prefix("employmentincome.form.").get());
        netIncome.setLabel(i18n("isNetIncome").prefix(prefix).get());
        startDate.setLabel(i18n("startDate").prefix(prefix).get());
        persona.setLabel(i18n("persona").prefix(prefix).get());

        linkedToRetirement.setLabel(i18n("isLinkedToRetirement").prefix(prefix).get());
        activeAfterRetirement.setLabel(i18n("isActiveAfterRetirement").prefix(prefix).get());
        fixedEndDate.setLabel(i18n("fixedEndDate").prefix(prefix).get());

        inflationLinked.setLabel(i18n("isInflationLinked").prefix(prefix).get());
        growthRate.setLabel(i18n("growthRate").prefix(prefix).get());
    }

    @Override
    protected void configureBinder(Binder<EmploymentIncome> binder) {
        super.configureBinder(binder);

        // Values are read through CashflowSource getters on the income itself, but every write
        // goes through getDefinition(), which holds the stored data.
        binder.forField(targetProjectionPortfolio)
                .bind(CashflowSource::getTargetProjectionPortfolio,
                        (item, target) -> item.getDefinition().setTargetProjectionPortfolio(target));
        binder.forField(currency).asRequired()
                .bind(item -> item.getDefinition().getCurrency(), (item, currency) -> item.getDefinition().setCurrency(currency));

        binder.forField(name).asRequired()
                .bind(CashflowSource::getName, (item, value) -> item.getDefinition().setName(value));
        binder.forField(amount).asRequired()
                .bind(CashflowSource::getAmount, (item, value) -> item.getDefinition().setAmount(value));
        binder.forField(netIncome)
                .bind(EmploymentIncome::isNetIncome, (item, value) -> item.setNetIncome(value));
        binder.forField(persona).asRequired()
                .bind(CashflowSource::getPersona, (item, value) -> item.getDefinition().setPersona(value));

        // The checkbox reads as checked for both RETIREMENT and FIRE, but writing true always
        // stores RETIREMENT. A FIRE-triggered income is therefore saved as RETIREMENT even if only
        // another field was edited. Writing false stores DATE.
        binder.forField(linkedToRetirement)
                .bind(item -> item.getTiming().getEndTriggerType() == TimingTriggerType.RETIREMENT
                                || item.getTiming().getEndTriggerType() == TimingTriggerType.FIRE,
                        (item, value) -> item.getTiming().setEndTriggerType(value
                                ? TimingTriggerType.RETIREMENT
                                : TimingTriggerType.DATE));
        binder.forField(startDate)
                .bind(item -> item.getTiming().getStartDate(), (item, value) -> item.getTiming().setStartDate(value));
        // The end date is stored only when the end trigger the item holds at write time is DATE;
        // for RETIREMENT or FIRE the setter clears it to null. For example, a linked income saved
        // with a date still in the hidden picker ends up with endDate null.
        Binder.Binding<EmploymentIncome, LocalDate> fixedEndDateBinding = binder.forField(fixedEndDate)
                .bind(item -> item.getTiming().getEndDate(),
                        (item, value) -> item.getTiming().setEndDate(
                                TimingTriggerType.DATE.equals(item.getTiming().getEndTriggerType()) ? value : null));
        // Vaadin skips bindings whose field is hidden by default; forcing the predicate to true
        // keeps this setter running while the picker is hidden, so its clearing rule still
        // applies.
        fixedEndDateBinding.setIsAppliedPredicate((SerializablePredicate<Binder.Binding<EmploymentIncome, LocalDate>> & Serializable) binding -> true);
        Binder.Binding<EmploymentIncome, Boolean> activeAfterRetirementBinding = binder.forField(activeAfterRetirement)
                .bind(item -> item.getTiming().isActiveAfterRetirement(),
                        (item, value) -> item.getTiming().setActiveAfterRetirement(
                                !TimingTriggerType.DATE.equals(item.getTiming().getEndTriggerType()) && Boolean.TRUE.equals(value)));
        // As with the end date, this binding always writes even when the checkbox is hidden, so
        // switching to a fixed end date resets the flag.
        activeAfterRetirementBinding.setIsAppliedPredicate((SerializablePredicate<Binder.Binding<EmploymentIncome, Boolean>> & Serializable) binding -> true);

        // Inflation linking and the growth rate are stored on the escalation part of the income,
        // and the growth rate field carries a "%" suffix.
        binder.forField(inflationLinked)
                .bind(item -> item.getEscalation().isInflationLinked(), (item, value) -> item.getEscalation().setInflationLinked(value));
        binder.forField(growthRate)
                .bind(item -> item.getEscalation().getGrowthRate(), (item, value) -> item.getEscalation().setGrowthRate(value));

        // The BVG sub-form acts as a single field whose value is the whole
        // PensionFundConfiguration, and it is written back through the income's setter.
        binder.forField(bvgForm)
                .bind(EmploymentIncome::getPensionFundConfiguration, EmploymentIncome::setPensionFundConfiguration);
    }
}
