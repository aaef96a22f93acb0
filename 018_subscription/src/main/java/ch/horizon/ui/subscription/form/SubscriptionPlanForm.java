/*
 * Builds the editing form for a subscription plan. configureForm creates the input components and
 * three section headers, passes them to initializeForm with each header placed before its group,
 * and then applies layout classes through configureVisualStructure. configureBinder ties each
 * component to a getter and setter pair on the plan, and marks the app, name key, availability
 * status and plan type as required. translateForm sets every visible label from a translation key.
 * setSelectablePlans supplies the candidate plans for the bundle multi-select, which has nothing
 * to offer until it is called.
 */
package ch.horizon.ui.subscription.form;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.subscription.model.PlanAvailabilityStatus;
import ch.horizon.subscription.model.PlanType;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;
import ch.horizon.ui.subscription.util.SubscriptionLabelResolver;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Workbench form for the SubscriptionPlan entity.
 */
public class SubscriptionPlanForm extends FlowWorkbenchEntityForm<SubscriptionPlan> {

    /**
     * Components are created in configureForm, not at declaration, so the other methods that read
     * them depend on configureForm having run first; before that they are null.
     */
    private ComboBox<AppIdentifier> appId;
    private TextField nameKey;
    private TextField descriptionKey;
    private TextField ribbonKey;
    private NumberField sortOrder;
    private Checkbox highlighted;
    private Checkbox active;
    private ComboBox<PlanAvailabilityStatus> availabilityStatus;
    private Checkbox isDefaultPlan;
    private ComboBox<PlanType> planType;
    private TextField stripeProductId;
    /**
     * Multi-select of other plans bundled into this one; its items come only from
     * setSelectablePlans.
     */
    private MultiSelectComboBox<SubscriptionPlan> includedPlans;
    /**
     * Section header Divs placed between field groups; translateForm translates them again with
     * the same keys used to create them.
     */
    private Div sectionIdentity;
    private Div sectionDisplay;
    private Div sectionConfig;

    public SubscriptionPlanForm() {
        super(SubscriptionPlan.class, "subscriptionplan");
        initialize();
    }

    protected void configureForm() {
        // Create components
        appId = new ComboBox<>();
        // Offers every AppIdentifier constant; no label generator is set, so each constant shows
        // its default string form.
        appId.setItems(AppIdentifier.values());

        nameKey = new TextField();
        descriptionKey = new TextField();
        ribbonKey = new TextField();
        sortOrder = new NumberField();
        highlighted = new Checkbox();
        active = new Checkbox();
        availabilityStatus = new ComboBox<>();
        availabilityStatus.setItems(PlanAvailabilityStatus.values());
        // The label key is built from the lower-cased constant name, so a constant FOO_BAR looks
        // up availabilityStatus.foo_bar. The intersection cast with Serializable makes the lambda
        // serializable, and the same pattern is used throughout this class.
        availabilityStatus.setItemLabelGenerator((ItemLabelGenerator<PlanAvailabilityStatus> & Serializable) item ->
                i18n("availabilityStatus." + item.name().toLowerCase()).get()
        );
        isDefaultPlan = new Checkbox();
        planType = new ComboBox<>();
        planType.setItems(PlanType.values());
        // Same key scheme as availabilityStatus, under planType.
        planType.setItemLabelGenerator((ItemLabelGenerator<PlanType> & Serializable) item ->
                i18n("planType." + item.name().toLowerCase()).get()
        );
        stripeProductId = new TextField();
        includedPlans = new MultiSelectComboBox<>();
        // Candidate plans are labelled by their own getLabel, not by a translation key.
        includedPlans.setItemLabelGenerator((ItemLabelGenerator<SubscriptionPlan> & Serializable) item ->
                item.getLabel()
        );

        configureWorkbenchLayout();
        sectionIdentity = createSectionLead("section.identity");
        sectionDisplay = createSectionLead("section.display");
        sectionConfig = createSectionLead("section.config");
        // Section Divs are interleaved with the fields so each header comes directly before the
        // fields of its group.
        initializeForm(
                sectionIdentity,
                appId,
                nameKey,
                descriptionKey,
                sectionDisplay,
                ribbonKey,
                sortOrder,
                highlighted,
                active,
                availabilityStatus,
                isDefaultPlan,
                sectionConfig,
                planType,
                stripeProductId,
                includedPlans
        );
        // Must follow the creation of the components and sections above, because it applies
        // classes to those same objects.
        configureVisualStructure();
    }

