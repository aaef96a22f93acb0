/*
 * Lists reusable subscription features in an admin-only workbench grid and, on small screens, as
 * mobile cards. The constructor hands the entity class, search type and service to the base
 * workbench and then calls initialize(), and configureView assembles the grid, attaches a
 * FeatureForm and fixes column widths. Columns are located by their string keys, so the keys set
 * in createGrid must match those used in configureGridWidths and in the mobile sort options.
 * Labels come from i18n keys, such as "type.numeric" for a NUMERIC feature.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.subscription.domain.FeatureSearch;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.service.FeatureService;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.subscription.form.FeatureForm;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Objects;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * View for browsing reusable subscription features.
 */
@Component
@Scope("prototype")
@Route(value = "subscription-features", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
        icon = VaadinIcon.STAR,
        titleKey = "feature.view.title",
        order = 50,
        featureKey = "SUBSCRIPTION",
        parentTitleKey = "subscription.menu.title"
)
public class FeatureView extends FlowWorkbenchEntityView<Feature, Feature, FeatureSearch, FeatureService> {

    /** Creates the view and injects its backing service and navigation service. */
    public FeatureView(FeatureService service, NavigationService navigationService) {
        // The last argument is the view's key string passed to the base view; initialize() runs
        // only after the superclass is fully constructed.
        super(Feature.class, FeatureSearch.class, service, navigationService, "feature");
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<Feature> grid = createGrid();
        grid.addClassName("feature-workbench-main-grid");
        FeatureForm form = new FeatureForm();
        // Widths are applied after initializeView, on columns that createGrid has already keyed.
        initializeView(grid, form);
        configureGridWidths(grid);
    }

    private Grid<Feature> createGrid() {
        // The grid is built from the bean type and then cleared, so only the columns added below
        // appear, in this order.
        Grid<Feature> grid = new Grid<>(Feature.class);
        grid.removeAllColumns();

        grid.addColumn(Feature::getAppId)
            .setKey("appId")
            .setSortable(true);

        grid.addColumn(Feature::getName)
            .setKey("name")
            .setSortable(true);

        grid.addColumn(Feature::getFeatureKey)
            .setKey("featureKey")
            .setSortable(true);

        // The badge text key is built from the lower-cased enum name, so BOOLEAN looks up
        // "type.boolean". The switch expression names each constant, so adding a new feature type
        // will not compile until a style is chosen here.
        grid.addColumn(BadgeUtil.createEnumBadge(
                        Feature::getType,
                type -> i18n("type." + type.name().toLowerCase()).get(),
                type -> switch (type) {
                    case BOOLEAN -> BadgeUtil.BadgeStyle.PRIMARY;
                    case NUMERIC -> BadgeUtil.BadgeStyle.SUCCESS;
                }
                ))
            .setKey("type")
            .setSortable(true);

        grid.addColumn(Feature::getUnitKey)
            .setKey("unitKey")
            .setSortable(true);

        // Seed-managed rows get a badge with a translated caption; the header is set explicitly
        // because component columns have none from the bean.
        grid.addComponentColumn(feature -> SeedBadgeUtil.createSeedBadge(
                        feature.isSeedManaged(),
                        i18n("seedManaged.badge").get()
                ))
            .setKey("seedManaged")
            .setHeader(i18n("seedManaged").get())
            .setSortable(true);

        // Rows not shown in pricing get an empty Span, so each cell still holds a component and
        // only marked rows show the green check.
        grid.addComponentColumn(feature -> {
                if (feature.isVisibleInPricing()) {
                    Icon icon = VaadinIcon.CHECK.create();
                    icon.setColor("var(--lumo-success-color)");
                    icon.setSize("14px");
                    return icon;
                }
                return new Span();
            })
            .setKey("visibleInPricing")
            .setHeader(i18n("visibleInPricing").get())
            .setSortable(true);

        // Same pattern as the pricing column: a red lock only for hard limits, an empty Span
        // otherwise.
        grid.addComponentColumn(feature -> {
                if (feature.isHardLimit()) {
                    Icon icon = VaadinIcon.LOCK.create();
                    icon.setColor("var(--lumo-error-color)");
                    icon.setSize("14px");
                    return icon;
                }
                return new Span();
            })
            .setKey("isHardLimit")
            .setHeader(i18n("isHardLimit").get())
            .setSortable(true);

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<Feature>> getMobileCardDefinition() {
        // Card captions are suppliers, so the text is looked up when the card asks for it. Null
        // app ids and null types render as empty strings instead of failing. The sort option keys
        // reuse the grid column keys.
        return Optional.of(MobileEntityCardDefinition.<Feature>builder(Feature::getLabel)
                .addTextField(() -> i18n("appId").get(),
                        feature -> Objects.toString(feature.getAppId(), ""))
                .addTextField(() -> i18n("featureKey").get(),
                        Feature::getFeatureKey)
                .addTextField(() -> i18n("type").get(),
                        feature -> feature.getType() != null
                                ? i18n("type." + feature.getType().name().toLowerCase()).get()
                                : "")
                .addFullWidthTextField(() -> i18n("unitKey").get(),
                        Feature::getUnitKey)
                .addComponentField(() -> i18n("visibleInPricing").get(),
                        this::createPricingVisibilityBadge)
                .addComponentField(() -> i18n("isHardLimit").get(),
                        this::createLimitTypeBadge)
                .addSortOption("name", () -> i18n("name").get())
                .addSortOption("appId", () -> i18n("appId").get())
                .addSortOption("featureKey", () -> i18n("featureKey").get())
                .addSortOption("type", () -> i18n("type").get())
                .fillAvailableHeight()
                .build());
    }

    @SuppressWarnings("java:S1192")
    Badge createPricingVisibilityBadge(Feature feature) {
        // Visible features get a SUCCESS badge and hidden ones a CONTRAST badge, each with its own
        // translated caption.
        return BadgeUtil.createBadge(
                i18n(feature.isVisibleInPricing() ? "visibleInPricing.visible" : "visibleInPricing.hidden").get(),
                feature.isVisibleInPricing() ? BadgeUtil.BadgeStyle.SUCCESS : BadgeUtil.BadgeStyle.CONTRAST);
    }

    @SuppressWarnings("java:S1192")
    Badge createLimitTypeBadge(Feature feature) {
        // Hard limits show as an ERROR badge and soft limits as SUCCESS, so the mobile card
        // mirrors the grid's lock icon.
        return BadgeUtil.createBadge(
                i18n(feature.isHardLimit() ? "isHardLimit.hard" : "isHardLimit.soft").get(),
                feature.isHardLimit() ? BadgeUtil.BadgeStyle.ERROR : BadgeUtil.BadgeStyle.SUCCESS);
    }

    private void configureGridWidths(Grid<Feature> grid) {
        // Auto width is switched off and the widths are fixed. Only name (grow 2) and featureKey
        // (grow 1) take spare space, split 2:1. For example, 30rem of extra room gives name 20rem
        // more and featureKey 10rem more. A renamed key makes getColumnByKey return null here.
        grid.getColumnByKey("appId").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("name").setAutoWidth(false).setWidth("16rem").setFlexGrow(2);
        grid.getColumnByKey("featureKey").setAutoWidth(false).setWidth("16rem").setFlexGrow(1);
        grid.getColumnByKey("type").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("unitKey").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("seedManaged").setAutoWidth(false).setWidth("7rem").setFlexGrow(0);
        grid.getColumnByKey("visibleInPricing").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("isHardLimit").setAutoWidth(false).setWidth("8rem").setFlexGrow(0);
    }

}
