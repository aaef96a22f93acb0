/*
 * Spring service that creates the finance workbench building blocks: sections, section text, a
 * quick-action rail, several button styles and per-row action menus. Each method builds a fresh
 * component and gives it finance CSS classes, plus shared "flow-workbench" classes where they
 * apply. Row action menus pair an ellipsis button with a context menu built from RowAction records
 * and return both together.
 */
package ch.horizon.ui.finance.view.support;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class FinanceWorkbenchComponentFactory {

    public Div createSection(String className, Component... components) {
        var section = new Div(components);
        // The className becomes a suffix, so "summary" adds the class
        // "finance-workbench-section-summary".
        section.addClassNames("finance-workbench-section", "flow-workbench-section", "finance-workbench-section-" + className);
        return section;
    }

    public Div createSectionLead(Paragraph paragraph) {
        var lead = new Div(paragraph);
        lead.addClassNames("finance-workbench-section-lead", "flow-workbench-section-lead");
        return lead;
    }

    public Paragraph createSectionCopyParagraph() {
        var paragraph = new Paragraph();
        paragraph.addClassNames("finance-workbench-section-copy", "flow-workbench-section-copy");
        return paragraph;
    }

    public Div createQuickRail(Component... actions) {
        var rail = new Div(actions);
        rail.addClassNames("finance-workbench-quick-rail");
        return rail;
    }

    public Button createSecondaryActionButton(String label, VaadinIcon icon, Runnable action) {
        // The click event is ignored; the listener only runs the given action.
        var button = new Button(label, icon.create(), event -> action.run());
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        button.addClassName("finance-workbench-quick-action");
        return button;
    }

    public Button createNavigationButton(String label, VaadinIcon icon, Runnable action, boolean primary) {
        var button = new Button(label, icon.create(), event -> action.run());
        button.addClassName("finance-workbench-navigation-action");
        // The icon is placed after the label only for ARROW_RIGHT, so "next" style buttons read
        // text-then-arrow. Every other icon stays before the text.
        button.setIconAfterText(icon == VaadinIcon.ARROW_RIGHT);
        button.setMinHeight("2.75rem");
        if (primary) {
            button.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        }
        return button;
    }

    public Button createIconActionButton(VaadinIcon icon, String tooltip, ComponentEventListener<ClickEvent<Button>> listener) {
        var button = new Button(icon.create());
        button.addThemeVariants(ButtonVariant.LUMO_ICON);
        button.addClassNames("finance-workbench-quick-action");
        button.setTooltipText(tooltip);
        // The button shows only an icon, so the tooltip text also serves as its accessible name.
        button.setAriaLabel(tooltip);
        button.addClickListener(listener);
        return button;
    }

    public Button createSecondaryIconActionButton(VaadinIcon icon, String label, ComponentEventListener<ClickEvent<Button>> listener) {
        // Same as an icon action button, with the tertiary theme added on top.
        var button = createIconActionButton(icon, label, listener);
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        return button;
    }

    /**
     * Clicking the ellipsis button opens the menu, because open-on-click is enabled. Actions
     * become items in the order given, and a destructive action gets the "error" theme. With no
     * actions, the menu is created empty.
     */
    public RowActionMenu createRowActionMenu(String accessibleLabel, String className, RowAction... actions) {
        var button = new Button(VaadinIcon.ELLIPSIS_V.create());
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        button.addClassNames(
            "finance-workbench-row-action-menu",
            className
        );
        button.setTooltipText(accessibleLabel);
        button.setAriaLabel(accessibleLabel);

        var menu = new ContextMenu(button);
        menu.setOpenOnClick(true);
        menu.getElement().getThemeList().add("entity-form-action-menu");
        for (RowAction action : actions) {
            var item = menu.addItem(
                createRowActionMenuItem(action),
                (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> action.handler().run()
            );
            item.addClassName("entity-form-action-menu-item-root");
            if (action.destructive()) {
                item.addThemeNames("error");
            }
        }
        return new RowActionMenu(button, menu);
    }

    /**
     * Lays out icon and label in one centred row, with padding and spacing turned off so the CSS
     * classes set the layout.
     */
    private HorizontalLayout createRowActionMenuItem(RowAction action) {
        var icon = action.icon().create();
        icon.addClassName("entity-form-action-menu-item-icon");

        var label = new Span(action.label());
        label.addClassName("entity-form-action-menu-item-label");

        var item = new HorizontalLayout(icon, label);
        item.addClassName("entity-form-action-menu-item");
        item.setPadding(false);
        item.setSpacing(false);
        item.setAlignItems(FlexComponent.Alignment.CENTER);
        return item;
    }

    /**
     * Icon, label and handler must not be null; destructive only changes the item's theme.
     */
    public record RowAction(VaadinIcon icon, String label, boolean destructive, Runnable handler) {

        public RowAction {
            Objects.requireNonNull(icon);
            Objects.requireNonNull(label);
            Objects.requireNonNull(handler);
        }
    }

    public record RowActionMenu(Button button, ContextMenu menu) {

        public RowActionMenu {
            Objects.requireNonNull(button);
            Objects.requireNonNull(menu);
        }
    }
}
