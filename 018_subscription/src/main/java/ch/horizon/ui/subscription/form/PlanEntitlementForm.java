/*
 * Edits a plan entitlement by adding a required plan picker to the feature handling of
 * BaseEntitlementForm. configureOwnerField builds the combo box and wraps the supplied plan
 * provider in a LocalizedCatalogDataProvider. The item labels and that provider use the same
 * translated label. configureOwnerBinder ties the picker to the entity's plan, and
 * translateOwnerField relabels it and refreshes the provider's localized order after a language
 * change.
 */
package ch.horizon.ui.subscription.form;

import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.PlanEntitlement;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.ui.subscription.util.LocalizedCatalogDataProvider;
import ch.horizon.ui.subscription.util.SubscriptionLabelResolver;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.Locale;

public class PlanEntitlementForm extends BaseEntitlementForm<PlanEntitlement>
{

    private final DataProvider<SubscriptionPlan, String> planDataProvider;

    /**
     * Built in configureOwnerField and kept so translateOwnerField can refresh its order when the
     * locale changes.
     */
    private LocalizedCatalogDataProvider<SubscriptionPlan> localizedPlanDataProvider;

    private ComboBox<SubscriptionPlan> plan;

    public PlanEntitlementForm(DataProvider<SubscriptionPlan, String> planDataProvider, DataProvider<Feature, String> featureDataProvider)
    {
        super(PlanEntitlement.class, featureDataProvider, "planentitlement");
        // configureOwnerField reads this field, so it is assigned before initialize() is called.
        this.planDataProvider = planDataProvider;
        initialize();
    }

    @Override
    protected void configureOwnerField()
    {
        plan = new ComboBox<>();
        // Labels come from the resolver, which looks up keys through getSafeTranslation. The
        // intersection casts here and below make the lambdas serializable so the component can be
        // stored with the session.
        plan.setItemLabelGenerator((ItemLabelGenerator<SubscriptionPlan> & Serializable) item ->
            SubscriptionLabelResolver.localizedPlanLabel(
                item,
                key -> getSafeTranslation(key)
            )
        );

        // Gets the same label function as the combo box, so the provider works with exactly the
        // text the user sees. The locale comes from a supplier, so it is read when needed rather
        // than fixed when the field is built.
        localizedPlanDataProvider = new LocalizedCatalogDataProvider<>(
            planDataProvider,
            (SerializableFunction<SubscriptionPlan, String> & Serializable) item ->
                SubscriptionLabelResolver.localizedPlanLabel(
                    item,
                    key -> getSafeTranslation(key)
                ),
            (SerializableSupplier<Locale> & Serializable) this::getLocale
        );

        plan.setItems(localizedPlanDataProvider);
        plan.setWidthFull();
    }

    @Override
    protected Component getOwnerField()
    {
        return plan;
    }

    @Override
    protected void configureOwnerBinder(Binder<PlanEntitlement> binder)
    {
        // An empty selection fails validation with the translated plan-required message. Otherwise
        // the value is read and written through the entity's plan accessors.
        binder.forField(plan)
            .asRequired(i18n("validation.plan.required").get())
            .bind(
                (ValueProvider<PlanEntitlement, SubscriptionPlan> & Serializable) PlanEntitlement::getPlan,
                (Setter<PlanEntitlement, SubscriptionPlan> & Serializable) PlanEntitlement::setPlan
            );
    }

    @Override
    protected void translateOwnerField()
    {
        plan.setLabel(i18n("plan").get());
        // The labels depend on the locale, so the localized order is refreshed once the new
        // language is in place.
        localizedPlanDataProvider.refreshLocalizedOrder();
    }
}
