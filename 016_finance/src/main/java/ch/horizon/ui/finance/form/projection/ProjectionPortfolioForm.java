/*
 * Builds and binds the Vaadin dialog form that edits one ProjectionPortfolio member of a
 * Projection: which portfolio and owner it uses, its start value, contribution limits, liquidation
 * settings and per-projection investment profile overrides. configureForm creates the fields and
 * lays them out under four section leads, translateForm applies labels, helper texts and
 * translated enum items, and configureBinder maps each field to the entity, including nested
 * liquidation parameters and a lazily created override profile. A computed signal keeps a
 * read-only start-value field in step with the chosen snapshot and the manual value. After an
 * entity is loaded, the liquidation target list is rebuilt from the projection's other members.
 */
package ch.horizon.ui.finance.form.projection;

import ch.horizon.finance.model.market.EsgClassification;
import ch.horizon.finance.model.market.InvestmentRegion;
import ch.horizon.finance.model.market.InvestmentStrategy;
import ch.horizon.finance.model.market.LiquidityProfile;
import ch.horizon.finance.model.market.RiskRating;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;
import ch.horizon.ui.base.workbench.WorkbenchDecimalField;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingDialogLifecycleSupport;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Dialog form for a planned portfolio inside a projection - which portfolio a projection member
 * represents, the override for this projection, the projected calculation values and the planned
 * liquidation settings.
 */
public class ProjectionPortfolioForm extends FlowWorkbenchEntityRelationForm<ProjectionPortfolio, Projection> {

    /**
     * Package-private field handles used by configureForm, translateForm and configureBinder; the
     * ovr prefix marks the five combos that write into the entity's investment profile override
     * rather than the portfolio's own profile.
     */
    ComboBox<Portfolio> portfolio;
    ComboBox<Persona> persona;
    IntegerField earliestWithdrawalAge;
    IntegerField plannedLiquidationAge;
    BigDecimalField conversionRate;
    ComboBox<ProjectionPortfolio> liquidationTargetMember;
    IntegerField withdrawalPriority;
    IntegerField investmentPriority;
    BigDecimalField expectedReturnDelta;
    BigDecimalField annualFeeRate;
    BigDecimalField maxAnnualContribution;
    BigDecimalField liquidationFee;
    ComboBox<RiskRating> ovrRiskRating;
    ComboBox<InvestmentRegion> ovrInvestmentRegion;
    ComboBox<EsgClassification> ovrEsgClassification;
    ComboBox<InvestmentStrategy> ovrInvestmentStrategy;
    ComboBox<LiquidityProfile> ovrLiquidityProfile;
    ComboBox<PortfolioSnapshot> referenceSnapshot;
    BigDecimalField manualOverrideValue;
    TextField calculatedStartValue;

    /**
     * Constructor inputs kept for configureForm: the personas offered as owners, the snapshots
     * offered as start-value references, and the lazy source of selectable portfolios.
     */
    private final Set<Persona> involvedPersonas;
    private final List<PortfolioSnapshot> portfolioSnapshots;
    private final DataProvider<Portfolio, String> portfolioDataProvider;
    /**
     * Section lead Divs created in configureForm and re-translated in translateForm; they sit in
     * the field layout between groups of fields.
     */
    private Div valuationSection;
    private Div contributionSection;
    private Div liquidationSection;
    private Div assumptionsSection;

    public ProjectionPortfolioForm(Set<Persona> involvedPersonas,
                                   List<PortfolioSnapshot> portfolioSnapshots,
                                   DataProvider<Portfolio, String> portfolioDataProvider) {
        // The collaborators are stored after super(...) but before initialize(), so that if
        // initialize() leads into configureForm the data provider, personas and snapshots are
        // already set.
        super(ProjectionPortfolio.class, "projection-portfolio");
        this.involvedPersonas = involvedPersonas;
        this.portfolioSnapshots = portfolioSnapshots;
        this.portfolioDataProvider = portfolioDataProvider;
        initialize();
    }

