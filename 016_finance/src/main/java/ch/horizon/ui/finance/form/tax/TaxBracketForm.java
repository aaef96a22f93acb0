/*
 * Edits one TaxBracket: the TaxTariff it belongs to, a sort order, a threshold amount and an
 * effective rate in percent. The tariff choices come from a String-filtered DataProvider passed to
 * the constructor and are shown by their getLabel() text. configureBinder requires all four
 * components, so the binder reports an error if any is empty. translateForm supplies labels and
 * section-lead texts.
 */
package ch.horizon.ui.finance.form.tax;

import ch.horizon.finance.model.tax.TaxBracket;
import ch.horizon.finance.model.tax.TaxTariff;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;

public class TaxBracketForm extends FlowWorkbenchEntityForm<TaxBracket> {
    private ComboBox<TaxTariff> tariff;
    private IntegerField sortOrder;
    private BigDecimalField thresholdAmount;
    private BigDecimalField effectiveRatePercent;
    private Div sectionTariff;
    private Div sectionRates;

    /**
     * Final and read only in configureForm, where it feeds the tariff combo box.
     */
    private final DataProvider<TaxTariff, String> tariffDataProvider;

    public TaxBracketForm(DataProvider<TaxTariff, String> tariffDataProvider) {
        super(TaxBracket.class, "taxbracket");
        // Must be assigned before initialize(), in case initialization calls configureForm, which
        // reads it.
        this.tariffDataProvider = tariffDataProvider;
        initialize();
    }

    protected void configureForm() {
        tariff = new ComboBox<>();
        tariff.setItems(tariffDataProvider);
        tariff.setItemLabelGenerator((ItemLabelGenerator<TaxTariff> & Serializable) TaxBracketForm::label);
        tariff.setWidthFull();

        sortOrder = new IntegerField();
        // The step buttons move sortOrder by one; no minimum is set, so any integer can be
        // entered.
        sortOrder.setStepButtonsVisible(true);

        thresholdAmount = new BigDecimalField();
        // Both amount fields use the locale from FormatUtil, so thresholdAmount and
        // effectiveRatePercent parse decimals the same way.
        thresholdAmount.setLocale(FormatUtil.getSwissLocale());

        effectiveRatePercent = new BigDecimalField();
        effectiveRatePercent.setLocale(FormatUtil.getSwissLocale());
        configureWorkbenchLayout();
        sectionTariff = createSectionLead("section.tariff");
        sectionRates = createSectionLead("section.rates");

        // The tariff stands alone under the first section lead, and sortOrder, threshold and rate
        // come under the rates lead.
        initializeForm(sectionTariff, tariff, sectionRates, sortOrder, thresholdAmount, effectiveRatePercent);
        configureVisualStructure();
    }

    public String getI18nPrefix() {
        return "taxbracket.form.";
    }

    @Override
    protected void translateForm(Binder<TaxBracket> binder) {
        super.translateForm(binder);
        tariff.setLabel(i18n("tariff").get());
        sortOrder.setLabel(i18n("sortOrder").get());
        thresholdAmount.setLabel(i18n("thresholdAmount").get());
        effectiveRatePercent.setLabel(i18n("effectiveRatePercent").get());
        translateSectionLead(sectionTariff, "section.tariff");
        translateSectionLead(sectionRates, "section.rates");
    }

    @Override
    protected void configureBinder(Binder<TaxBracket> binder) {
        binder.forField(tariff).asRequired().bind(
                (ValueProvider<TaxBracket, TaxTariff> & Serializable) TaxBracket::getTariff,
                (Setter<TaxBracket, TaxTariff> & Serializable) TaxBracket::setTariff);
        binder.forField(sortOrder).asRequired().bind(
                (ValueProvider<TaxBracket, Integer> & Serializable) TaxBracket::getSortOrder,
                (Setter<TaxBracket, Integer> & Serializable) TaxBracket::setSortOrder);
        binder.forField(thresholdAmount).asRequired().bind(
                (ValueProvider<TaxBracket, BigDecimal> & Serializable) TaxBracket::getThresholdAmount,
                (Setter<TaxBracket, BigDecimal> & Serializable) TaxBracket::setThresholdAmount);
        // Only emptiness is checked; a parsed decimal such as 12.5 is passed unchanged to
        // setEffectiveRatePercent.
        binder.forField(effectiveRatePercent).asRequired().bind(
                (ValueProvider<TaxBracket, BigDecimal> & Serializable) TaxBracket::getEffectiveRatePercent,
                (Setter<TaxBracket, BigDecimal> & Serializable) TaxBracket::setEffectiveRatePercent);
    }

    /**
     * Returns an empty string for a null tariff instead of calling getLabel().
     */
    private static String label(TaxTariff item) {
        return item == null ? "" : item.getLabel();
    }

    /**
     * Only the tariff combo box is primary and spans two columns; the three numeric inputs keep
     * the plain field class, and the action bar is configured last.
     */
    private void configureVisualStructure() {
        configureSection(sectionTariff);
        configureSection(sectionRates);
        addPrimaryFieldClass(tariff);
        addSpan2Class(tariff);
        addFieldClass(sortOrder);
        addFieldClass(thresholdAmount);
        addFieldClass(effectiveRatePercent);
        configureWorkbenchActionBar();
    }
}
