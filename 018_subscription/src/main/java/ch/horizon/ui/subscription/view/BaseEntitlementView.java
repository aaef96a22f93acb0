/*
 * Shared workbench screen for entitlements, which tie a feature to an owner and a value;
 * subclasses supply the owner-specific parts: owner column, owner filter, owner label and the edit
 * form. configureView builds the grid, asks the subclass for the form and hands both to the
 * inherited initializeView. Every grid fetch goes through getSearchGrid, which lets the subclass
 * apply its owner filter. fetchGridData also appends sortOrder and feature name as tie-breakers to
 * whatever sort is requested. Feature names in the grid and on mobile cards are translated through
 * SubscriptionLabelResolver.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.subscription.domain.FeatureSearch;
import ch.horizon.subscription.model.Entitlement;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.FeatureType;
import ch.horizon.subscription.service.FeatureService;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.subscription.form.BaseEntitlementForm;
import ch.horizon.ui.subscription.util.SubscriptionLabelResolver;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public abstract class BaseEntitlementView<T extends BaseEntity & Entitlement, S extends BaseSearch, SRV extends BaseEntityService<T, S>>
        extends FlowWorkbenchEntityView<T, T, S, SRV> {

    protected final FeatureService featureService;
    /**
     * Kept because the grid is created with the bean type, which the superclass constructor
     * receives but createGrid needs again.
     */
    private final Class<T> entityClass;

    protected BaseEntitlementView(Class<T> entityClass,
                                  Class<S> searchClass,
                                  SRV service,
                                  NavigationService navigationService,
                                  FeatureService featureService,
                                  String workbenchName) {
        super(entityClass, searchClass, service, navigationService, workbenchName);
        this.entityClass = entityClass;
        this.featureService = featureService;
    }

    @Override
    protected void configureView() {
        Grid<T> grid = createGrid();
        BaseEntitlementForm<T> form = createEntitlementForm();
        initializeView(grid, form);
    }

    protected abstract BaseEntitlementForm<T> createEntitlementForm();

    private Grid<T> createGrid() {
        Grid<T> grid = new Grid<>(entityClass);
        // The bean-typed grid is cleared so only the columns added below appear, in this order,
        // with the subclass's owner column first.
        grid.removeAllColumns();

        addOwnerColumn(grid);

        // The intersection casts with Serializable make each lambda serializable, so components
        // holding them can be serialized along with the session.
        grid.addColumn((ValueProvider<T, ch.horizon.core.common.model.AppIdentifier> & Serializable) e -> e.getFeature().getAppId())
                .setKey("appId")
                .setHeader(i18n(getI18nPrefix() + "appId").get())
                .setSortable(true).setAutoWidth(false).setWidth("9rem").setFlexGrow(0);

        // Not sortable, since the text shown is computed by the translator at render time rather
        // than read from a single property.
        grid.addColumn((ValueProvider<T, String> & Serializable) e ->
                        SubscriptionLabelResolver.localizedFeatureLabel(e.getFeature(), key -> getSafeTranslation(key)))
                .setKey("feature")
                .setHeader(i18n(getI18nPrefix() + "feature").get())
                .setSortable(false).setAutoWidth(false).setWidth("16rem").setFlexGrow(2);

        grid.addColumn((ValueProvider<T, Integer> & Serializable) Entitlement::getSortOrder)
                .setKey("sortOrder")
                .setHeader(i18n(getI18nPrefix() + "sortOrder").get())
                .setSortable(true).setAutoWidth(false).setWidth("8rem").setFlexGrow(0);

        grid.addComponentColumn((ValueProvider<T, Component> & Serializable) e ->
                        SeedBadgeUtil.createSeedBadge(e.isSeedManaged(), i18n("seedManaged.badge").get()))
                .setKey("seedManaged")
                .setHeader(i18n("seedManaged").get())
                .setSortable(true).setAutoWidth(false).setWidth("7rem").setFlexGrow(0);

        grid.addColumn(new ComponentRenderer<>((SerializableFunction<T, Component> & Serializable) e -> {
            Feature feature = e.getFeature();
            String value = e.getValue();

            // Boolean features show a check or a cross coloured by Lumo theme variables;
            // parseBoolean is true only for "true" in any letter case, so null or any other stored
            // value shows the cross.
            if (feature.getType() == FeatureType.BOOLEAN) {
                boolean isTrue = Boolean.parseBoolean(value);
                VaadinIcon icon = isTrue ? VaadinIcon.CHECK : VaadinIcon.CLOSE;
                String color = isTrue ? "var(--lumo-success-color)" : "var(--lumo-error-color)";
                Icon iconComp = icon.create();
                iconComp.setColor(color);
                return iconComp;
            } else {
                Span span = new Span(value);
                // Non-boolean values are shown as text, with the feature's unit appended after a
                // space when a unit key is set.
                if (feature.getUnitKey() != null) {
                    // The unit lookup counts as missing when its result contains the key and
                    // either starts with ! or ? or equals the key; any other result is appended as
                    // the unit.
                    String translatedUnit = i18n(feature.getUnitKey()).get();
                    // Show the raw unit key when no translation was found
                    if (translatedUnit.contains(feature.getUnitKey()) && (translatedUnit.startsWith("!") || translatedUnit.startsWith("?") || translatedUnit.equals(feature.getUnitKey()))) {
                        span.add(" " + feature.getUnitKey());
                    } else {
                        span.add(" " + translatedUnit);
                    }
                }
                return span;
            }
        }))
                .setKey("value")
                .setHeader(i18n(getI18nPrefix() + "value").get())
                .setSortable(true).setAutoWidth(false).setWidth("12rem").setFlexGrow(1);

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<T>> getMobileCardDefinition() {
        // The card title joins owner, translated feature and value; the fields show feature, value
        // and sort order, and sortOrder ascending is both the only sort option and the default.
        return Optional.of(MobileEntityCardDefinition.builder((SerializableFunction<T, String> & Serializable) entity -> localizedEntitlementLabel(entity))
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n(getI18nPrefix() + "feature").get(), (SerializableFunction<T, String> & Serializable) entity -> localizedFeatureLabel(entity))
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n(getI18nPrefix() + "value").get(), (SerializableFunction<T, String> & Serializable) Entitlement::getValue)
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n(getI18nPrefix() + "sortOrder").get(), (SerializableFunction<T, String> & Serializable) entity -> Objects.toString(entity.getSortOrder(), ""))
                .addSortOption("sortOrder", (SerializableSupplier<String> & Serializable) () -> i18n(getI18nPrefix() + "sortOrder").get())
                .defaultSort("sortOrder", SortDirection.ASCENDING)
                .fillAvailableHeight()
                .build());
    }

    private String localizedEntitlementLabel(T entitlement) {
        // A null value prints as an empty string; the owner text comes from the subclass.
        return localizedOwnerLabel(entitlement) + " - " + localizedFeatureLabel(entitlement) + ": " + Objects.toString(entitlement.getValue(), "");
    }

    private String localizedFeatureLabel(T entitlement) {
        Feature feature = entitlement.getFeature();
        // A missing feature gives an empty string instead of calling the resolver.
        return feature != null
                ? SubscriptionLabelResolver.localizedFeatureLabel(feature, key -> getSafeTranslation(key))
                : "";
    }

    protected abstract String localizedOwnerLabel(T entitlement);

    protected abstract void addOwnerColumn(Grid<T> grid);

    @Override
    public abstract String getI18nPrefix();

    @Override
    protected void addToolbarComponentsPrefix(FormLayout toolbar) {
        addOwnerFilter(toolbar);
    }

    protected abstract void addOwnerFilter(FormLayout toolbar);

    @Override
    protected S getSearchGrid() {
        // The owner filter is layered onto the inherited search on every call, and fetchGridData
        // calls this for each page, so the current owner selection applies to every page.
        S search = super.getSearchGrid();
        applyOwnerFilter(search);
        return search;
    }

    protected abstract void applyOwnerFilter(S search);

    @Override
    protected void clearAdditionalWorkbenchFilters() {
        clearOwnerFilter();
    }

    @Override
    protected boolean hasActiveWorkbenchFilters() {
        return super.hasActiveWorkbenchFilters() || hasOwnerFilter();
    }

    /**
     * Default no-op hooks for subclasses whose owner filter has no state to clear or report;
     * hasActiveWorkbenchFilters counts the owner filter only when hasOwnerFilter is overridden to
     * return true.
     */
    protected void clearOwnerFilter() {
    }

    protected boolean hasOwnerFilter() {
        return false;
    }

    @Override
    protected Stream<T> fetchGridData(PageRequest pageRequest) {
        // Sort order and feature name always follow any requested sort
        org.springframework.data.domain.Sort finalSort = pageRequest.getSort();
        if (finalSort.isUnsorted()) {
            // With no requested sort, rows come by sortOrder then feature name, both ascending; a
            // request sorted by value descending becomes value DESC, sortOrder ASC, feature.name
            // ASC, so rows with equal values keep a stable order across pages.
            finalSort = org.springframework.data.domain.Sort.by(org.springframework.data.domain.Sort.Direction.ASC, "sortOrder", "feature.name");
        } else {
            finalSort = finalSort.and(org.springframework.data.domain.Sort.by(org.springframework.data.domain.Sort.Direction.ASC, "sortOrder", "feature.name"));
        }

        // Page number and size are carried over and only the sort is replaced, since PageRequest
        // instances are immutable.
        PageRequest sortedRequest = PageRequest.of(
                pageRequest.getPageNumber(),
                pageRequest.getPageSize(),
                finalSort
        );

        return getService().findAllEntities(getSearchGrid(), sortedRequest);
    }

    protected DataProvider<Feature, String> createFeatureDataProvider() {
        // Feature options ordered by name ascending, built through the inherited
        // createDataProvider for use by subclasses.
        return createDataProvider(featureService, FeatureSearch::new, org.springframework.data.domain.Sort.by(org.springframework.data.domain.Sort.Direction.ASC, "name"));
    }
}