    /**
     * Set the available plans for inclusion in plan bundles.
     *
     * @param plans List of plans that can be included in bundles
     */
    public void setSelectablePlans(List<SubscriptionPlan> plans) {
        // Replaces the multi-select's items on each call; before the first call there is nothing
        // to choose from.
        includedPlans.setItems(plans);
    }

    public String getI18nPrefix() {
        // Ends in a dot, so a key such as appId appended to it gives subscriptionplan.form.appId.
        return "subscriptionplan.form.";
    }

    @Override
    protected void translateForm(Binder<SubscriptionPlan> binder) {
        // The superclass translation runs first, then each component label and section header is
        // set from its key.
        super.translateForm(binder);

        appId.setLabel(i18n("appId").get());
        nameKey.setLabel(i18n("nameKey").get());
        descriptionKey.setLabel(i18n("descriptionKey").get());
        ribbonKey.setLabel(i18n("ribbonKey").get());
        sortOrder.setLabel(i18n("sortOrder").get());
        highlighted.setLabel(i18n("highlighted").get());
        active.setLabel(i18n("active").get());
        availabilityStatus.setLabel(i18n("availabilityStatus").get());
        isDefaultPlan.setLabel(i18n("isDefaultPlan").get());
        planType.setLabel(i18n("planType").get());
        stripeProductId.setLabel(i18n("stripeProductId").get());
        includedPlans.setLabel(i18n("includedPlans").get());
        translateSectionLead(sectionIdentity, "section.identity");
        translateSectionLead(sectionDisplay, "section.display");
        translateSectionLead(sectionConfig, "section.config");
    }

