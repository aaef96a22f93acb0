/*
 * Abstract Vaadin form for entitlement entities, where the chosen feature decides which editor
 * edits the entity's string value. BOOLEAN features get a checkbox, NUMERIC features get a number
 * field with an optional unit suffix, and every other type gets a text field. Each editor is bound
 * to getValue/setValue through the binder captured in configureBinder, so that method must run
 * before updateValueField can build anything. The last feature and type are cached so that picking
 * the same feature again keeps the editor. Subclasses supply the owner field, its binding and its
 * translation.
 */
package ch.horizon.ui.subscription.form;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.subscription.model.Entitlement;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.FeatureType;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;
import ch.horizon.ui.subscription.util.LocalizedCatalogDataProvider;
import ch.horizon.ui.subscription.util.SubscriptionLabelResolver;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.Locale;

/**
 * T must be both a BaseEntity and an Entitlement, so the bindings can call getFeature,
 * getSortOrder and getValue directly on the bean.
 */
public abstract class BaseEntitlementForm<T extends BaseEntity & Entitlement> extends FlowWorkbenchEntityForm<T> {
    protected final DataProvider<Feature, String> featureDataProvider;
    /**
     * Selecting a feature here drives the whole value section.
     */
    protected ComboBox<Feature> feature;
    protected IntegerField sortOrder;
    /**
     * Holds only the current value editor; it is emptied every time the editor is rebuilt.
     */
    protected Div valueContainer;
    /**
     * The editor built by updateValueField, or null while no feature is selected or no binder
     * exists yet.
     */
    protected AbstractField<?, ?> currentValueField;
    /**
     * Set in configureBinder; until then updateValueField can clear the value editor but not build
     * one.
     */
    protected Binder<T> capturedBinder;
    private Binder.Binding<T, ?> currentValueBinding;
    /**
     * Together with currentValueFeatureType, this records what the current editor was built for,
     * so updateValueField can skip an unneeded rebuild.
     */
    private Feature currentValueFeature;
    private FeatureType currentValueFeatureType;
    private LocalizedCatalogDataProvider<Feature> localizedFeatureDataProvider;
    private Div sectionScope;
    private Div sectionValue;

    protected BaseEntitlementForm(Class<T> entityClass, DataProvider<Feature, String> featureDataProvider,
            String workbenchName) {
        super(entityClass, workbenchName);
        this.featureDataProvider = featureDataProvider;
    }

    protected void configureForm() {
        feature = new ComboBox<>();
        feature.setItemLabelGenerator(
                (ItemLabelGenerator<Feature> & Serializable) selected -> SubscriptionLabelResolver
                        .localizedFeatureLabel(selected, key -> getSafeTranslation(key)));
        // Uses the same label function as the combo box, so the catalog is ordered by the text the
        // user actually sees.
        localizedFeatureDataProvider = new LocalizedCatalogDataProvider<>(featureDataProvider,
                (SerializableFunction<Feature, String> & Serializable) selected -> SubscriptionLabelResolver
                        .localizedFeatureLabel(selected, key -> getSafeTranslation(key)),
                (SerializableSupplier<Locale> & Serializable) () -> getLocale());
        feature.setItems(localizedFeatureDataProvider);
        // Hands updateValueField to dependsOn together with the feature combo box, so the value
        // editor follows the selected feature.
        dependsOn(feature, this::updateValueField);

        sortOrder = new IntegerField();
        sortOrder.setWidthFull();

        valueContainer = new Div();
        valueContainer.setWidthFull();
        // The owner field must be configured before initializeForm, which receives it through
        // getOwnerField.
        configureOwnerField();
        configureWorkbenchLayout();
        sectionScope = createSectionLead("section.scope");
        sectionValue = createSectionLead("section.value");

        initializeForm(sectionScope, getOwnerField(), feature, sortOrder, sectionValue, valueContainer);
        configureVisualStructure();
    }

