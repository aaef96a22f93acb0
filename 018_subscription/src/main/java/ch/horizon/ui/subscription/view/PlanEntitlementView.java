/*
 * Manages plan entitlements, which link a subscription plan to a feature. It fills the
 * plan-specific hooks of the shared entitlement view: a plan column, a plan label, a plan filter
 * combo box, the search setup and the edit form. A plan chosen in the filter sets the plan id on
 * each search and triggers a list reload. The filter's options go through a locale-aware wrapper
 * that is refreshed whenever the view is translated.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.subscription.domain.PlanEntitlementSearch;
import ch.horizon.subscription.domain.SubscriptionPlanSearch;
import ch.horizon.subscription.model.PlanEntitlement;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.service.FeatureService;
import ch.horizon.subscription.service.PlanEntitlementService;
import ch.horizon.subscription.service.SubscriptionPlanService;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.subscription.form.BaseEntitlementForm;
import ch.horizon.ui.subscription.form.PlanEntitlementForm;
import ch.horizon.ui.subscription.util.LocalizedCatalogDataProvider;
import ch.horizon.ui.subscription.util.SubscriptionLabelResolver;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "plan-entitlements", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
        icon = VaadinIcon.LIST_SELECT,
        titleKey = "planentitlement.view.title",
        parentTitleKey = "subscription.menu.title",
        order = 15,
        featureKey = "SUBSCRIPTION"
)
public class PlanEntitlementView extends BaseEntitlementView<PlanEntitlement, PlanEntitlementSearch, PlanEntitlementService> {

    /**
     * Plan service used both for the toolbar filter options and for the form's plan picker.
     */
    private final SubscriptionPlanService planService;
    private ComboBox<SubscriptionPlan> planFilter;
    /**
     * Wraps the filter's plan data provider so that it can be ordered by translated plan labels.
     * It is created together with planFilter in addOwnerFilter.
     */
    private LocalizedCatalogDataProvider<SubscriptionPlan> localizedPlanFilterDataProvider;

    /** Creates the view and injects its backing service and navigation service. */
    public PlanEntitlementView(PlanEntitlementService service, NavigationService navigationService,
                               SubscriptionPlanService planService, FeatureService featureService) {
        super(PlanEntitlement.class, PlanEntitlementSearch.class, service, navigationService, featureService, "planentitlement");
        // Assigned before initialize() because the plan data providers built in the overrides
        // below read this field.
        this.planService = planService;
        initialize();
    }

    @Override
    protected void addOwnerColumn(Grid<PlanEntitlement> grid) {
        // Shows the plan's localized label, with translations resolved through getSafeTranslation.
        grid.addColumn(entitlement -> SubscriptionLabelResolver.localizedPlanLabel(entitlement.getPlan(),
                        key -> getSafeTranslation(key)))
                .setKey("plan")
                .setHeader(i18n("plan").get())
                .setSortable(true)
                .setAutoWidth(false)
                .setWidth("16rem")
                .setFlexGrow(1);
    }

    @Override
    protected String localizedOwnerLabel(PlanEntitlement entitlement) {
        // A missing plan yields an empty label rather than a call on null.
        return entitlement.getPlan() != null
                ? SubscriptionLabelResolver.localizedPlanLabel(entitlement.getPlan(), key -> getSafeTranslation(key))
                : "";
    }

    @Override
    protected void translateView() {
        super.translateView();
        // Re-applies the plan header after a locale change; the null checks cover a translation
        // before the grid or column exists.
        if (getGrid() != null && getGrid().getColumnByKey("plan") != null) {
            getGrid().getColumnByKey("plan").setHeader(i18n("plan").get());
        }
        // planFilter is non-null only once addOwnerFilter has run, and that method also creates
        // the localized provider. The refresh re-sorts the options by the labels of the new
        // locale.
        if (planFilter != null) {
            localizedPlanFilterDataProvider.refreshLocalizedOrder();
        }
    }

    @Override
    protected void addOwnerFilter(FormLayout toolbar) {
        planFilter = new ComboBox<>();
        planFilter.setPlaceholder(i18n("filter.plan").get());
        planFilter.setPrefixComponent(VaadinIcon.FILTER.create());
        planFilter.setClearButtonVisible(true);
        planFilter.setItemLabelGenerator(item -> SubscriptionLabelResolver.localizedPlanLabel(item, key -> getSafeTranslation(key)));
        // The backend order is appId, then nameKey ignoring case; the wrapper below then orders by
        // translated label using the current locale.
        DataProvider<SubscriptionPlan, String> planDataProvider = createDataProvider(
                planService,
                SubscriptionPlanSearch::new,
                Sort.by(
                        Sort.Order.asc("appId"),
                        Sort.Order.asc("nameKey").ignoreCase()));
        localizedPlanFilterDataProvider = new LocalizedCatalogDataProvider<>(
                planDataProvider,
                item -> SubscriptionLabelResolver.localizedPlanLabel(item, key -> getSafeTranslation(key)),
                this::getLocale);
        planFilter.setItems(localizedPlanFilterDataProvider);
        // Every change of the selected plan, including clearing it, reloads the list.
        dependsOn(planFilter, val -> updateList());
        toolbar.add(planFilter);
    }

    @Override
    protected PlanEntitlementSearch getSearchById(Long id) {
        // A single entitlement loaded by id also fetches its plan and feature, because the owner
        // label and the form read them.
        PlanEntitlementSearch search = super.getSearchById(id);
        search.setFetchPlan(true);
        search.setFetchFeature(true);
        return search;
    }

    @Override
    protected void applyOwnerFilter(PlanEntitlementSearch search) {
        // Fetch flags are set on every search, filtered or not, so grid rows can show plan labels.
        // The plan id is added only when a plan is selected.
        search.setFetchPlan(true);
        search.setFetchFeature(true);
        if (planFilter != null && planFilter.getValue() != null) {
            search.setPlanId(planFilter.getValue().getId());
        }
    }

    @Override
    protected void clearOwnerFilter() {
        // Guarded because the filter may not have been created yet.
        if (planFilter != null) planFilter.clear();
    }

    @Override
    protected boolean hasOwnerFilter() {
        return planFilter != null && planFilter.getValue() != null;
    }

    @Override
    public String getI18nPrefix() {
        return "planentitlement.view.";
    }

    @Override
    protected BaseEntitlementForm<PlanEntitlement> createEntitlementForm() {
        // The form gets its own plan provider, with the same backend sort as the filter, together
        // with a feature provider from the base view.
        DataProvider<SubscriptionPlan, String> planDataProvider = createDataProvider(
                planService,
                SubscriptionPlanSearch::new,
                Sort.by(
                        Sort.Order.asc("appId"),
                        Sort.Order.asc("nameKey").ignoreCase()));
        return new PlanEntitlementForm(planDataProvider, createFeatureDataProvider());
    }
}
