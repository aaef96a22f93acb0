/*
 * A Vaadin custom field that edits one PensionFundConfiguration through a contribution-mode combo
 * box and a set of dependent inputs. An unbuffered Binder writes each field change straight into
 * the configuration it was given. The change callbacks then call updateValue, which reports that
 * same instance again as the field's value. A user-edit flag makes valueEquals treat the unchanged
 * instance as a new value. Field visibility follows the selected mode: everything but the mode is
 * hidden for null or NONE, and the four rate fields appear only for CUSTOM.
 */
package ch.horizon.ui.finance.form.bvg;

import ch.horizon.finance.model.pension.BvgContributionMode;
import ch.horizon.finance.model.pension.PensionFundConfiguration;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.finance.form.support.PercentageRatioConverter;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.Converter;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

public class BvgForm extends CustomField<PensionFundConfiguration> implements I18nSupport, ReactiveSupport {

    /**
     * The mode drives visibility; its change callback also refreshes the reported value.
     */
    private final ComboBox<BvgContributionMode> bvgMode = new ComboBox<>();
    private final ComboBox<ProjectionPortfolio> bvgTargetPortfolio = new ComboBox<>();
    private final Checkbox bvgApplyCoordination = new Checkbox();
    private final BigDecimalField bvgInsuredSalaryBasis = new BigDecimalField();
    
    // Custom BVG Rate fields
    private final BigDecimalField bvgRateAge25to34 = new BigDecimalField();
    private final BigDecimalField bvgRateAge35to44 = new BigDecimalField();
    private final BigDecimalField bvgRateAge45to54 = new BigDecimalField();
    private final BigDecimalField bvgRateAge55to65 = new BigDecimalField();

    private final Binder<PensionFundConfiguration> binder = new Binder<>(PensionFundConfiguration.class);
    
    /**
     * Null until setPresentationValue first runs; after that never null, since a null value is
     * replaced by a fresh default instance.
     */
    private PensionFundConfiguration currentConfiguration;
    // Set by a user edit of a field below, so only such an edit reports the live instance anew.
    private boolean edited;

    /**
     * Order matters: fields get items and listeners first, then bindings, then visibility.
     */
    public BvgForm() {
        FormLayout layout = new FormLayout();
        // Below 320px everything sits in one column; from 320px the span-2 fields take a full row
        // each, and the four rate fields pair up two per row.
        layout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("320px", 2)
        );

        configureFields();
        
        // Layout fields
        layout.add(bvgMode, 2);
        layout.add(bvgTargetPortfolio, 2);
        layout.add(bvgApplyCoordination, 2);
        layout.add(bvgInsuredSalaryBasis, 2);
        layout.add(bvgRateAge25to34, bvgRateAge35to44, bvgRateAge45to54, bvgRateAge55to65);

        add(layout);
        
