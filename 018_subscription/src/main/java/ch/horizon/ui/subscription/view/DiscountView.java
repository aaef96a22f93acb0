/*
 * Admin screen for listing and editing discounts, served at the discounts route inside the admin
 * layout and listed under the subscription menu. The constructor passes the service and entity
 * classes to the workbench base and then calls initialize. configureView builds the grid, pairs it
 * with a DiscountForm and only afterwards fixes the column widths. Columns are looked up again by
 * the keys set in createGrid, so the two methods must use the same keys. Mobile devices get a card
 * view with its own fields and sort options.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.subscription.domain.DiscountSearch;
import ch.horizon.subscription.model.Discount;
import ch.horizon.subscription.service.DiscountService;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.subscription.form.DiscountForm;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new view instance each time the bean is requested; only
 * users with the ADMIN role may open the route.
 */
@Component
@Scope("prototype")
@Route(value = "discounts", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(icon = VaadinIcon.TAG, titleKey = "discount.view.title", order = 20, featureKey = "SUBSCRIPTION", parentTitleKey = "subscription.menu.title")
public class DiscountView extends FlowWorkbenchEntityView<Discount, Discount, DiscountSearch, DiscountService> {

    public DiscountView(DiscountService service, NavigationService navigationService) {
        // initialize is called last so that it sees the service, types and workbench name already
        // stored by super.
        super(Discount.class, DiscountSearch.class, service, navigationService, "discount");
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<Discount> grid = createGrid();
        grid.addClassName("discount-workbench-main-grid");
        DiscountForm form = new DiscountForm();
        initializeView(grid, form);
        // Widths are set after initializeView; getColumnByKey returns null for an unknown key, so
        // a key renamed in createGrid would fail here.
        configureGridWidths(grid);
    }

    private Grid<Discount> createGrid() {
        Grid<Discount> grid = new Grid<>(Discount.class);
        grid.removeAllColumns();

        // Each key set here is used again by configureGridWidths to find the column.
        grid.addColumn((ValueProvider<Discount, String> & Serializable) d -> d.getName())
                .setKey("name").setSortable(true);
        grid.addColumn((ValueProvider<Discount, String> & Serializable) d -> d.getDiscountCode())
                .setKey("discountCode").setSortable(true);
        
        // Badge text comes from keys such as type.percentage; the switch expression covers both
        // enum constants without a default, so a new discount type will not compile until it is
        // given a badge style.
        grid.addColumn(BadgeUtil.createEnumBadge(
                        Discount::getType, 
                        type -> i18n("type." + type.name().toLowerCase()).get(),
                        type -> switch (type) {
                            case PERCENTAGE -> BadgeUtil.BadgeStyle.PRIMARY;
                            case FIXED_AMOUNT -> BadgeUtil.BadgeStyle.SUCCESS;
                        }))
                .setKey("type").setSortable(true);
        
        // Typed as Object so whatever getValue returns is shown in its string form.
        grid.addColumn((ValueProvider<Discount, Object> & Serializable) d -> d.getValue())
                .setKey("value").setSortable(true);
        
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<Discount, Badge> & Serializable) d -> {
            // Active discounts get a success-styled badge and inactive ones an error-styled badge,
            // each with its translated label.
            String label = d.isActive() ? i18n("active.active").get() : i18n("active.inactive").get();
            BadgeUtil.BadgeStyle variant = d.isActive() ? BadgeUtil.BadgeStyle.SUCCESS : BadgeUtil.BadgeStyle.ERROR;
            return BadgeUtil.createBadge(label, variant);
        }))
                .setKey("active").setSortable(true);

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<Discount>> getMobileCardDefinition() {
        // The card is titled by the discount's label, and its type field translates the enum the
        // same way as the grid badge, showing an empty string for a null type; sort choices cover
        // name, code, type and active state, while value is shown but not offered for sorting.
        return Optional.of(MobileEntityCardDefinition.builder((SerializableFunction<Discount, String> & Serializable) Discount::getLabel)
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n("discountCode").get(), (SerializableFunction<Discount, String> & Serializable) Discount::getDiscountCode)
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n("type").get(), (SerializableFunction<Discount, String> & Serializable) d -> d.getType() != null ? i18n("type." + d.getType().name().toLowerCase()).get() : "")
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n("value").get(), (SerializableFunction<Discount, String> & Serializable) d -> Objects.toString(d.getValue(), ""))
                .addTextField((SerializableSupplier<String> & Serializable) () -> i18n("active").get(), (SerializableFunction<Discount, String> & Serializable) d -> i18n(d.isActive() ? "active.active" : "active.inactive").get())
                .addSortOption("name", (SerializableSupplier<String> & Serializable) () -> i18n("name").get())
                .addSortOption("discountCode", (SerializableSupplier<String> & Serializable) () -> i18n("discountCode").get())
                .addSortOption("type", (SerializableSupplier<String> & Serializable) () -> i18n("type").get())
                .addSortOption("active", (SerializableSupplier<String> & Serializable) () -> i18n("active").get())
                .fillAvailableHeight()
                .build());
    }

    private void configureGridWidths(Grid<Discount> grid) {
        // Name and code are the only columns that grow, with name taking twice the spare width of
        // code; the other three keep fixed widths.
        grid.getColumnByKey("name").setAutoWidth(false).setWidth("16rem").setFlexGrow(2);
        grid.getColumnByKey("discountCode").setAutoWidth(false).setWidth("12rem").setFlexGrow(1);
        grid.getColumnByKey("type").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("value").setAutoWidth(false).setWidth("9rem").setFlexGrow(0);
        grid.getColumnByKey("active").setAutoWidth(false).setWidth("8rem").setFlexGrow(0);
    }
}
