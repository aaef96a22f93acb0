/*
 * A full-width Div that styles its children by type as they are added: paragraphs and buttons each
 * get their own class, other components none. addWarningHeading adds a warning class to the
 * container and title and icon classes to the heading before appending it.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;

/** Presents a full area absence, warning or recovery message. */
public final class WorkbenchCenteredState extends Div {

    /**
     * Children passed here go through the overridden add, so they get the same paragraph and
     * button classes as later additions.
     */
    public WorkbenchCenteredState(Component... children) {
        addClassName("flow-workbench-centered-state");
        setWidthFull();
        addClassName("ref-workbench-centered-state-surface");
        add(children);
    }

    /** Marks the state as a warning and styles the heading's first child as its icon. */
    public void addWarningHeading(Component heading) {
        addClassName("flow-workbench-state-warning");
        heading.addClassName("flow-workbench-state-title");
        heading.addClassName("ref-workbench-centered-state-heading");
        // Only the heading's first child, if any, is treated as the icon; a heading without
        // children gets no icon class.
        heading.getChildren().findFirst()
                .ifPresent(icon -> icon.addClassName("ref-workbench-centered-state-icon"));
        add(heading);
    }

    @Override
    public void add(Component... children) {
        // A Paragraph gets the first child class, a Button the second; any other component is
        // added unchanged.
        for (var child : children) {
            if (child instanceof Paragraph) {
                child.addClassName("ref-workbench-centered-state-child");
            } else if (child instanceof Button) {
                child.addClassName("ref-workbench-centered-state-child-2");
            }
        }
        super.add(children);
    }
}
