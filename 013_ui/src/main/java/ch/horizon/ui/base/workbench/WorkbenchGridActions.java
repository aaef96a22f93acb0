/*
 * Builds the per-row action cells and column settings for grids in two styles: a row of direct
 * icon buttons, or an ellipsis trigger that opens a context menu, optionally preceded by one
 * primary button. Each WorkbenchGridAction supplies the icon, label, command, enabled flag and
 * destructive flag, which map onto button or menu item state, and the command runs on click. The
 * primary and direct column helpers both start from configureOpenDetailsColumn and only change the
 * width. Two mobile helpers wrap identity and metadata content in styled divs.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.List;

/**
 * Reusable grid action column.
 *
 * <ul>
 *   <li>Actions render either as direct buttons or behind a single ellipsis button.</li>
 *   <li>The view supplies all commands, labels, and enabled state.</li>
 * </ul>
 */
public final class WorkbenchGridActions {

    /**
     * Only static factories are offered, so instances cannot be created.
     */
    private WorkbenchGridActions() {
    }

    /**
     * The given components become children in argument order; with no arguments the div is empty
     * but still carries both classes.
     */
    public static Div mobileMetadata(Component... contents) {
        Div metadata = new Div(contents);
        metadata.addClassNames("flow-reference-mobile-metadata", "ref-workbench-grid-actions-row");
        return metadata;
    }

    /** Applies the shared compact, centered column contract frozen to the end of the grid. */
    public static <T> Grid.Column<T> configureOpenDetailsColumn(Grid.Column<T> column) {
        return column.setHeader("")
                .setAutoWidth(false).setFlexGrow(0).setWidth("5rem").setTextAlign(ColumnTextAlign.CENTER).setFrozenToEnd(true);
    }

    /** Applies the compact column contract with room for a primary action and the menu trigger. */
    public static <T> Grid.Column<T> configurePrimaryActionColumn(Grid.Column<T> column) {
        // Keeps the empty header, fixed flex, centring and end freeze from the open-details
        // contract and widens only to 8rem.
        return configureOpenDetailsColumn(column).setWidth("8rem");
    }

    /** Applies a width fitting the given number of direct action buttons. */
    public static <T> Grid.Column<T> configureDirectActionColumn(Grid.Column<T> column, int actionCount) {
        // The int arithmetic happens before string concatenation, so 3 actions give 3*3+2 = 11 and
        // "11rem", and 0 actions give "2rem".
        return configureOpenDetailsColumn(column).setWidth(actionCount * 3 + 2 + "rem");
    }

    /**
     * Renders every action as a visible 2.75rem icon button in list order; an empty list yields an
     * empty group div.
     */
    public static Div createDirect(List<WorkbenchGridAction> actions) {
        Div container = new Div();
        container.addClassName("flow-reference-grid-action-group");
        for (WorkbenchGridAction action : actions) {
            // An ANGLE_RIGHT action reuses openDetails, so it gets the open class and a title
            // attribute; every other icon gets a plain icon button that runs the command.
            Button button = action.icon() == VaadinIcon.ANGLE_RIGHT
                    ? openDetails(action.label(), action.command())
                    : new Button(action.icon().create(), (ComponentEventListener<ClickEvent<Button>>) click -> action.command().run());
            // Applied to both branches, so the styling, tooltip, enabled state and error variant
            // below also hold for open-details buttons built here.
            button.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
            button.addClassNames("flow-reference-grid-actions");
            button.setWidth("2.75rem");
            button.setHeight("2.75rem");
            button.setAriaLabel(action.label());
            button.setTooltipText(action.label());
            button.setEnabled(action.enabled());
            if (action.destructive()) {
                button.addThemeVariants(ButtonVariant.LUMO_ERROR);
            }
            container.add(button);
        }
        return container;
    }

    /**
     * Places the content before a trailing arrow that is hidden from assistive technology, so only
     * the content is announced.
     */
    public static Div mobileIdentity(Component content) {
        Icon indicator = VaadinIcon.ANGLE_RIGHT.create();
        indicator.addClassName("flow-reference-mobile-open-indicator");
        indicator.getElement().setAttribute("aria-hidden", "true");
        indicator.addClassName("ref-workbench-grid-actions-arrow");
        // This adds a class to the caller's own component, which is then moved into the returned
        // div.
        content.addClassName("ref-workbench-grid-actions-content");
        Div identity = new Div(content, indicator);
        identity.addClassNames("flow-reference-mobile-identity", "ref-workbench-grid-actions-identity");
        return identity;
    }

