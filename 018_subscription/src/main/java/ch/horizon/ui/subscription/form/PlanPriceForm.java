/*
 * Edits a price for a subscription plan: the plan, an amount, a currency, a billing interval, a
 * tax behavior and an optional Stripe price id. The fields sit under three section headings.
 * configureForm creates the fields, applies the workbench layout, places the headings and fields,
 * and then adds styling. The enum combo boxes are filled from the enum constants, but the plan
 * choices must be supplied through setSubscriptionPlans. configureBinder makes every field except
 * the Stripe id required. translateForm rewrites labels, headings and the placeholder after the
 * parent's own translation.
 */
package ch.horizon.ui.subscription.form;

import ch.horizon.core.model.Currency;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.model.PriceInterval;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.model.TaxBehavior;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class PlanPriceForm extends FlowWorkbenchEntityForm<PlanPrice> {

    private ComboBox<SubscriptionPlan> plan;
    private BigDecimalField price;
    private ComboBox<Currency> currency;
    private ComboBox<PriceInterval> interval;
    private ComboBox<TaxBehavior> taxBehavior;
    private TextField stripePriceId;

    /**
     * The section headings are kept as fields so translateForm can rewrite their text on a
     * language change.
     */
    private Div sectionPlan;
    private Div sectionBilling;
    private Div sectionStripe;

    public PlanPriceForm() {
        super(PlanPrice.class, "planprice");
        initialize();
    }

    protected void configureForm() {
        plan = new ComboBox<>();
        // Plans show their plain getLabel text, unlike the translated labels of the enum pickers.
        plan.setItemLabelGenerator((ItemLabelGenerator<SubscriptionPlan> & Serializable) SubscriptionPlan::getLabel);
        plan.setWidthFull();

        price = new BigDecimalField();
        // Selects the whole amount on focus, so typing replaces the old value.
        price.setAutoselect(true);

        currency = new ComboBox<>();
        currency.setItems(Currency.values());
        // Currency labels use the lowercased constant name under the shared global.currency.
        // prefix rather than this form's own keys.
        currency.setItemLabelGenerator((ItemLabelGenerator<Currency> & Serializable) c ->
            i18n(c.name().toLowerCase()).prefix("global.currency.").get()
        );

        interval = new ComboBox<>();
        interval.setItems(PriceInterval.values());
        interval.setItemLabelGenerator(
            (ItemLabelGenerator<PriceInterval> & Serializable) item -> i18n("interval." + item.name().toLowerCase()).get()
        );

        taxBehavior = new ComboBox<>();
        taxBehavior.setItems(TaxBehavior.values());
        taxBehavior.setItemLabelGenerator(
            (ItemLabelGenerator<TaxBehavior> & Serializable) item -> i18n("taxBehavior." + item.name().toLowerCase()).get()
        );

        stripePriceId = new TextField();

        configureWorkbenchLayout();

        sectionPlan = createSectionLead("section.plan");
        sectionBilling = createSectionLead("section.billing");
        sectionStripe = createSectionLead("section.stripe");

        // Each section heading is listed directly before the fields it introduces, which keeps the
        // plan, billing and Stripe groups together.
        initializeForm(new Component[]{
                sectionPlan,
                plan,
                sectionBilling,
                price,
                currency,
                interval,
                taxBehavior,
                sectionStripe,
                stripePriceId
        });

        // Runs after initializeForm, so styling is applied to components already placed in the
        // form.
        configureVisualStructure();
    }

    /**
     * Replaces the plan choices. plan is created in configureForm, so this works only after
     * construction, and the combo box stays empty until it is called.
     */
    public void setSubscriptionPlans(List<SubscriptionPlan> subscriptionPlans) {
        plan.setItems(subscriptionPlans);
    }

    public String getI18nPrefix() {
        return "planprice.form.";
    }

    @Override
    protected void translateForm(Binder<PlanPrice> binder) {
        // The parent translation runs first, then this form's own labels are applied.
        super.translateForm(binder);

        plan.setLabel(i18n("plan").get());
        price.setLabel(i18n("price").get());
        currency.setLabel(i18n("currency").get());
        // Setting the same constants again makes the combo box render its items through the
        // generator once more, so the currency names appear in the new language.
        currency.setItems(Currency.values());

        interval.setLabel(i18n("interval").get());
        taxBehavior.setLabel(i18n("taxBehavior").get());
        stripePriceId.setLabel(i18n("stripePriceId").get());

        translateSectionLead(sectionPlan, "section.plan");
        translateSectionLead(sectionBilling, "section.billing");
        translateSectionLead(sectionStripe, "section.stripe");

        // The placeholder text is translated too, so it also follows the current language.
        plan.setPlaceholder(i18n("plan.placeholder").get());
    }

    protected void configureBinder(Binder<PlanPrice> binder) {
        // asRequired() without a message marks the plan, amount, currency, interval and tax
        // behavior as mandatory using the default required handling.
        binder.forField(plan)
            .asRequired()
            .bind(
                (ValueProvider<PlanPrice, SubscriptionPlan> & Serializable) PlanPrice::getPlan,
                (Setter<PlanPrice, SubscriptionPlan> & Serializable) PlanPrice::setPlan
            );

        binder.forField(price)
            .asRequired()
            .bind(
                (ValueProvider<PlanPrice, BigDecimal> & Serializable) PlanPrice::getPrice,
                (Setter<PlanPrice, BigDecimal> & Serializable) PlanPrice::setPrice
            );

        binder.forField(currency)
            .asRequired()
            .bind(
                (ValueProvider<PlanPrice, Currency> & Serializable) PlanPrice::getCurrency,
                (Setter<PlanPrice, Currency> & Serializable) PlanPrice::setCurrency
            );

        binder.forField(interval)
            .asRequired()
            .bind(
                (ValueProvider<PlanPrice, PriceInterval> & Serializable) PlanPrice::getInterval,
                (Setter<PlanPrice, PriceInterval> & Serializable) PlanPrice::setInterval
            );

        binder.forField(taxBehavior)
            .asRequired()
            .bind(
                (ValueProvider<PlanPrice, TaxBehavior> & Serializable) PlanPrice::getTaxBehavior,
                (Setter<PlanPrice, TaxBehavior> & Serializable) PlanPrice::setTaxBehavior
            );

        // This binding has no asRequired, so a price may be saved with an empty Stripe id.
        binder.forField(stripePriceId)
            .bind(
                (ValueProvider<PlanPrice, String> & Serializable) PlanPrice::getStripePriceId,
                (Setter<PlanPrice, String> & Serializable) PlanPrice::setStripePriceId
            );
    }

    /**
     * Plan is styled as the primary field, and both plan and the Stripe id span two columns. The
     * four billing fields get only the plain field class.
     */
    private void configureVisualStructure() {
        configureSection(sectionPlan);
        configureSection(sectionBilling);
        configureSection(sectionStripe);

        addPrimaryFieldClass(plan);
        addSpan2Class(plan);

        addFieldClass(price);
        addFieldClass(currency);
        addFieldClass(interval);
        addFieldClass(taxBehavior);

        addFieldClass(stripePriceId);
        addSpan2Class(stripePriceId);

        // The action bar is set up last, after all sections and fields have their classes.
        configureWorkbenchActionBar();
    }
}
