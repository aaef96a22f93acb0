/*
 * Builds a role=group container with an optional H2 heading and a right-aligned horizontal row of
 * buttons. Buttons passed in are switched from primary to tertiary; instance methods then change
 * alignment, stretch the buttons or drop the tertiary style. The heading has a random id so
 * aria-labelledby can point to it once heading text is set, while setAccessibleLabel offers
 * aria-label instead. Static helpers create or style single tertiary buttons and bind tab-like
 * selection state to a button.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.signals.Signal;

import java.util.UUID;

/** Presents one contextual group of secondary actions inside a workbench toolbar. */
public final class WorkbenchContextActions extends Div {

    private final H2 heading = new H2();
    private final HorizontalLayout actions = new HorizontalLayout();

    public WorkbenchContextActions(Button... buttons) {
        addClassName("flow-workbench-context-actions");
        getElement().setAttribute("role", "group");
        // A random UUID keeps the id unique when several groups share a page, so aria-labelledby
        // resolves to this group's own heading.
        heading.setId("workbench-context-actions-" + UUID.randomUUID());
        heading.addClassName("flow-workbench-context-actions-heading");
        actions.addClassName("flow-workbench-context-actions-buttons");
        actions.setPadding(false);
        actions.setSpacing(false);
        actions.setWidthFull();
        actions.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        actions.addClassName("ref-workbench-context-actions-actions");
        for (var button : buttons) {
            // Primary is removed before tertiary is added, so every passed button ends tertiary
            // whatever variant it had.
            button.removeThemeVariants(ButtonVariant.LUMO_PRIMARY);
            button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            button.addClassName("ref-workbench-context-actions-button");
            actions.add(button);
        }
        add(heading, actions);
        // Starts with the heading hidden and no aria-labelledby until a non-blank heading is set.
        setHeading("");
    }

    public static Button action(VaadinIcon icon, Runnable action) {
        var button = new Button(icon.create(), event -> action.run());
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        button.addClassName("ref-workbench-context-actions-button-2");
        return button;
    }

    public static void configureReferenceToolbarAction(Button button) {
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        button.addClassName("ref-workbench-context-actions-button-3");
    }

    public static void bindTabSelection(Button button, Signal<Boolean> selected) {
        // aria-selected mirrors the signal as true or false, and only the selected button gets
        // tabindex 0, so unselected ones at -1 are skipped by the Tab key.
        button.getElement().bindAttribute("aria-selected", selected.map(String::valueOf));
        button.getElement().bindAttribute("tabindex", selected.map(value -> value ? "0" : "-1"));
        button.getStyle().bind("color", selected.map(value -> value
                ? "var(--lumo-primary-text-color)"
                : "var(--lumo-secondary-text-color)"));
        button.getStyle().bind("background", selected.map(value -> value
                ? "var(--app-action-surface-selected)"
                : "transparent"));
        // An inset shadow draws the 2px selection underline without affecting layout.
        button.getStyle().bind("box-shadow", selected.map(value -> value
                ? "inset 0 -2px var(--lumo-primary-color)"
                : "none"));
    }

    public void alignStart() {
        actions.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
    }

    /** Stretches the actions across the full available width. */
    public void expandActions() {
        setWidthFull();
        addClassName("flow-workbench-context-actions-expanded");
        // Each button present in the row gets flex grow, so they share the full width.
        actions.expand(actions.getChildren().toArray(Component[]::new));
    }

    /** Switches the contained buttons from tertiary to the default button style. */
    public void useSecondaryButtons() {
        addClassName("flow-workbench-context-actions-secondary");
        // Non-button children are skipped; both tertiary variants are removed, so buttons from
        // action or configureReferenceToolbarAction also fall back to the default style.
        actions.getChildren().filter(Button.class::isInstance)
                .map(Button.class::cast)
                .forEach(button -> button.removeThemeVariants(
                        ButtonVariant.LUMO_TERTIARY,
                        ButtonVariant.LUMO_TERTIARY_INLINE));
    }

    /**
     * Sets the accessible name of the action group, or removes it for a blank text.
     */
    public void setAccessibleLabel(String text) {
        // Null or whitespace-only text removes the attribute instead of setting an empty name.
        if (text == null || text.isBlank()) {
            getElement().removeAttribute("aria-label");
        } else {
            getElement().setAttribute("aria-label", text);
        }
    }

    /**
     * Shows an optional heading that also labels the action group.
     */
    public void setHeading(String text) {
        // Example: setHeading("  ") hides the heading, clears its text and removes
        // aria-labelledby; setHeading("Export") shows it and points aria-labelledby at the heading
        // id.
        var present = text != null && !text.isBlank();
        heading.setText(present ? text : "");
        heading.setVisible(present);
        if (present) {
            // The constructor always sets the id, so orElseThrow does not fail here.
            getElement().setAttribute("aria-labelledby", heading.getId().orElseThrow());
        } else {
            getElement().removeAttribute("aria-labelledby");
        }
    }
}