    /**
     * Unlike the other buttons, this one sets a plain title attribute instead of a tooltip and is
     * never disabled here.
     */
    public static Button openDetails(String label, Runnable command) {
        Button button = new Button(VaadinIcon.ANGLE_RIGHT.create(), (ComponentEventListener<ClickEvent<Button>>) click -> command.run());
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        button.addClassName("flow-reference-grid-open");
        button.setWidth("2.75rem");
        button.setHeight("2.75rem");
        button.addClassName("ref-workbench-grid-actions-button");
        button.setAriaLabel(label);
        button.getElement().setAttribute("title", label);
        return button;
    }

    public static Div create(String label, String editLabel, Runnable edit,
            String deleteLabel, Runnable delete) {
        // Shorthand for a menu with two enabled items, edit first and then a destructive delete
        // that gets the error theme.
        return create(label, List.of(
                new WorkbenchGridAction(VaadinIcon.PENCIL, editLabel, edit, true, false),
                new WorkbenchGridAction(VaadinIcon.TRASH, deleteLabel, delete, true, true)));
    }

    public static Div create(String label, WorkbenchGridAction firstAction,
            List<WorkbenchGridAction> secondaryActions) {
        // Built like a direct button but without a fixed size, and it sits outside the menu so it
        // is always visible.
        Button primary = new Button(firstAction.icon().create(), (ComponentEventListener<ClickEvent<Button>>) click -> firstAction.command().run());
        primary.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        primary.addClassNames("flow-reference-grid-actions", "flow-reference-grid-primary-action");
        primary.setAriaLabel(firstAction.label());
        primary.setTooltipText(firstAction.label());
        primary.setEnabled(firstAction.enabled());
        if (firstAction.destructive()) {
            primary.addThemeVariants(ButtonVariant.LUMO_ERROR);
        }
        // The menu cell is built first and the primary button is then inserted in front of the
        // trigger, so the cell reads primary button, trigger, menu and carries both the
        // action-cell and action-group classes.
        Div actions = create(label, secondaryActions);
        actions.addComponentAsFirst(primary);
        actions.addClassName("flow-reference-grid-action-group");
        return actions;
    }

    public static Div create(String label, List<WorkbenchGridAction> actions) {
        // The label names the trigger for screen readers and tooltips; the action labels appear
        // only inside the menu.
        Button trigger = new Button(VaadinIcon.ELLIPSIS_V.create());
        trigger.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        trigger.addClassName("flow-reference-grid-actions");
        trigger.setAriaLabel(label);
        trigger.setTooltipText(label);
        ContextMenu menu = new ContextMenu(trigger);
        // Makes the menu open on a normal click of the trigger.
        menu.setOpenOnClick(true);
        menu.getElement().getThemeList().add("entity-form-action-menu");
        for (WorkbenchGridAction action : actions) {
            MenuItem item = menu.addItem(
                    item(action.icon(), action.label()),
                    (ComponentEventListener<ClickEvent<MenuItem>>) click -> action.command().run());
            item.addClassName("entity-form-action-menu-item-root");
            // Disabled actions stay in the menu but cannot be chosen; an empty list still gives a
            // trigger with a menu that has no items.
            item.setEnabled(action.enabled());
            if (action.destructive()) {
                item.addThemeNames("error");
            }
        }

        Div container = new Div(trigger, menu);
        container.addClassName("flow-reference-grid-action-cell");
        return container;
    }

    /**
     * Lays out one menu row as icon then text, centred, with no padding or gap so the CSS classes
     * control spacing.
     */
    private static HorizontalLayout item(VaadinIcon iconType, String text) {
        Icon icon = iconType.create();
        icon.addClassName("entity-form-action-menu-item-icon");
        Span label = new Span(text);
        label.addClassName("entity-form-action-menu-item-label");
        HorizontalLayout content = new HorizontalLayout(icon, label);
        content.addClassName("entity-form-action-menu-item");
        content.setPadding(false);
        content.setSpacing(false);
        content.setAlignItems(FlexComponent.Alignment.CENTER);
        return content;
    }
}
