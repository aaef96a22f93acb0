/*
 * Admin list view for subscriptions, limited to the ADMIN role and built as a Spring prototype
 * bean, so each injection gets a new instance. The constructor stores the tenant, plan, price and
 * discount services for the edit form and then hands off to the workbench base through
 * initialize(). configureView builds the desktop grid, pairs it with a SubscriptionForm and fixes
 * column widths by key, while getMobileCardDefinition shows the same data as cards. Both the grid
 * search and the by-id search are widened to fetch the relations that the columns and cards read.
 * Deletion starts from a per-row menu, passes through a confirm dialog and then reloads the list.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.subscription.domain.SubscriptionSearch;
import ch.horizon.subscription.model.Subscription;
import ch.horizon.subscription.service.DiscountService;
import ch.horizon.subscription.service.PlanPriceService;
import ch.horizon.subscription.service.SubscriptionPlanService;
import ch.horizon.subscription.service.SubscriptionService;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.subscription.form.SubscriptionForm;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.time.LocalDate;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Route(value = "subscriptions", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(icon = VaadinIcon.CALENDAR, titleKey = "subscription.view.title", order = 40, featureKey = "SUBSCRIPTION", parentTitleKey = "subscription.menu.title")
public class SubscriptionView
        extends
        FlowWorkbenchEntityView<Subscription, Subscription, SubscriptionSearch, SubscriptionService> {

    /**
     * These four services are used only to construct the SubscriptionForm in configureView. The
     * view's own queries go through the SubscriptionService passed to the base class.
     */
    private final TenantService                tenantService;
    private final SubscriptionPlanService      subscriptionPlanService;
    private final PlanPriceService             planPriceService;
    private final DiscountService              discountService;

    public SubscriptionView(SubscriptionService service, NavigationService navigationService,
            TenantService tenantService, SubscriptionPlanService subscriptionPlanService,
            PlanPriceService planPriceService, DiscountService discountService) {
        super(Subscription.class, SubscriptionSearch.class, service, navigationService, "subscription");
        this.tenantService = tenantService;
        this.subscriptionPlanService = subscriptionPlanService;
        this.planPriceService = planPriceService;
        this.discountService = discountService;
        // The fields are assigned before initialize(), so any hook it triggers, such as
        // configureView building the form, sees them set rather than null.
        initialize();
    }

    @Override
    protected void configureView() {
        // The grid must have all its columns before initializeView receives it.
        // configureGridWidths then looks the columns up by key, so every key it uses must be
        // created in createGrid.
        Grid<Subscription> grid = createGrid();
        grid.addClassName("subscription-workbench-main-grid");
        SubscriptionForm form = new SubscriptionForm(tenantService, subscriptionPlanService, planPriceService,
                discountService);
        initializeView(grid, form);
        configureGridWidths(grid);
    }

    @Override
    protected void translateView() {
        super.translateView();
        // The null checks skip the update when there is no grid or no actions column yet.
        // Otherwise the header is read again from i18n so it follows the current locale.
        if (getGrid() != null && getGrid().getColumnByKey("actions") != null) {
            getGrid().getColumnByKey("actions").setHeader(i18n("actions").get());
        }
    }

    @Override
    protected SubscriptionSearch getSearchGrid() {
        // Grid loads and by-id lookups both go through withViewRelations, so the tenant, plan and
        // price cells find their relations already fetched.
        return withViewRelations(super.getSearchGrid());
    }

    @Override
    protected SubscriptionSearch getSearchById(Long id) {
        return withViewRelations(super.getSearchById(id));
    }

    /**
     * Changes the given search in place and returns the same instance. It turns on fetching of
     * tenant, plan price, plan and discount; the grid, the mobile card and the delete dialog read
     * tenant, plan price and plan.
     */
    private SubscriptionSearch withViewRelations(SubscriptionSearch search) {
        search.setFetchTenant(true);
        search.setFetchPlanPrice(true);
        search.setFetchPlan(true);
        search.setFetchDiscount(true);
        return search;
    }

    private Grid<Subscription> createGrid() {
        Grid<Subscription> grid = new Grid<>(Subscription.class);
        // Grid(Class) creates columns from bean properties, and removing them leaves only the
        // explicit columns below. Each of those gets a key that configureGridWidths, translateView
        // and the mobile sort options refer to.
        grid.removeAllColumns();
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER, GridVariant.LUMO_ROW_STRIPES);

        // The cell shows the tenant label, or an empty string when there is no tenant, but it
        // sorts by "tenant.name", so the order follows the name path and not the text shown.
        grid.addColumn((ValueProvider<Subscription, String>) s -> s.getTenant() != null
                ? s.getTenant().getLabel()
                : "")
                .setKey("tenant")
                .setSortProperty("tenant.name");

        // Shows empty text when either the price or its plan is missing. A trial subscription gets
        // a small trial badge beside the plan name in a HorizontalLayout; any other subscription
        // returns the bare Span.
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<Subscription, Component>) s -> {
            Span plan = new Span(s.getPlanPrice() != null && s.getPlanPrice().getPlan() != null
                    ? s.getPlanPrice().getPlan().getLabel()
                    : "");
            if (s.isTrial()) {
                Badge trialBadge = BadgeUtil.createBadge(i18n("trial.badge").get(), BadgeUtil.BadgeStyle.SMALL);
                trialBadge.addClassName("subscription-trial-badge");
                return new HorizontalLayout(plan, trialBadge);
            }
            return plan;
        })).setKey("plan").setSortProperty("planPrice.plan.nameKey");

        grid.addColumn((ValueProvider<Subscription, String>) s -> s.getPlanPrice() != null
                ? s.getPlanPrice().getLabel()
                : "")
                .setKey("price").setSortProperty("planPrice.price");

        // The switch gives each of the five status constants a style, and CANCELED and PAST_DUE
        // share ERROR. The label key is "status." plus the lower-case name, so PAST_DUE reads
        // "status.past_due".
        grid.addColumn(BadgeUtil.createEnumBadge(Subscription::getStatus,
                s -> i18n("status." + s.name().toLowerCase()).get(),
                s -> switch (s) {
                    case ACTIVE -> BadgeUtil.BadgeStyle.SUCCESS;
                    case TRIAL -> BadgeUtil.BadgeStyle.PRIMARY;
                    case CANCELED -> BadgeUtil.BadgeStyle.ERROR;
                    case EXPIRED -> BadgeUtil.BadgeStyle.CONTRAST;
                    case PAST_DUE -> BadgeUtil.BadgeStyle.ERROR;
                }))
                .setKey("status")
                .setSortable(true);

        // The start timestamp is turned into a LocalDate before formatting, and a null start
        // passes null to FormatUtil.formatDate together with the view locale.
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<Subscription, Component>) s -> {
            String date = FormatUtil.formatDate(s.getStartDate() != null
                    ? s.getStartDate().toLocalDate()
                    : null, getLocale());
            return new Span(date);
        })).setKey("startDate").setSortable(true);

        grid.addColumn(new ComponentRenderer<>((SerializableFunction<Subscription, Component>) s -> createEndDateComponent(
                s))).setKey("endDate").setSortable(true);

        grid.addComponentColumn((ValueProvider<Subscription, Component>) s -> SeedBadgeUtil.createSeedBadge(
                s.isSeedManaged(), i18n("seedManaged.badge").get()))
                .setKey("seedManaged")
                .setHeader(i18n("seedManaged").get())
                .setSortable(true);

        // Frozen to the end so the row menu stays in view when the grid scrolls sideways. Each row
        // gets its own button and menu from createActionMenu.
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<Subscription, Component>) this::createActionMenu))
                .setHeader(i18n("actions").get())
                .setKey("actions")
                .setFrozenToEnd(true);

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<Subscription>> getMobileCardDefinition() {
        // The card takes its title from getLabel and repeats the grid's null fallbacks for plan,
        // price, status and start date. The end-date field and the header action reuse
        // createEndDateComponent and createActionMenu. The four sort options reuse the grid keys
        // tenant, plan, status and startDate, so price, end date and the seed flag cannot be
        // chosen for sorting on mobile.
        return Optional.of(MobileEntityCardDefinition.builder(Subscription::getLabel)
                .addTextField(() -> i18n("plan").get(), subscription -> subscription.getPlanPrice() != null
                        && subscription.getPlanPrice().getPlan() != null
                                ? subscription.getPlanPrice().getPlan().getLabel()
                                : "")
                .addTextField(() -> i18n("price").get(), subscription -> subscription.getPlanPrice() != null
                        ? subscription.getPlanPrice().getLabel()
                        : "")
                .addTextField(() -> i18n("status").get(), subscription -> subscription.getStatus() != null
                        ? i18n("status." + subscription.getStatus().name().toLowerCase()).get()
                        : "")
                .addTextField(() -> i18n("startDate").get(), subscription -> FormatUtil.formatDate(
                        subscription.getStartDate() != null
                                ? subscription.getStartDate().toLocalDate()
                                : null,
                        getLocale()))
                .addComponentField(() -> i18n("endDate").get(), this::createEndDateComponent)
                .withHeaderAction(this::createActionMenu)
                .addSortOption("tenant", () -> i18n("tenant").get())
                .addSortOption("plan", () -> i18n("plan").get())
                .addSortOption("status", () -> i18n("status").get())
                .addSortOption("startDate", () -> i18n("startDate").get())
                .fillAvailableHeight()
                .build());
    }

    /**
     * Returns only the formatted date unless the subscription cancels at period end. In that case
     * a clock icon with a tooltip sits beside the date in a centred row with no spacing.
     */
    private Component createEndDateComponent(Subscription subscription) {
        LocalDate end = subscription.getEndDate() != null ? subscription.getEndDate().toLocalDate() : null;
        Span date = new Span(FormatUtil.formatDate(end, getLocale()));
        if (!subscription.isCancelAtPeriodEnd()) {
            return date;
        }

        Icon icon = VaadinIcon.CLOCK.create();
        icon.addClassName("subscription-cancel-icon");
        icon.setTooltipText(i18n("cancelAtPeriodEnd.tooltip").get());
        HorizontalLayout layout = new HorizontalLayout(date, icon);
        layout.setAlignItems(FlexComponent.Alignment.CENTER);
        layout.setSpacing(false);
        layout.addClassName("subscription-end-date");
        return layout;
    }

    /**
     * Each column gets a fixed base width. Flex grow is 2 for plan, 1 for tenant and price and 0
     * for the rest, so spare width goes to plan twice as fast as to tenant or price, and the
     * narrow columns keep their rem width. getColumnByKey returns null for an unknown key, so
     * renaming a key in createGrid without changing it here causes a NullPointerException.
     */
    private void configureGridWidths(Grid<Subscription> grid) {
        grid.getColumnByKey("tenant").setAutoWidth(false).setWidth("16rem").setFlexGrow(1);
        grid.getColumnByKey("plan").setAutoWidth(false).setWidth("18rem").setFlexGrow(2);
        grid.getColumnByKey("price").setAutoWidth(false).setWidth("13rem").setFlexGrow(1);
        grid.getColumnByKey("status").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("startDate").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("endDate").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("seedManaged").setAutoWidth(false).setWidth("7rem").setFlexGrow(0);
        grid.getColumnByKey("actions").setAutoWidth(false).setWidth("4.5rem").setFlexGrow(0);
    }

    /**
     * Builds an icon-only tertiary ellipsis button whose context menu opens on a normal click. The
     * button, which is the menu's target, is what goes into the cell, and one translated label
     * serves as both its aria label and its tooltip.
     */
    private Component createActionMenu(Subscription subscription) {
        Button actionButton = new Button(VaadinIcon.ELLIPSIS_V.create());
        actionButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        String actionsLabel = i18n("actions").get();
        actionButton.setAriaLabel(actionsLabel);
        actionButton.setTooltipText(actionsLabel);

        ContextMenu contextMenu = new ContextMenu(actionButton);
        contextMenu.setOpenOnClick(true);

        // The last-subscription check runs when the item is clicked, not when the menu is built,
        // so it reflects the data at that moment. When it is true, the key
        // "delete.confirm.message.last" is chosen instead of "delete.confirm.message". Both
        // messages get the tenant label and the plan label as parameters.
        contextMenu.addItem(createMenuItem(VaadinIcon.TRASH, i18n("action.delete").get()), e -> {
            boolean isLast = getService().isLastSubscription(subscription);
            String messageKey = isLast ? "delete.confirm.message.last" : "delete.confirm.message";
            // The deletion runs only from the dialog's confirm callback, so cancelling leaves the
            // data as it was.
            ConfirmDialog.createDelete(i18n("delete.confirm.title").get(),
                    i18n(messageKey).params(subscription.getTenant().getLabel(),
                            subscription.getPlanPrice().getPlan().getLabel()).get(),
                    i18n("delete").prefix("global.button.").get(),
                    i18n("cancel").prefix("global.button.").get(),
                    () -> deleteSubscription(subscription)).open();
        });

        return actionButton;
    }

    /**
     * Wraps an icon and a label in a centred, spaced row, which serves as the content of a context
     * menu item.
     */
    private Component createMenuItem(VaadinIcon vaadinIcon, String label) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.addClassName("subscription-destructive-menu-item");
        layout.setSpacing(true);
        layout.setAlignItems(FlexComponent.Alignment.CENTER);

        Icon icon = vaadinIcon.create();
        icon.addClassName("subscription-menu-item-icon");

        Span text = new Span(label);

        layout.add(icon, text);
        return layout;
    }

    /**
     * Deletes through the service, then calls updateList so the row disappears, then shows the
     * success message. If deleteEntity throws, neither the refresh nor the notification happens.
     */
    private void deleteSubscription(Subscription subscription) {
        getService().deleteEntity(subscription);
        updateList();
        NotificationUtil.showSuccess(i18n("delete.success").get());
    }
}
