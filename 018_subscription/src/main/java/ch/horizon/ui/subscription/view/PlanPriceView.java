/*
 * Builds the admin workbench screen for plan prices, shown as a grid and as mobile cards, with a
 * toolbar combo box that narrows the list to one subscription plan. The constructor stores the
 * plan service before it calls initialize(), so any hook that runs during initialization can
 * already use it. Each search built for the grid or for a single row sets the fetch-plan flag, so
 * each price can show its plan's label. The same format helpers feed the grid columns and the
 * mobile card fields, so both layouts show the same text for price, interval and tax behavior.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.subscription.domain.PlanPriceSearch;
import ch.horizon.subscription.domain.SubscriptionPlanSearch;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.service.PlanPriceService;
import ch.horizon.subscription.service.SubscriptionPlanService;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.subscription.form.PlanPriceForm;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Locale;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Workbench view for plan prices under {@code /plan-prices}.
 *
 * <p>The toolbar offers a filter by subscription plan; editing uses {@link PlanPriceForm}.
 */
@Component
@Scope("prototype")
@Route(value = "plan-prices", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
        icon = VaadinIcon.MONEY,
        titleKey = "planprice.view.title",
        order = 30,
        featureKey = "SUBSCRIPTION",
        parentTitleKey = "subscription.menu.title")
