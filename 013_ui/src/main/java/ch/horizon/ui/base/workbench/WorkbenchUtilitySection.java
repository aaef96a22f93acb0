package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.Icon;

/** Low-emphasis utility row with stable title, description, and action placement. */
public final class WorkbenchUtilitySection extends Div {

    private final H3 title = new H3();
    private final Paragraph description = new Paragraph();

    /** Creates a utility section with icon, text, and supplied action slots. */
    public WorkbenchUtilitySection(Icon icon, Button action) {
        addClassName("flow-workbench-utility-section");
        getElement().setAttribute("role", "group");

        icon.addClassName("flow-workbench-utility-icon");
        // The icon is decorative; assistive technology reads the title and description instead.
        icon.getElement().setAttribute("aria-hidden", "true");

        title.addClassName("flow-workbench-utility-title");
        description.addClassName("flow-workbench-utility-copy");
        Div content = new Div(title, description);
        content.addClassName("flow-workbench-utility-content");
        // The action gets its own container so the actions class places it the same way whatever
        // button is supplied.
        Div actions = new Div(action);
        actions.addClassName("flow-workbench-utility-actions");

        add(icon, content, actions);
    }

    /** Updates the heading and keeps the group label synchronized with it. */
    public void setTitle(String value) {
        title.setText(value);
        // The group role takes its accessible name from this attribute. Setting it together with
        // the heading keeps the announced name and the visible title the same.
        getElement().setAttribute("aria-label", value);
    }

    /** Updates the supporting description. */
    public void setDescription(String value) {
        description.setText(value);
    }

    /** Returns the current heading text. */
    public String getTitleText() {
        return title.getText();
    }

    /** Returns the current description text. */
    public String getDescriptionText() {
        return description.getText();
    }
}