    @Override
    public String getSize() {
        // Dialog width is 64rem, capped to the viewport minus 2rem; at a 50rem-wide viewport this
        // gives min(64rem, 48rem) = 48rem.
        return "min(64rem, calc(100vw - 2rem))";
    }

    @Override
    protected void configureForm() {
        // Layout and the four section leads are created first, because initializeForm below
        // receives the section Divs in its component order.
        configureWorkbenchLayout();
        valuationSection = createSectionLead("editor.valuation");
        contributionSection = createSectionLead("editor.contributions");
        liquidationSection = createSectionLead("editor.liquidation");
        assumptionsSection = createSectionLead("editor.assumptions");

        portfolio = new ComboBox<>();
        portfolio.setItems(portfolioDataProvider);
        // The intersection cast with Serializable makes the method reference serializable, as
        // Vaadin components may be serialized with the session; the same pattern is used for every
        // lambda in this class.
        portfolio.setItemLabelGenerator((Serializable & ItemLabelGenerator<Portfolio>) Portfolio::getLabel);

        persona = new ComboBox<>();
        // A null persona set yields an empty list instead of failing; otherwise owners are listed
        // by label, ignoring case.
        persona.setItems(involvedPersonas == null ? List.<Persona>of() : involvedPersonas.stream()
                .sorted(Comparator.comparing(Persona::getLabel, String.CASE_INSENSITIVE_ORDER)).toList());
        persona.setItemLabelGenerator((Serializable & ItemLabelGenerator<Persona>) Persona::getLabel);

        earliestWithdrawalAge = new IntegerField();
        plannedLiquidationAge = new IntegerField();
        conversionRate = new WorkbenchDecimalField();
        conversionRate.setSuffixComponent(new Span("%"));

        // Starts with no items; updateTargetPortfolioItems fills it once an entity with a
        // projection is loaded.
        liquidationTargetMember = new ComboBox<>();
        liquidationTargetMember.setItems(List.of());
        liquidationTargetMember.setItemLabelGenerator((Serializable & ItemLabelGenerator<ProjectionPortfolio>) ProjectionPortfolio::getLabel);
        liquidationTargetMember.setClearButtonVisible(true);
        withdrawalPriority = new IntegerField();
        investmentPriority = new IntegerField();
        expectedReturnDelta = new WorkbenchDecimalField();
        expectedReturnDelta.setSuffixComponent(new Span("%"));
        annualFeeRate = new WorkbenchDecimalField();
        annualFeeRate.setSuffixComponent(new Span("%"));
        maxAnnualContribution = new WorkbenchDecimalField();
        // Money amounts use the Swiss locale for parsing and display, while the percentage fields
        // keep the form's locale and only add a % suffix.
        maxAnnualContribution.setLocale(FormatUtil.getSwissLocale());
        liquidationFee = new WorkbenchDecimalField();
        liquidationFee.setLocale(FormatUtil.getSwissLocale());

        ovrRiskRating = new ComboBox<>();
        ovrRiskRating.setItems(RiskRating.values());
        ovrRiskRating.setClearButtonVisible(true);
        ovrInvestmentRegion = new ComboBox<>();
        ovrInvestmentRegion.setItems(InvestmentRegion.values());
        ovrInvestmentRegion.setClearButtonVisible(true);
        ovrEsgClassification = new ComboBox<>();
        ovrEsgClassification.setItems(EsgClassification.values());
        ovrEsgClassification.setClearButtonVisible(true);
        ovrInvestmentStrategy = new ComboBox<>();
        ovrInvestmentStrategy.setItems(InvestmentStrategy.values());
        ovrInvestmentStrategy.setClearButtonVisible(true);
        ovrLiquidityProfile = new ComboBox<>();
        ovrLiquidityProfile.setItems(LiquidityProfile.values());
        ovrLiquidityProfile.setClearButtonVisible(true);
        referenceSnapshot = new ComboBox<>();
        referenceSnapshot.setItems(portfolioSnapshots);
        // Each snapshot is shown as its date in the form locale followed by its formatted amount
        // in parentheses.
        referenceSnapshot.setItemLabelGenerator((Serializable & ItemLabelGenerator<PortfolioSnapshot>) snapshot ->
                FormatUtil.formatDate(snapshot.getSnapshotDate(), getLocale()) + " ("
                        + FormatUtil.formatCurrency(snapshot.getAmount()) + ")");
        manualOverrideValue = new WorkbenchDecimalField();
        manualOverrideValue.setLocale(FormatUtil.getSwissLocale());
        calculatedStartValue = new TextField();
        calculatedStartValue.setReadOnly(true);

        // Signals mirror the snapshot combo and the manual value field, so the computed start
        // value below recomputes whenever either changes.
        ValueSignal<PortfolioSnapshot> selectedSnapshot = valueSignal(referenceSnapshot);
        ValueSignal<BigDecimal> enteredValue = valueSignal(manualOverrideValue);
        // The manual value wins, then the selected snapshot's amount, then zero: with no manual
        // value and a snapshot of 12000 the field shows 12000 as currency; with both empty it
        // shows zero. The write-back consumer does nothing, as the field is read-only.
        calculatedStartValue.bindValue(Signal.computed((Serializable & SignalComputation<String>) () -> {
            BigDecimal value = enteredValue.get();
            PortfolioSnapshot snapshot = selectedSnapshot.get();
            return FormatUtil.formatCurrency(value != null ? value
                    : snapshot != null ? snapshot.getAmount() : BigDecimal.ZERO);
        }), (Serializable & SerializableConsumer<String>) text -> {
        });

        // The array order is the on-screen order: each section lead is followed by the fields of
        // its group.
        initializeForm(new Component[]{valuationSection, portfolio, persona, referenceSnapshot, manualOverrideValue,
                calculatedStartValue, contributionSection, withdrawalPriority, investmentPriority,
                maxAnnualContribution, liquidationSection, earliestWithdrawalAge, plannedLiquidationAge, conversionRate,
                liquidationTargetMember, liquidationFee, assumptionsSection, expectedReturnDelta, annualFeeRate,
                ovrRiskRating, ovrInvestmentRegion, ovrEsgClassification, ovrInvestmentStrategy, ovrLiquidityProfile});
        // Section styling is applied after initializeForm so the Divs are already children of the
        // form.
        for (Div section : List.of(valuationSection, contributionSection, liquidationSection, assumptionsSection)) {
            configureSection(section);
        }
        // Section leads are Divs; every other child is a field.
        getChildren().filter(component -> !(component instanceof Div)).forEach(this::addFieldClass);
        // The action bar is configured last, after all fields and sections have been added.
        configureWorkbenchActionBar();
    }