    /**
     * Four bindings use asRequired (app, name key, availability status, plan type), so an empty
     * value in any of them fails binder validation; the other bindings accept empty values.
     */
    protected void configureBinder(Binder<SubscriptionPlan> binder) {
        // Bind plan fields
        binder.forField(appId)
                .asRequired()
                .bind(
                        (ValueProvider<SubscriptionPlan, AppIdentifier> & Serializable) SubscriptionPlan::getAppId,
                        (Setter<SubscriptionPlan, AppIdentifier> & Serializable) SubscriptionPlan::setAppId
                );

        binder.forField(nameKey)
                .asRequired()
                .bind(
                        (ValueProvider<SubscriptionPlan, String> & Serializable) SubscriptionPlan::getNameKey,
                        (Setter<SubscriptionPlan, String> & Serializable) SubscriptionPlan::setNameKey
                );

        binder.forField(descriptionKey)
                .bind(
                        (ValueProvider<SubscriptionPlan, String> & Serializable) SubscriptionPlan::getDescriptionKey,
                        (Setter<SubscriptionPlan, String> & Serializable) SubscriptionPlan::setDescriptionKey
                );

        binder.forField(ribbonKey)
                .bind(
                        (ValueProvider<SubscriptionPlan, String> & Serializable) SubscriptionPlan::getRibbonKey,
                        (Setter<SubscriptionPlan, String> & Serializable) SubscriptionPlan::setRibbonKey
                );

        // NumberField works in Double while the plan stores a whole number. Reading widens the
        // stored value. Writing turns a cleared field into 0 and truncates toward zero, so 2.7 is
        // stored as 2 and -1.5 as -1. Values beyond the int range saturate at Integer.MAX_VALUE or
        // Integer.MIN_VALUE.
        binder.forField(sortOrder)
                .bind(
                        (ValueProvider<SubscriptionPlan, Double> & Serializable) plan ->
                                (double) plan.getSortOrder(),
                        (Setter<SubscriptionPlan, Double> & Serializable) (plan, value) ->
                                plan.setSortOrder(value != null ? value.intValue() : 0)
                );

        binder.forField(highlighted)
                .bind(
                        (ValueProvider<SubscriptionPlan, Boolean> & Serializable) SubscriptionPlan::isHighlighted,
                        (Setter<SubscriptionPlan, Boolean> & Serializable) SubscriptionPlan::setHighlighted
                );

        binder.forField(active)
                .bind(
                        (ValueProvider<SubscriptionPlan, Boolean> & Serializable) SubscriptionPlan::isActive,
                        (Setter<SubscriptionPlan, Boolean> & Serializable) SubscriptionPlan::setActive
                );

        // Reads the effective status but writes through setAvailabilityStatus, so writing the form
        // back stores the effective value that was shown unless the user changes it.
        binder.forField(availabilityStatus)
                .asRequired()
                .bind(
                        (ValueProvider<SubscriptionPlan, PlanAvailabilityStatus> & Serializable) SubscriptionPlan::getEffectiveAvailabilityStatus,
                        (Setter<SubscriptionPlan, PlanAvailabilityStatus> & Serializable) SubscriptionPlan::setAvailabilityStatus
                );

        binder.forField(isDefaultPlan)
                .bind(
                        (ValueProvider<SubscriptionPlan, Boolean> & Serializable) SubscriptionPlan::isDefaultPlan,
                        (Setter<SubscriptionPlan, Boolean> & Serializable) SubscriptionPlan::setDefaultPlan
                );

        binder.forField(planType)
                .asRequired()
                .bind(
                        (ValueProvider<SubscriptionPlan, PlanType> & Serializable) SubscriptionPlan::getPlanType,
                        (Setter<SubscriptionPlan, PlanType> & Serializable) SubscriptionPlan::setPlanType
                );

        binder.forField(stripeProductId)
                .bind(
                        (ValueProvider<SubscriptionPlan, String> & Serializable) SubscriptionPlan::getStripeProductId,
                        (Setter<SubscriptionPlan, String> & Serializable) SubscriptionPlan::setStripeProductId
                );

        // Bind included plans (for bundles)
        binder.forField(includedPlans)
                .bind(
                        (ValueProvider<SubscriptionPlan, Set<SubscriptionPlan>> & Serializable) SubscriptionPlan::getIncludedPlans,
                        (Setter<SubscriptionPlan, Set<SubscriptionPlan>> & Serializable) SubscriptionPlan::setIncludedPlans
                );

    }

    /**
     * Gives each section its section styling and each component a primary-field, field or checkbox
     * class. descriptionKey and includedPlans also get the span-2 class, and the action bar is
     * configured last.
     */
    private void configureVisualStructure() {
        configureSection(sectionIdentity);
        configureSection(sectionDisplay);
        configureSection(sectionConfig);

        addPrimaryFieldClass(appId);
        addPrimaryFieldClass(nameKey);
        addFieldClass(descriptionKey);
        addSpan2Class(descriptionKey);

        addFieldClass(ribbonKey);
        addFieldClass(sortOrder);
        addCheckboxClass(highlighted);
        addCheckboxClass(active);

        addFieldClass(availabilityStatus);
        addCheckboxClass(isDefaultPlan);

        addFieldClass(planType);
        addFieldClass(stripeProductId);
        addFieldClass(includedPlans);
        addSpan2Class(includedPlans);

        configureWorkbenchActionBar();
    }

    @Override
    protected String getWorkbenchEntityLabel(SubscriptionPlan entity) {
        // Delegates to the shared resolver, passing getSafeTranslation as the lookup function for
        // translated text.
        return SubscriptionLabelResolver.localizedEntityLabel(entity, this::getSafeTranslation);
    }

}
