/*
 * Builds the admin workbench screen for subscription plans: a grid, mobile cards, an edit form,
 * and a utility section whose button opens a seeding dialog. configureView loads every plan into
 * the form as its selectable plans, sorted by appId and then by nameKey ignoring case. The seeding
 * button and utility section are created in createWorkbenchUtilitySection and kept in fields, so
 * translateView can later set their texts. Grid columns and card fields share the format helpers,
 * and the availability status falls back to the raw enum name when no translation exists.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.subscription.domain.SubscriptionPlanSearch;
import ch.horizon.subscription.model.PlanAvailabilityStatus;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.service.SubscriptionPlanService;
import ch.horizon.subscription.service.SubscriptionSeedingService;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.WorkbenchUtilitySection;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.subscription.form.SubscriptionPlanForm;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Workbench view for subscription plans under {@code /subscription-plans}.
 *
 * <p>Besides the grid and form it offers a data-management utility section that opens the
 * subscription seeding dialog.
 */
@Component
@Scope("prototype")
@Route(value = "subscription-plans", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
        icon = VaadinIcon.LIST,
        titleKey = "subscriptionplan.view.title",
        order = 10,
        featureKey = "SUBSCRIPTION",
        parentTitleKey = "subscription.menu.title")
public class SubscriptionPlanView
        extends FlowWorkbenchEntityView<SubscriptionPlan, SubscriptionPlan, SubscriptionPlanSearch, SubscriptionPlanService> {

    /**
     * The lowercased plan type constant name is appended to this prefix to form the translation
     * key.
     */
    private static final String PLAN_TYPE_I18N_PREFIX = "subscriptionplan.form.planType.";

    /**
     * Handed to each seeding dialog the button opens; the view itself calls no method on it.
     */
    private final SubscriptionSeedingService seedingService;
    /**
     * Both fields stay null until createWorkbenchUtilitySection runs, which is why translateView
     * checks them.
     */
    private Button seedingButton;
    private WorkbenchUtilitySection dataManagementSection;

    public SubscriptionPlanView(
            SubscriptionPlanService service,
            SubscriptionSeedingService seedingService,
            NavigationService navigationService) {
        super(SubscriptionPlan.class, SubscriptionPlanSearch.class, service, navigationService, "subscriptionplan");
        this.seedingService = seedingService;
        // Runs after seedingService is assigned, so the hooks used while building the view can
        // already reach it.
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<SubscriptionPlan> grid = createGrid();
        grid.addClassName("subscriptionplan-workbench-main-grid");

        SubscriptionPlanForm form = new SubscriptionPlanForm();
        // Uses the view's own plan service, so the form lists every plan, sorted like the other
        // plan lists in this package.
        form.setSelectablePlans(getService().findAllEntities(
                new SubscriptionPlanSearch(),
                Sort.by(Sort.Order.asc("appId"), Sort.Order.asc("nameKey").ignoreCase())));
        initializeView(grid, form);
        // Must run after the columns exist, since it looks each one up by the keys set in
        // createGrid.
        configureGridWidths(grid);
    }

    @Override
    protected java.util.Optional<WorkbenchUtilitySection> createWorkbenchUtilitySection() {
        // Built without text; the label is applied in translateView.
        seedingButton = new Button();
        seedingButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        seedingButton.addClassName("subscriptionplan-data-management-action");
        // Opens the seeding dialog and refreshes the grid once seeding is done.
        seedingButton.addClickListener(event -> new SubscriptionSeedingDialog(
                seedingService,
                this::updateList).open());
        // Kept in a field so translateView can set its title and description after it is built.
        dataManagementSection = new WorkbenchUtilitySection(VaadinIcon.DATABASE.create(), seedingButton);
        dataManagementSection.addClassName("subscriptionplan-data-management-section");
        return java.util.Optional.of(dataManagementSection);
    }

    @Override
    protected void translateView() {
        // The base translations run first, then this view's own texts; the null checks cover a
        // call made before the utility section exists.
        super.translateView();
        if (seedingButton != null) {
            seedingButton.setText(i18n("data-management.action").get());
        }
        if (dataManagementSection != null) {
            dataManagementSection.setTitle(i18n("data-management.title").get());
            dataManagementSection.setDescription(i18n("data-management.copy").get());
        }
    }

    private Grid<SubscriptionPlan> createGrid() {
        Grid<SubscriptionPlan> grid = new Grid<>(SubscriptionPlan.class);
        // Grid(Class) creates columns from the bean's properties, so they are removed and only the
        // keyed columns below are shown.
        grid.removeAllColumns();
        // The raw AppIdentifier value is shown as its string form.
        grid.addColumn((ValueProvider<SubscriptionPlan, ch.horizon.core.common.model.AppIdentifier>) SubscriptionPlan::getAppId)
                .setKey("appId").setSortable(true);
        grid.addColumn((ValueProvider<SubscriptionPlan, String>) SubscriptionPlan::getNameKey)
                .setKey("nameKey").setSortable(true);
        grid.addColumn((ValueProvider<SubscriptionPlan, String>) this::formatPlanType).setKey("planType").setSortable(true);
        grid.addColumn((ValueProvider<SubscriptionPlan, Integer>) SubscriptionPlan::getSortOrder).setKey("sortOrder").setSortable(true);
        // The Boolean columns show plain values in the grid, while the mobile card shows the same
        // flags as badges through createHighlightedBadge and createDefaultPlanBadge.
        grid.addColumn((ValueProvider<SubscriptionPlan, Boolean>) SubscriptionPlan::isHighlighted).setKey("highlighted").setSortable(true);
        grid.addColumn((ValueProvider<SubscriptionPlan, String>) this::formatActiveStatus).setKey("active").setSortable(true);
        grid.addColumn((ValueProvider<SubscriptionPlan, String>) this::formatAvailabilityStatus).setKey("availabilityStatus").setSortable(true);
        grid.addColumn((ValueProvider<SubscriptionPlan, Boolean>) SubscriptionPlan::isDefaultPlan).setKey("isDefaultPlan").setSortable(true);
        // Non-seed rows get an empty Span, so the cell stays blank.
        grid.addComponentColumn((ValueProvider<SubscriptionPlan, com.vaadin.flow.component.Component>) entity ->
                        SeedBadgeUtil.createSeedBadge(entity.isSeedManaged(), i18n("seedManaged.badge").get()))
                .setKey("seedManaged").setHeader(i18n("seedManaged").get()).setSortable(true);
        return grid;
    }

    @Override
    protected java.util.Optional<MobileEntityCardDefinition<SubscriptionPlan>> getMobileCardDefinition() {
        // The card title uses the plan's label, and Objects.toString turns a null appId into an
        // empty string.
        return java.util.Optional.of(MobileEntityCardDefinition
                .builder(SubscriptionPlan::getLabel)
                .addTextField(() -> i18n("appId").get(),
                        (SerializableFunction<SubscriptionPlan, String>) entity -> java.util.Objects.toString(entity.getAppId(), ""))
                .addTextField(() -> i18n("planType").get(), this::formatPlanType)
                .addTextField(() -> i18n("availabilityStatus").get(), this::formatAvailabilityStatus)
                .addTextField(() -> i18n("active").get(), this::formatActiveStatus)
                .addComponentField(() -> i18n("highlighted").get(), this::createHighlightedBadge)
                .addComponentField(() -> i18n("isDefaultPlan").get(), this::createDefaultPlanBadge)
                .addSortOption("nameKey", () -> i18n("nameKey").get())
                .addSortOption("appId", () -> i18n("appId").get())
                .addSortOption("planType", () -> i18n("planType").get())
                .addSortOption("availabilityStatus", () -> i18n("availabilityStatus").get())
                .fillAvailableHeight()
                .build());
    }

    String formatPlanType(SubscriptionPlan entity) {
        if (entity.getPlanType() == null) {
            return "";
        }
        // A null plan type gives an empty cell instead of a lookup.
        return i18n(entity.getPlanType().name().toLowerCase()).prefix(PLAN_TYPE_I18N_PREFIX).get();
    }

    String formatActiveStatus(SubscriptionPlan entity) {
        // Picks one of two fixed keys, so an active plan reads "active.active" and an inactive one
        // "active.inactive".
        return i18n(entity.isActive() ? "active.active" : "active.inactive").get();
    }

    Badge createHighlightedBadge(SubscriptionPlan entity) {
        return booleanStatusBadge(entity.isHighlighted(), "highlighted.enabled", "highlighted.disabled");
    }

    Badge createDefaultPlanBadge(SubscriptionPlan entity) {
        return booleanStatusBadge(entity.isDefaultPlan(), "isDefaultPlan.enabled", "isDefaultPlan.disabled");
    }

    /**
     * true gives the enabled key with the SUCCESS style and false gives the disabled key with
     * CONTRAST; for example, a plan that is not highlighted gets the text for
     * "highlighted.disabled" in the CONTRAST style.
     */
    private Badge booleanStatusBadge(boolean value, String enabledKey, String disabledKey) {
        return BadgeUtil.createBadge(i18n(value ? enabledKey : disabledKey).get(),
                value ? BadgeUtil.BadgeStyle.SUCCESS : BadgeUtil.BadgeStyle.CONTRAST);
    }

    String formatAvailabilityStatus(SubscriptionPlan entity) {
        // Uses the effective status, not a stored field, and calls name() on it, so the getter
        // must not return null.
        PlanAvailabilityStatus status = entity.getEffectiveAvailabilityStatus();
        // The full key is built here from getI18nPrefix(), so a constant S gives prefix +
        // "availabilityStatus." + the lowercased S.
        String i18nKey = getI18nPrefix() + "availabilityStatus." + status.name().toLowerCase();
        return translateOrFallback(i18nKey, status.name());
    }

    String translateOrFallback(String key, String fallback) {
        // If the key is found its translation is returned; if not, the raw constant name is shown,
        // never the key itself.
        String translation = getSafeTranslation(key);
        // A missing translation comes back as the key itself.
        return key.equals(translation) ? fallback : translation;
    }

    private void configureGridWidths(Grid<SubscriptionPlan> grid) {
        grid.getColumnByKey("appId").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        // Only nameKey grows (flex 2) to take extra width; every other column keeps its fixed rem
        // width.
        grid.getColumnByKey("nameKey").setAutoWidth(false).setWidth("18rem").setFlexGrow(2);
        grid.getColumnByKey("planType").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("sortOrder").setAutoWidth(false).setWidth("8rem").setFlexGrow(0);
        grid.getColumnByKey("highlighted").setAutoWidth(false).setWidth("8rem").setFlexGrow(0);
        grid.getColumnByKey("active").setAutoWidth(false).setWidth("8rem").setFlexGrow(0);
        grid.getColumnByKey("availabilityStatus").setAutoWidth(false).setWidth("11rem").setFlexGrow(0);
        grid.getColumnByKey("isDefaultPlan").setAutoWidth(false).setWidth("8rem").setFlexGrow(0);
        grid.getColumnByKey("seedManaged").setAutoWidth(false).setWidth("7rem").setFlexGrow(0);
    }
}