    protected abstract void configureOwnerField();

    protected abstract Component getOwnerField();

    protected void configureBinder(Binder<T> binder) {
        // Kept so that bindings can be added and removed later, outside this method, each time the
        // feature changes.
        capturedBinder = binder;
        configureOwnerBinder(binder);

        binder.forField(feature).asRequired(i18n("validation.feature.required").get())
                .bind((ValueProvider<T, Feature> & Serializable) Entitlement::getFeature,
                        (Setter<T, Feature> & Serializable) (entity, featureValue) -> entity.setFeature(featureValue));
        binder.forField(sortOrder).bind((ValueProvider<T, Integer> & Serializable) Entitlement::getSortOrder,
                (Setter<T, Integer> & Serializable) (entity, sortOrderValue) -> entity.setSortOrder(sortOrderValue));
    }

    protected abstract void configureOwnerBinder(Binder<T> binder);

    /**
     * Rebuilds the value editor and its binding for the given feature, or clears both when the
     * feature is null.
     */
    protected void updateValueField(Feature selectedFeature) {
        // Skips the rebuild only for the very same Feature instance (compared with ==) whose type
        // is unchanged and whose editor exists. An equal but distinct instance, or the same
        // instance after its type has changed, is rebuilt.
        if (selectedFeature != null && currentValueField != null && selectedFeature == currentValueFeature
                && selectedFeature.getType() == currentValueFeatureType) {
            return;
        }
        currentValueFeature = selectedFeature;
        currentValueFeatureType = selectedFeature == null ? null : selectedFeature.getType();
        // The old component and its binding are removed first; otherwise the binder would keep
        // validating and writing a field that is no longer shown.
        valueContainer.removeAll();
        removeCurrentValueBinding();
        currentValueField = null;

        // The cache fields are already updated at this point, but currentValueField stays null, so
        // a later call with the same feature still passes the check above and rebuilds.
        if (selectedFeature == null || getBinder() == null) {
            return;
        }

        if (selectedFeature.getType() == FeatureType.BOOLEAN) {
            // Booleans are stored as the strings "true" / "false".
            Checkbox checkbox = new Checkbox(i18n("value.boolean.label").get());
            currentValueField = checkbox;
            addCheckboxClass(checkbox);
            // Boolean.valueOf ignores case, so a stored "TRUE" shows as checked, while null or any
            // other text shows as unchecked.
            currentValueBinding = getBinder().forField(checkbox)
                    .withConverter(
                            (SerializableFunction<Boolean, String> & Serializable) value -> String.valueOf(value),
                            (SerializableFunction<String, Boolean> & Serializable) value -> Boolean.valueOf(value),
                            i18n("error.boolean").get())
                    .bind((ValueProvider<T, String> & Serializable) Entitlement::getValue,
                            (Setter<T, String> & Serializable) (entity, valueValue) -> entity.setValue(valueValue));
            valueContainer.add(checkbox);
        } else if (selectedFeature.getType() == FeatureType.NUMERIC) {
            NumberField numberField = new NumberField(i18n("value").get());
            numberField.setWidthFull();
            // The unit translation is only used when it looks like a real translation. A result
            // such as "?unit.gb" for the key "unit.gb" contains the key and starts with "?", so
            // the raw key is shown instead.
            if (selectedFeature.getUnitKey() != null) {
                String translatedUnit = i18n(selectedFeature.getUnitKey()).get();
                if (translatedUnit.contains(selectedFeature.getUnitKey())
                        && (translatedUnit.startsWith("!") || translatedUnit.startsWith("?")
                                || translatedUnit.equals(selectedFeature.getUnitKey()))) {
                    translatedUnit = selectedFeature.getUnitKey();
                }
                numberField.setSuffixComponent(new Div(new Text(translatedUnit)));
            }
            currentValueField = numberField;
            addFieldClass(numberField);
            // Store whole numbers without a ".0" suffix.
            currentValueBinding = getBinder().forField(numberField)
                    .withConverter(
                            (SerializableFunction<Double, String> & Serializable) value -> {
                                if (value == null) {
                                    return null;
                                }
                                // 5.0 has no fraction, so it is stored as "5", while 2.5 is stored
                                // as "2.5".
                                return value % 1 == 0 ? String.valueOf(value.longValue()) : String.valueOf(value);
                            },
                            (SerializableFunction<String, Double> & Serializable) value -> {
                                // A blank or unparseable stored value shows as an empty field
                                // instead of raising a conversion error.
                                if (value == null || value.isBlank()) {
                                    return null;
                                }
                                try {
                                    return Double.valueOf(value);
                                } catch (NumberFormatException e) {
                                    return null;
                                }
                            },
                            i18n("error.numeric").get())
                    .bind((ValueProvider<T, String> & Serializable) Entitlement::getValue,
                            (Setter<T, String> & Serializable) (entity, valueValue) -> entity.setValue(valueValue));
            valueContainer.add(numberField);
        } else {
            // Any other type, including a feature whose type is null, falls back to free text.
            TextField textField = new TextField(i18n("value").get());
            textField.setWidthFull();
            currentValueField = textField;
            addFieldClass(textField);
            currentValueBinding = getBinder().forField(textField)
                    .bind((ValueProvider<T, String> & Serializable) Entitlement::getValue,
                            (Setter<T, String> & Serializable) (entity, valueValue) -> entity.setValue(valueValue));
            valueContainer.add(textField);
        }
    }