        setupBindings();
        // No bean is bound yet and the mode is null here, so only the mode combo box is visible.
        updateFieldVisibility();
    }

    private void configureFields() {
        // Intersection casts with Serializable make these lambdas serializable, as Vaadin
        // components may be serialized with the session.
        bvgMode.setItems(BvgContributionMode.values());
        // Item labels use an explicit prefix, e.g. CUSTOM looks up "bvgMode.custom" under
        // "employmentincome.form.".
        bvgMode.setItemLabelGenerator((ItemLabelGenerator<BvgContributionMode> & Serializable) item ->
                i18n("bvgMode." + item.name().toLowerCase()).prefix("employmentincome.form.").get()
        );
        dependsOn(bvgMode, val -> {
            updateFieldVisibility();
            updateValue();
        });

        // Label is the portfolio name plus its translated type in brackets, with the type key
        // lowercased under "portfoliotype.".
        bvgTargetPortfolio.setItemLabelGenerator((ItemLabelGenerator<ProjectionPortfolio> & Serializable)
                projectionPortfolio -> projectionPortfolio.getPortfolio().getName() + " (" +
                        i18n(projectionPortfolio.getPortfolio().getType().name().toLowerCase()).prefix("portfoliotype.").get() + ")");
        // Clearing sets the target portfolio to null, and the binder writes that null into the
        // configuration.
        bvgTargetPortfolio.setClearButtonVisible(true);
        dependsOn(bvgTargetPortfolio, val -> updateValue());

        dependsOn(bvgApplyCoordination, val -> updateValue());

        bvgInsuredSalaryBasis.setClearButtonVisible(true);
        dependsOn(bvgInsuredSalaryBasis, val -> updateValue());

        // Setup rate fields with percentage suffix
        setupRateField(bvgRateAge25to34);
        setupRateField(bvgRateAge35to44);
        setupRateField(bvgRateAge45to54);
        setupRateField(bvgRateAge55to65);

        translateFields();
    }

    /**
     * Each rate field shows a "%" suffix and refreshes the reported value on every change.
     */
    private void setupRateField(BigDecimalField field) {
        field.setSuffixComponent(new Span("%"));
        dependsOn(field, val -> updateValue());
    }

    private void translateFields() {
        bvgMode.setLabel(i18n("bvgMode").get());
        bvgTargetPortfolio.setLabel(i18n("bvgTargetPortfolio").get());
        bvgApplyCoordination.setLabel(i18n("bvgApplyCoordination").get());
        bvgInsuredSalaryBasis.setLabel(i18n("bvgInsuredSalaryBasis").get());
        bvgInsuredSalaryBasis.setHelperText(i18n("bvgInsuredSalaryBasis.helper").get());
        
        // Custom BVG rate fields
        bvgRateAge25to34.setLabel(i18n("bvgRateAge25to34").get());
        bvgRateAge35to44.setLabel(i18n("bvgRateAge35to44").get());
        bvgRateAge45to54.setLabel(i18n("bvgRateAge45to54").get());
        bvgRateAge55to65.setLabel(i18n("bvgRateAge55to65").get());
    }

    /**
     * Labels in translateFields resolve under this prefix, unlike the mode item labels, which set
     * their own.
     */
    @Override
    public String getI18nPrefix() {
        return "recurringstream.form.";
    }

    /**
     * Each getter and setter is bound to one configuration property; only the four rate fields go
     * through a converter.
     */
    private void setupBindings() {
        // Bind BVG mode
        binder.forField(bvgMode)
                .bind((ValueProvider<PensionFundConfiguration, BvgContributionMode> & Serializable)
                              PensionFundConfiguration::getMode,
                      (Setter<PensionFundConfiguration, BvgContributionMode> & Serializable)
                              (conf, value) -> conf.setMode(value));

        // Bind target portfolio
        binder.forField(bvgTargetPortfolio)
                .bind((ValueProvider<PensionFundConfiguration, ProjectionPortfolio> & Serializable)
                              PensionFundConfiguration::getTargetProjectionPortfolio,
                      (Setter<PensionFundConfiguration, ProjectionPortfolio> & Serializable)
                              (conf, value) -> conf.setTargetProjectionPortfolio(value));

        // Bind apply coordination
        binder.forField(bvgApplyCoordination)
                .bind((ValueProvider<PensionFundConfiguration, Boolean> & Serializable)
                              PensionFundConfiguration::isApplyCoordinationDeduction,
                      (Setter<PensionFundConfiguration, Boolean> & Serializable)
                              (conf, value) -> conf.setApplyCoordinationDeduction(value));

        // Bind insured salary basis
        binder.forField(bvgInsuredSalaryBasis)
                .bind((ValueProvider<PensionFundConfiguration, BigDecimal> & Serializable)
                              PensionFundConfiguration::getInsuredSalaryBasis,
                      (Setter<PensionFundConfiguration, BigDecimal> & Serializable)
                              (conf, value) -> conf.setInsuredSalaryBasis(value));

        // Create percentage converter for rate fields
        Converter<BigDecimal, BigDecimal> rateConverter = createRateConverter();

        // Bind custom BVG rates with percentage conversion
        binder.forField(bvgRateAge25to34)
                .withConverter(rateConverter)
                .bind((ValueProvider<PensionFundConfiguration, BigDecimal> & Serializable)
                              PensionFundConfiguration::getCustomRateAge25to34,
                      (Setter<PensionFundConfiguration, BigDecimal> & Serializable)
                              (conf, value) -> conf.setCustomRateAge25to34(value));

        binder.forField(bvgRateAge35to44)
                .withConverter(rateConverter)
                .bind((ValueProvider<PensionFundConfiguration, BigDecimal> & Serializable)
                              PensionFundConfiguration::getCustomRateAge35to44,
                      (Setter<PensionFundConfiguration, BigDecimal> & Serializable)
                              (conf, value) -> conf.setCustomRateAge35to44(value));

        binder.forField(bvgRateAge45to54)
                .withConverter(rateConverter)
                .bind((ValueProvider<PensionFundConfiguration, BigDecimal> & Serializable)
                              PensionFundConfiguration::getCustomRateAge45to54,
                      (Setter<PensionFundConfiguration, BigDecimal> & Serializable)
                              (conf, value) -> conf.setCustomRateAge45to54(value));

        binder.forField(bvgRateAge55to65)
                .withConverter(rateConverter)
                .bind((ValueProvider<PensionFundConfiguration, BigDecimal> & Serializable)
                              PensionFundConfiguration::getCustomRateAge55to65,
                      (Setter<PensionFundConfiguration, BigDecimal> & Serializable)
                              (conf, value) -> conf.setCustomRateAge55to65(value));

        // Uses OR, so a later programmatic change cannot clear the flag; only setPresentationValue
        // resets it.
        binder.addValueChangeListener(event -> edited |= event.isFromClient());
    }

    /**
     * With mode null or NONE, only the mode box shows; a non-CUSTOM mode adds portfolio,
     * coordination and salary basis; CUSTOM also shows the four rates.
     */
    private void updateFieldVisibility() {
        BvgContributionMode mode = bvgMode.getValue();
        boolean hasBvgMode = mode != null && mode != BvgContributionMode.NONE;
        
        // Show/hide BVG fields based on selected mode
        bvgTargetPortfolio.setVisible(hasBvgMode);
        bvgApplyCoordination.setVisible(hasBvgMode);
        bvgInsuredSalaryBasis.setVisible(hasBvgMode);
        
        // Show/hide custom BVG rate fields
        boolean isCustomBvg = hasBvgMode && mode == BvgContributionMode.CUSTOM;
        bvgRateAge25to34.setVisible(isCustomBvg);
        bvgRateAge35to44.setVisible(isCustomBvg);
        bvgRateAge45to54.setVisible(isCustomBvg);
        bvgRateAge55to65.setVisible(isCustomBvg);
    }

    /**
     * The target portfolio combo box has no items until this is called.
     */
    public void setPortfolios(Collection<ProjectionPortfolio> portfolios) {
        bvgTargetPortfolio.setItems(portfolios);
    }

    /**
     * Returns the very instance the binder writes into, so the reported value is the edited object
     * itself, not a copy.
     */
    @Override
    protected PensionFundConfiguration generateModelValue() {
        return currentConfiguration;
    }

    /**
     * With edited false this is the inherited check; with edited true and both arguments the same
     * non-null instance it returns false, so updateValue fires a change event.
     */
    @Override
    protected boolean valueEquals(PensionFundConfiguration value1, PensionFundConfiguration value2) {
        // The live instance is edited in place, so after a user edit the same instance counts as changed.
        return (!edited || value1 != value2 || value1 == null) && super.valueEquals(value1, value2);
    }

    /**
     * Called when the value is set from outside; it rebinds the form to the given configuration.
     */
    @Override
    protected void setPresentationValue(PensionFundConfiguration newPresentationValue) {
        this.currentConfiguration = newPresentationValue;
        // Reset so that loading a value is not mistaken for a user edit; setBean's own field
        // updates are not client-originated, so they leave it false.
        edited = false;

        if (newPresentationValue != null) {
            // setBean copies the bean's values into the fields, then writes each later field
            // change straight back into it.
            binder.setBean(newPresentationValue);
        } else {
            // Detaches the previous bean before a default one replaces it, so the form never shows
            // a null value.
            binder.removeBean();
            // Create new default configuration
            currentConfiguration = new PensionFundConfiguration();
            binder.setBean(currentConfiguration);
        }

        // Recomputed because setBean may have changed the mode shown in the combo box.
        updateFieldVisibility();
    }

    /**
     * Creates a converter for converting between percentage display values
     * and decimal model values.
     */
    private Converter<BigDecimal, BigDecimal> createRateConverter() {
        // Called once from setupBindings; each call returns a new converter.
        return new PercentageRatioConverter();
    }
}