    public void setSnapshotProvider(DataProvider<PortfolioSnapshot, String> provider) {
        // Replaces the list given to the constructor with a provider; the signal above still reads
        // the selected value, so the computed start value keeps working.
        referenceSnapshot.setItems(provider);
    }

    public void focusEditorField(String key) {
        // Maps six editor keys to their fields and passes persona separately to the helper; keys
        // for other fields, such as conversionRate, have no entry here.
        ConsultingDialogLifecycleSupport.focusField(key, persona, Map.of(
                "persona", persona,
                "manualOverrideValue", manualOverrideValue,
                "withdrawalPriority", withdrawalPriority,
                "investmentPriority", investmentPriority,
                "referenceSnapshot", referenceSnapshot,
                "plannedLiquidationAge", plannedLiquidationAge));
    }

    @Override
    protected boolean useReferenceEditor() {
        return true;
    }

    @Override
    protected boolean useSubmitValidation() {
        return true;
    }

    private void updateTargetPortfolioItems() {
        // Without a loaded entity or its projection the item list is left as it was, initially
        // empty.
        if (entity != null && entity.getProjection() != null) {
            // Members are matched on id, so a member cannot be its own liquidation target. For a
            // new entity whose id is null, every other member with a null id is excluded as well,
            // because Objects.equals(null, null) is true.
            List<ProjectionPortfolio> targets = entity.getProjection().getMembers().stream()
                    .filter(m -> !Objects.equals(m.getId(), entity.getId()))
                    .sorted(Comparator.comparing(ProjectionPortfolio::getLabel, String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
            // Targets are listed by label, ignoring case, matching the ordering used for personas.
            liquidationTargetMember.setItems(targets);
        }
    }

    @Override
    protected void afterSetEntity(ProjectionPortfolio entity) {
        super.afterSetEntity(entity);
        // The portfolio of an existing member is fixed.
        portfolio.setReadOnly(entity.getId() != null);
        // Runs after the read-only switch so the target list reflects the entity just loaded.
        updateTargetPortfolioItems();
    }

    @Override
    protected void afterSetEntityRelation(Projection entityRelation) {
        // A new member gets its projection; nothing happens before an entity is loaded.
        if (entity != null && entityRelation != null) {
            entity.setProjection(entityRelation);
        }
    }

    @Override
    protected void translateForm(Binder<ProjectionPortfolio> binder) {
        super.translateForm(binder);
        for (Div section : List.of(valuationSection, contributionSection, liquidationSection, assumptionsSection)) {
            // The key is read back from the data-section-key property of each Div, so translation
            // depends on createSectionLead having stored it there.
            translateSectionLead(section, section.getElement().getProperty("data-section-key"));
        }
        // Enum items are re-sorted by their translated labels each time the form is translated, so
        // the order follows the current language.
        configureEnum(ovrRiskRating, RiskRating.values(), "riskrating.");
        configureEnum(ovrInvestmentRegion, InvestmentRegion.values(), "investmentregion.");
        configureEnum(ovrEsgClassification, EsgClassification.values(), "esgclassification.");
        configureEnum(ovrInvestmentStrategy, InvestmentStrategy.values(), "investmentstrategy.");
        configureEnum(ovrLiquidityProfile, LiquidityProfile.values(), "liquidityprofile.");

        // These six decimal fields can be cleared, and their helper text says an empty value
        // inherits; a null value is also accepted by validDecimal.
        for (BigDecimalField field : List.of(manualOverrideValue, expectedReturnDelta, annualFeeRate,
                maxAnnualContribution, conversionRate, liquidationFee)) {
            field.setClearButtonVisible(true);
            field.setHelperText(i18n("editor.inherit").get());
        }
        earliestWithdrawalAge.setClearButtonVisible(true);
        plannedLiquidationAge.setClearButtonVisible(true);
        // Only the earliest withdrawal age gets the inherit hint; the planned liquidation age can
        // be cleared but has no helper text.
        earliestWithdrawalAge.setHelperText(i18n("editor.inherit").get());
        referenceSnapshot.setClearButtonVisible(true);
        referenceSnapshot.setHelperText(i18n("editor.snapshot-help").get());

        // The translated override word in parentheses is appended to labels of fields that
        // override a value defined elsewhere, such as the five profile combos and the liquidation
        // fee.
        String overrideSuffix = " (" + i18n("override").prefix("global.").get() + ")";
        portfolio.setLabel(i18n("portfolioName").prefix("projection.form.").get());
        persona.setLabel(i18n("owner").prefix("projection.form.").get());
        earliestWithdrawalAge.setLabel(i18n("earliestWithdrawalAge").prefix("projection.form.").get() + overrideSuffix);
        plannedLiquidationAge.setLabel(i18n("plannedLiquidationAge").prefix("projection.form.").get());
        conversionRate.setLabel(i18n("conversionRate").prefix("projection.form.").get() + overrideSuffix);
        liquidationTargetMember.setLabel(i18n("liquidationTargetPortfolio").prefix("projection.form.").get());
        withdrawalPriority.setLabel(i18n("withdrawalPriority").prefix("projection.form.").get());
        investmentPriority.setLabel(i18n("investmentPriority").prefix("projection.form.").get());
        expectedReturnDelta.setLabel(i18n("editor.return-delta-label").get());
        annualFeeRate.setLabel(i18n("annualFeeRate").prefix("projection.form.").get());
        maxAnnualContribution.setLabel(i18n("maxAnnualContribution").prefix("projection.form.").get());
        liquidationFee.setLabel(i18n("liquidationFee").prefix("projection.form.").get() + overrideSuffix);
        ovrRiskRating.setLabel(i18n("riskRating").prefix("projection.form.").get() + overrideSuffix);
        ovrInvestmentRegion.setLabel(i18n("investmentRegion").prefix("projection.form.").get() + overrideSuffix);
        ovrEsgClassification.setLabel(i18n("esgClassification").prefix("projection.form.").get() + overrideSuffix);
        ovrInvestmentStrategy.setLabel(i18n("investmentStrategy").prefix("projection.form.").get() + overrideSuffix);
        ovrLiquidityProfile.setLabel(i18n("liquidityProfile").prefix("projection.form.").get() + overrideSuffix);
        referenceSnapshot.setLabel(i18n("editor.snapshot-label").get());
        manualOverrideValue.setLabel(i18n("editor.start-value-label").get());
        calculatedStartValue.setLabel(i18n("calculatedStartValue").prefix("projection.form.").get());
    }

    @Override
    protected void configureBinder(Binder<ProjectionPortfolio> binder) {
        super.configureBinder(binder);
        // Manual value and return delta accept negative numbers; manual value allows two decimals,
        // the return delta four.
        bindDecimal(binder, manualOverrideValue,
                (Serializable & Function<ProjectionPortfolio, BigDecimal>) ProjectionPortfolio::getManualOverrideValue,
                (Serializable & BiConsumer<ProjectionPortfolio, BigDecimal>) ProjectionPortfolio::setManualOverrideValue, false, 2);
        bindDecimal(binder, expectedReturnDelta,
                (Serializable & Function<ProjectionPortfolio, BigDecimal>) ProjectionPortfolio::getExpectedReturnDelta,
                (Serializable & BiConsumer<ProjectionPortfolio, BigDecimal>) ProjectionPortfolio::setExpectedReturnDelta, false, 4);
        // Fee rate (four decimals) and maximum contribution (two decimals) must be zero or more.
        bindDecimal(binder, annualFeeRate,
                (Serializable & Function<ProjectionPortfolio, BigDecimal>) ProjectionPortfolio::getAnnualFeeRate,
                (Serializable & BiConsumer<ProjectionPortfolio, BigDecimal>) ProjectionPortfolio::setAnnualFeeRate, true, 4);
        bindDecimal(binder, maxAnnualContribution,
                (Serializable & Function<ProjectionPortfolio, BigDecimal>) ProjectionPortfolio::getMaxAnnualContribution,
                (Serializable & BiConsumer<ProjectionPortfolio, BigDecimal>) ProjectionPortfolio::setMaxAnnualContribution, true, 2);
        // Read-only: no setter for the calculated start value. The signal binding in configureForm
        // shows the value, so reading a bean hands the field its own value back and never
        // overwrites it; the binding only keeps bindInstanceFields off this String field.
        binder.forField(calculatedStartValue).bind((Serializable & ValueProvider<ProjectionPortfolio, String>)
                portfolio -> calculatedStartValue.getValue(), null);
        // A portfolio must be chosen before the binder accepts the bean.
        binder.forField(portfolio).asRequired()
                .bind((Serializable & ValueProvider<ProjectionPortfolio, Portfolio>) ProjectionPortfolio::getPortfolio,
                        (Serializable & Setter<ProjectionPortfolio, Portfolio>) ProjectionPortfolio::setPortfolio);
        // Reading yields null when no override profile exists. Writing creates an
        // InvestmentProfile on first use, so even writing a null value leaves an empty profile on
        // the entity. The same pattern repeats for the next four combos.
        binder.forField(ovrRiskRating).bind(
                (Serializable & ValueProvider<ProjectionPortfolio, RiskRating>) portfolio -> portfolio.getInvestmentProfileOverride() != null
                        ? portfolio.getInvestmentProfileOverride().getRiskRating() : null,
                (Serializable & Setter<ProjectionPortfolio, RiskRating>) (portfolio, risk) -> {
                    if (portfolio.getInvestmentProfileOverride() == null) {
                        portfolio.setInvestmentProfileOverride(new InvestmentProfile());
                    }
                    portfolio.getInvestmentProfileOverride().setRiskRating(risk);
                });
        binder.forField(ovrInvestmentRegion).bind(
                (Serializable & ValueProvider<ProjectionPortfolio, InvestmentRegion>) portfolio -> portfolio.getInvestmentProfileOverride() != null
                        ? portfolio.getInvestmentProfileOverride().getInvestmentRegion() : null,
                (Serializable & Setter<ProjectionPortfolio, InvestmentRegion>) (portfolio, region) -> {
                    if (portfolio.getInvestmentProfileOverride() == null) {
                        portfolio.setInvestmentProfileOverride(new InvestmentProfile());
                    }
                    portfolio.getInvestmentProfileOverride().setInvestmentRegion(region);
                });
        binder.forField(ovrEsgClassification).bind(
                (Serializable & ValueProvider<ProjectionPortfolio, EsgClassification>) portfolio -> portfolio.getInvestmentProfileOverride() != null
                        ? portfolio.getInvestmentProfileOverride().getEsgClassification() : null,
                (Serializable & Setter<ProjectionPortfolio, EsgClassification>) (portfolio, esg) -> {
                    if (portfolio.getInvestmentProfileOverride() == null) {
                        portfolio.setInvestmentProfileOverride(new InvestmentProfile());
                    }
                    portfolio.getInvestmentProfileOverride().setEsgClassification(esg);
                });
        binder.forField(ovrInvestmentStrategy).bind(
                (Serializable & ValueProvider<ProjectionPortfolio, InvestmentStrategy>) portfolio -> portfolio.getInvestmentProfileOverride() != null
                        ? portfolio.getInvestmentProfileOverride().getInvestmentStrategy() : null,
                (Serializable & Setter<ProjectionPortfolio, InvestmentStrategy>) (portfolio, strategy) -> {
                    if (portfolio.getInvestmentProfileOverride() == null) {
                        portfolio.setInvestmentProfileOverride(new InvestmentProfile());
                    }
                    portfolio.getInvestmentProfileOverride().setInvestmentStrategy(strategy);
                });
        binder.forField(ovrLiquidityProfile).bind(
                (Serializable & ValueProvider<ProjectionPortfolio, LiquidityProfile>) portfolio -> portfolio.getInvestmentProfileOverride() != null
                        ? portfolio.getInvestmentProfileOverride().getLiquidityProfile() : null,
                (Serializable & Setter<ProjectionPortfolio, LiquidityProfile>) (portfolio, liquidity) -> {
                    if (portfolio.getInvestmentProfileOverride() == null) {
                        portfolio.setInvestmentProfileOverride(new InvestmentProfile());
                    }
                    portfolio.getInvestmentProfileOverride().setLiquidityProfile(liquidity);
                });
        // Ages are optional; a set age must lie between 0 and 130 inclusive, so 130 passes and 131
        // or -1 fails. Both age fields share this predicate.
        SerializablePredicate<Integer> validAge = (Serializable & SerializablePredicate<Integer>) age -> age == null || age >= 0 && age <= 130;
        // Both ages live in the nested liquidation parameters, read and written through
        // getLiquidationParameters() on each call.
        binder.forField(earliestWithdrawalAge).withValidator(validAge, i18n("editor.age-error").get())
                .bind((Serializable & ValueProvider<ProjectionPortfolio, Integer>) portfolio -> portfolio.getLiquidationParameters().getEarliestWithdrawalAge(),
                        (Serializable & Setter<ProjectionPortfolio, Integer>) (portfolio, age) ->
                                portfolio.getLiquidationParameters().setEarliestWithdrawalAge(age));
        binder.forField(plannedLiquidationAge).withValidator(validAge, i18n("editor.age-error").get())
                .bind((Serializable & ValueProvider<ProjectionPortfolio, Integer>) portfolio -> portfolio.getLiquidationParameters().getPlannedLiquidationAge(),
                        (Serializable & Setter<ProjectionPortfolio, Integer>) (portfolio, age) ->
                                portfolio.getLiquidationParameters().setPlannedLiquidationAge(age));
        // Conversion rate and liquidation fee use the same check as bindDecimal (zero or more, two
        // decimals) but are bound inline because their values sit in the nested liquidation
        // parameters.
        binder.forField(conversionRate)
                .withValidator((Serializable & SerializablePredicate<BigDecimal>) value -> validDecimal(value, true, 2),
                        i18n("editor.number-error").get())
                .bind((Serializable & ValueProvider<ProjectionPortfolio, BigDecimal>) portfolio -> portfolio.getLiquidationParameters().getConversionRate(),
                        (Serializable & Setter<ProjectionPortfolio, BigDecimal>) (portfolio, rate) ->
                                portfolio.getLiquidationParameters().setConversionRate(rate));
        binder.forField(liquidationFee)
                .withValidator((Serializable & SerializablePredicate<BigDecimal>) value -> validDecimal(value, true, 2),
                        i18n("editor.number-error").get())
                .bind((Serializable & ValueProvider<ProjectionPortfolio, BigDecimal>) portfolio -> portfolio.getLiquidationParameters().getLiquidationFee(),
                        (Serializable & Setter<ProjectionPortfolio, BigDecimal>) (portfolio, fee) ->
                                portfolio.getLiquidationParameters().setLiquidationFee(fee));
    }

    private <E extends Enum<E>> void configureEnum(ComboBox<E> combo, E[] values, String prefix) {
        // Each constant's translation key is the prefix plus its lower-cased name, using
        // Locale.ROOT so the key stays the same whatever the default locale; a constant ABC_DEF
        // with prefix riskrating. looks up riskrating.abc_def.
        SerializableFunction<E, String> label = value -> i18n(value.name().toLowerCase(Locale.ROOT)).prefix(prefix).get();
        combo.setItemLabelGenerator((Serializable & ItemLabelGenerator<E>) label::apply);
        // The same label function drives both display and sort order, so items appear
        // alphabetically in the current language.
        combo.setItems(Arrays.stream(values)
                .sorted(Comparator.comparing(label, String.CASE_INSENSITIVE_ORDER)).toList());
        // The placeholder shows the inherit text while the combo is empty, matching the helper
        // text on the decimal fields.
        combo.setPlaceholder(i18n("editor.inherit-placeholder").get());
    }

    private void bindDecimal(Binder<ProjectionPortfolio> binder, BigDecimalField field,
                             Function<ProjectionPortfolio, BigDecimal> getter,
                             BiConsumer<ProjectionPortfolio, BigDecimal> setter, boolean positive, int scale) {
        // Wraps a getter and setter pair into serializable binder callbacks and attaches the
        // shared number check with the given sign rule and decimal limit.
        binder.forField(field)
                .withValidator((Serializable & SerializablePredicate<BigDecimal>) value -> validDecimal(value, positive, scale),
                        i18n("editor.number-error").get())
                .bind((Serializable & ValueProvider<ProjectionPortfolio, BigDecimal>) getter::apply,
                        (Serializable & Setter<ProjectionPortfolio, BigDecimal>) setter::accept);
    }

    private static boolean validDecimal(BigDecimal value, boolean positive, int scale) {
        // An empty field is valid, which lets the stored value be null.
        if (value == null) {
            return true;
        }
        // Trailing zeros are removed before counting decimals, so 12.3400 counts as 12.34 with
        // scale 2 and passes a limit of 2, while 1.005 has scale 3 and fails.
        BigDecimal normalized = value.stripTrailingZeros();
        // The sign is checked on the raw value, so zero passes when positive is required. Integer
        // digits are precision minus scale and may be at most 15: 1000 strips to 1E+3 with
        // precision 1 and scale -3, giving 4 integer digits.
        return ((!positive) || value.signum() >= 0)
                && normalized.scale() <= scale
                && (normalized.precision() - normalized.scale()) <= 15;
    }
}