    /**
     * If no binder exists, the binding reference is left untouched.
     */
    private void removeCurrentValueBinding() {
        if (currentValueBinding != null && getBinder() != null) {
            getBinder().removeBinding(currentValueBinding);
            currentValueBinding = null;
        }
    }

    protected Binder<T> getBinder() {
        return capturedBinder;
    }

    /**
     * Relabels everything for the current locale, including whichever value editor exists, because
     * that editor received its label when it was built.
     */
    @Override
    public void translateForm(Binder<T> binder) {
        super.translateForm(binder);
        translateOwnerField();
        translateSectionLead(sectionScope, "section.scope");
        translateSectionLead(sectionValue, "section.value");
        feature.setLabel(i18n("feature").get());
        // Re-sort the feature catalog by the labels of the current locale.
        localizedFeatureDataProvider.refreshLocalizedOrder();
        sortOrder.setLabel(i18n("sortOrder").get());
        // Exactly one branch matches, because the three editor types are distinct classes; when no
        // editor exists, nothing is relabelled.
        if (currentValueField instanceof NumberField numberField) {
            numberField.setLabel(i18n("value").get());
        } else if (currentValueField instanceof TextField textField) {
            textField.setLabel(i18n("value").get());
        } else if (currentValueField instanceof Checkbox checkbox) {
            checkbox.setLabel(i18n("value.boolean.label").get());
        }
    }

    protected abstract void translateOwnerField();

    private void configureVisualStructure() {
        configureSection(sectionScope);
        configureSection(sectionValue);
        addPrimaryFieldClass(getOwnerField());
        addFieldClass(feature);
        addFieldClass(sortOrder);
        addSpan2Class(valueContainer);
        configureWorkbenchActionBar();
    }

    @Override
    protected void afterSetEntity(T entity) {
        super.afterSetEntity(entity);
        if (entity != null && entity.getFeature() != null) {
            updateValueField(entity.getFeature());
        } else {
            valueContainer.removeAll();
            removeCurrentValueBinding();
            currentValueField = null;
        }
    }

    /**
     * The resolver receives getSafeTranslation for each key it needs to translate.
     */
    protected String getWorkbenchEntityLabel(T entity) {
        return SubscriptionLabelResolver.localizedEntityLabel(entity, key -> getSafeTranslation(key));
    }
}