public class PlanPriceView
        extends FlowWorkbenchEntityView<PlanPrice, PlanPrice, PlanPriceSearch, PlanPriceService> {

    /**
     * The lowercased enum constant name is appended to these prefixes to form a translation key,
     * so a constant X becomes prefix + "x".
     */
    private static final String INTERVAL_I18N_PREFIX = "planprice.form.interval.";
    private static final String TAX_BEHAVIOR_I18N_PREFIX = "planprice.form.taxBehavior.";

    /**
     * Serves both the lazily paged filter combo box and the one-time plan list given to the edit
     * form.
     */
    private final SubscriptionPlanService subscriptionPlanService;
    /**
     * Stays null until addToolbarComponentsPrefix runs, which is why every method that reads it
     * checks for null first.
     */
    private ComboBox<SubscriptionPlan> planFilter;

    public PlanPriceView(PlanPriceService service, NavigationService navigationService,
            SubscriptionPlanService subscriptionPlanService) {
        super(PlanPrice.class, PlanPriceSearch.class, service, navigationService, "planprice");
        this.subscriptionPlanService = subscriptionPlanService;
        // Called only after subscriptionPlanService is assigned, because the overridden hooks
        // below query plans through that field.
        initialize();
    }

    @Override
    protected void addToolbarComponentsPrefix(FormLayout toolbar) {
        planFilter = new ComboBox<>();
        planFilter.setPlaceholder(i18n("filter.plan").get());
        planFilter.setPrefixComponent(VaadinIcon.FILTER.create());
        planFilter.setClearButtonVisible(true);
        planFilter.setItemLabelGenerator(SubscriptionPlan::getLabel);
        // Lazy fetch that turns each combo box page request into a PageRequest sorted by appId and
        // then by nameKey ignoring case; it builds a new empty SubscriptionPlanSearch, so the text
        // typed into the combo box does not reach the query.
        planFilter.setItems((CallbackDataProvider.FetchCallback<SubscriptionPlan, String>)
                query -> subscriptionPlanService.findAllEntities(new SubscriptionPlanSearch(),
                        PageRequest.of(query.getPage(), query.getPageSize(),
                                Sort.by(Sort.Order.asc("appId"), Sort.Order.asc("nameKey").ignoreCase()))));
        // Reloads the list whenever the selected plan changes, including when it is cleared, so
        // getSearchGrid picks up the new value.
        dependsOn(planFilter, val -> updateList());
        toolbar.add(planFilter);
    }

    @Override
    protected PlanPriceSearch getSearchGrid() {
        PlanPriceSearch search = super.getSearchGrid();
        // Asks for each price's plan to be fetched with it, so the plan column and the mobile card
        // can read getPlan().
        search.setFetchPlan(true);
        // No selection, or a toolbar that has not been built yet, leaves the search without a plan
        // restriction.
        if (planFilter != null && planFilter.getValue() != null) {
            search.setPlanId(planFilter.getValue().getId());
        }
        return search;
    }

    @Override
    protected PlanPriceSearch getSearchById(Long id) {
        PlanPriceSearch search = super.getSearchById(id);
        // Single-row loads also fetch the plan, so a reloaded row shows its plan label like the
        // rows in the grid.
        search.setFetchPlan(true);
        return search;
    }

    @Override
    protected void clearAdditionalWorkbenchFilters() {
        // Clearing the combo box changes its value, which fires the dependsOn listener and reloads
        // the list.
        if (planFilter != null) {
            planFilter.clear();
        }
    }

    @Override
    protected boolean hasActiveWorkbenchFilters() {
        // The filters count as active if the base class reports any, or if a plan is selected
        // here.
        return super.hasActiveWorkbenchFilters()
                || (planFilter != null && planFilter.getValue() != null);
    }

    @Override
    protected void configureView() {
        Grid<PlanPrice> grid = createGrid();
        grid.addClassName("planprice-workbench-main-grid");

        PlanPriceForm form = new PlanPriceForm();
        // The form receives the plan list once, when the view is configured, sorted the same way
        // as the filter combo box.
        form.setSubscriptionPlans(subscriptionPlanService.findAllEntities(new SubscriptionPlanSearch(),
                Sort.by(Sort.Order.asc("appId"), Sort.Order.asc("nameKey").ignoreCase())));
        initializeView(grid, form);
        // Must run after the columns exist, since it looks each one up by the keys set in
        // createGrid.
        configureGridWidths(grid);
    }

    private Grid<PlanPrice> createGrid() {
        Grid<PlanPrice> grid = new Grid<>(PlanPrice.class);
        // Grid(Class) creates columns from the bean's properties, so they are removed and only the
        // columns below are shown.
        grid.removeAllColumns();
        // A price without a plan shows an empty cell instead of throwing.
        grid.addColumn((ValueProvider<PlanPrice, String>) entity ->
                        entity.getPlan() != null ? entity.getPlan().getLabel() : "")
                .setKey("plan").setSortable(true);
        grid.addColumn((ValueProvider<PlanPrice, String>) this::formatPrice).setKey("price").setSortable(true);
        grid.addColumn((ValueProvider<PlanPrice, String>) this::formatInterval).setKey("interval").setSortable(true);
        grid.addColumn((ValueProvider<PlanPrice, String>) this::formatTaxBehavior)
                .setKey("taxBehavior").setSortable(true);
        grid.addColumn(PlanPrice::getStripePriceId).setKey("stripePriceId").setSortable(true);
        // Non-seed rows get an empty Span, so the cell stays blank.
        grid.addComponentColumn((ValueProvider<PlanPrice, com.vaadin.flow.component.Component>) entity ->
                        SeedBadgeUtil.createSeedBadge(entity.isSeedManaged(), i18n("seedManaged.badge").get()))
                .setKey("seedManaged").setHeader(i18n("seedManaged").get()).setSortable(true);
        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<PlanPrice>> getMobileCardDefinition() {
        // The card title joins price and interval, and the sort options reuse the grid's column
        // keys plan, price and interval.
        return Optional.of(MobileEntityCardDefinition.builder(this::formatPlanPriceTitle)
                .addTextField(() -> i18n("plan").get(),
                        (SerializableFunction<PlanPrice, String>) entity ->
                                entity.getPlan() != null ? entity.getPlan().getLabel() : "")
                .addTextField(() -> i18n("price").get(), this::formatPrice)
                .addTextField(() -> i18n("interval").get(), this::formatInterval)
                .addTextField(() -> i18n("taxBehavior").get(), this::formatTaxBehavior)
                .addFullWidthTextField(() -> i18n("stripePriceId").get(), PlanPrice::getStripePriceId)
                .addSortOption("plan", () -> i18n("plan").get())
                .addSortOption("price", () -> i18n("price").get())
                .addSortOption("interval", () -> i18n("interval").get())
                .fillAvailableHeight()
                .build());
    }

    String formatPlanPriceTitle(PlanPrice entity) {
        String price = formatPrice(entity);
        String interval = formatInterval(entity);
        return interval.isBlank() ? price : price + " (" + interval + ")";
    }

    String formatPrice(PlanPrice entity) {
        return FormatUtil.formatCurrency(entity.getPrice(), entity.getCurrency());
    }

    String formatInterval(PlanPrice entity) {
        if (entity.getInterval() == null) {
            return "";
        }
        // Locale.ROOT keeps the lowercased key the same whatever the JVM's default locale is, so
        // the key lookup does not change from one locale to another.
        return i18n(entity.getInterval().name().toLowerCase(Locale.ROOT)).prefix(INTERVAL_I18N_PREFIX).get();
    }

    String formatTaxBehavior(PlanPrice entity) {
        if (entity.getTaxBehavior() == null) {
            return "";
        }
        return i18n(entity.getTaxBehavior().name().toLowerCase(Locale.ROOT))
                .prefix(TAX_BEHAVIOR_I18N_PREFIX).get();
    }

    private void configureGridWidths(Grid<PlanPrice> grid) {
        // Only plan (grow 2) and stripePriceId (grow 1) absorb extra width, and plan takes twice
        // the share of stripePriceId; every other column keeps its fixed rem width.
        grid.getColumnByKey("plan").setAutoWidth(false).setWidth("18rem").setFlexGrow(2);
        grid.getColumnByKey("price").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("interval").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("taxBehavior").setAutoWidth(false).setWidth("11rem").setFlexGrow(0);
        grid.getColumnByKey("stripePriceId").setAutoWidth(false).setWidth("16rem").setFlexGrow(1);
        grid.getColumnByKey("seedManaged").setAutoWidth(false).setWidth("7rem").setFlexGrow(0);
    }
}
