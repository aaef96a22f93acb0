/*
 * Edit form for Feature catalog entries, covering the application, key, name, type, unit key,
 * pricing visibility and hard-limit flag. The unit key field is visible only while the type is
 * NUMERIC. Its binding is still always applied, and its setter stores null for any other type, so
 * a hidden unit never reaches the bean. The fields are split into an identity section and a
 * behavior section.
 */
package ch.horizon.ui.subscription.form;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.FeatureType;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;

/**
 * Each field maps onto one Feature property. The unit key is the only binding with extra logic.
 */
public class FeatureForm extends FlowWorkbenchEntityForm<Feature> {
    /**
     * Offers every AppIdentifier constant, with the combo box's default labels.
     */
    private ComboBox<AppIdentifier> appId;
    private TextField featureKey;
    private TextField name;
    private ComboBox<FeatureType> type;
    private TextField unitKey;
    private Checkbox visibleInPricing;
    private Checkbox isHardLimit;
    private Div sectionIdentity;
    private Div sectionBehavior;

    public FeatureForm() {
        super(Feature.class, "feature");
        initialize();
    }

    protected void configureForm() {
        appId = new ComboBox<>();
        appId.setItems(AppIdentifier.values());

        featureKey = new TextField();
        name = new TextField();

        type = new ComboBox<>();
        type.setItems(FeatureType.values());
        // Unlike the discount form, no explicit prefix is passed, so "type." plus the lowercase
        // constant name is looked up under this form's own prefix.
        type.setItemLabelGenerator((ItemLabelGenerator<FeatureType> & Serializable)
                item -> i18n("type." + item.name().toLowerCase()).get());

        unitKey = new TextField();
        // The unit key is only shown for NUMERIC features.
        bindVisibility(type, unitKey, val -> FeatureType.NUMERIC.equals(val));

        visibleInPricing = new Checkbox();
        isHardLimit = new Checkbox();
        configureWorkbenchLayout();
        sectionIdentity = createSectionLead("section.identity");
        sectionBehavior = createSectionLead("section.behavior");

        // Section leads come before their fields; the unit key follows type, which controls its
        // visibility.
        initializeForm(sectionIdentity, appId, featureKey, name, sectionBehavior, type, unitKey, visibleInPricing,
                isHardLimit);
        configureVisualStructure();
    }

    /**
     * Prefix for this form's translation keys.
     */
    public String getI18nPrefix() {
        return "feature.form.";
    }

    /**
     * Calls the superclass first, then relabels each field and section lead from the active
     * locale.
     */
    @Override
    protected void translateForm(Binder<Feature> binder) {
        super.translateForm(binder);
        appId.setLabel(i18n("appId").get());
        featureKey.setLabel(i18n("featureKey").get());
        name.setLabel(i18n("name").get());
        type.setLabel(i18n("type").get());
        unitKey.setLabel(i18n("unitKey").get());
        visibleInPricing.setLabel(i18n("visibleInPricing").get());
        isHardLimit.setLabel(i18n("isHardLimit").get());
        translateSectionLead(sectionIdentity, "section.identity");
        translateSectionLead(sectionBehavior, "section.behavior");
    }

    /**
     * appId, featureKey, name and type are required; unitKey and the two flags are optional.
     */
    protected void configureBinder(Binder<Feature> binder) {
        binder.forField(appId).asRequired()
                .bind((ValueProvider<Feature, AppIdentifier> & Serializable) Feature::getAppId,
                        (Setter<Feature, AppIdentifier> & Serializable) (feature, value) -> feature.setAppId(value));
        binder.forField(featureKey).asRequired()
                .bind((ValueProvider<Feature, String> & Serializable) Feature::getFeatureKey,
                        (Setter<Feature, String> & Serializable) (feature, value) -> feature.setFeatureKey(value));
        binder.forField(name).asRequired()
                .bind((ValueProvider<Feature, String> & Serializable) Feature::getName,
                        (Setter<Feature, String> & Serializable) (feature, value) -> feature.setName(value));
        binder.forField(type).asRequired()
                .bind((ValueProvider<Feature, FeatureType> & Serializable) Feature::getType,
                        (Setter<Feature, FeatureType> & Serializable) (feature, value) -> feature.setType(value));

        // The unit is only stored for NUMERIC features; otherwise the bean receives null.
        Binder.Binding<Feature, String> unitKeyBinding = binder.forField(unitKey)
                .bind((ValueProvider<Feature, String> & Serializable) Feature::getUnitKey,
                        (Setter<Feature, String> & Serializable) (feature, value) -> feature
                                .setUnitKey(FeatureType.NUMERIC.equals(feature.getType()) ? value : null));
        // Always apply the binding, even while the field is hidden.
        unitKeyBinding.setIsAppliedPredicate((SerializablePredicate<Binder.Binding<Feature, String>> & Serializable) binding -> true);

        // Both flags are plain checkboxes bound straight to the bean.
        binder.forField(visibleInPricing)
                .bind((ValueProvider<Feature, Boolean> & Serializable) Feature::isVisibleInPricing,
                        (Setter<Feature, Boolean> & Serializable) (feature,
                                        value) -> feature.setVisibleInPricing(value));
        binder.forField(isHardLimit)
                .bind((ValueProvider<Feature, Boolean> & Serializable) Feature::isHardLimit,
                        (Setter<Feature, Boolean> & Serializable) (feature,
                                        value) -> feature.setHardLimit(value));
    }

    /**
     * Only delegates to the superclass, so nothing on this form changes when an entity is loaded.
     */
    @Override
    protected void afterSetEntity(Feature entity) {
        super.afterSetEntity(entity);
    }

    /**
     * Marks appId and featureKey as primary fields and styles both flags as checkboxes.
     */
    private void configureVisualStructure() {
        configureSection(sectionIdentity);
        configureSection(sectionBehavior);
        addPrimaryFieldClass(appId);
        addPrimaryFieldClass(featureKey);
        addFieldClass(name);
        addFieldClass(type);
        addFieldClass(unitKey);
        addCheckboxClass(visibleInPricing);
        addCheckboxClass(isHardLimit);
        configureWorkbenchActionBar();
    }
}
