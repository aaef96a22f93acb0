/*
 * Shows a row with an optional title, a message and a tertiary action button that runs the
 * callback given to the constructor. The two setTask variants switch between message-only and
 * title-plus-message, and each updates the button's aria-describedby to the visible text ids.
 * setReferenceIcon puts a decorative icon at the front and drops the button's arrow. The other
 * setters only adjust attributes and inline styles.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;
import java.util.UUID;

public final class WorkbenchTaskHint extends HorizontalLayout {
	private final Span title = new Span();
	private final Span message = new Span();
	private final Button action = new Button();
	private final Div text = new Div(title, message);
	/**
	 * Null until setReferenceIcon; setSectionRow also reads it to choose the padding.
	 */
	private Icon referenceIcon;

	public WorkbenchTaskHint(Runnable nextStep) {
		addClassName("flow-workbench-task-hint");
		setPadding(false);
		setSpacing(false);
		setWidthFull();
		setAlignItems(Alignment.CENTER);
		setJustifyContentMode(JustifyContentMode.END);
		addClassName("ref-workbench-task-hint-surface");
		// The title gets its own id and stays hidden until the three-argument setTask shows it.
		title.setId("workbench-task-title-" + UUID.randomUUID());
		title.setVisible(false);
		title.addClassName("ref-workbench-task-hint-title");
		text.addClassName("ref-workbench-task-hint-text");
		message.addClassName("flow-workbench-task-hint-message");
		message.setId("workbench-task-" + UUID.randomUUID());
		action.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		action.setIcon(VaadinIcon.ARROW_RIGHT.create());
		action.setIconAfterText(true);
		action.setMinHeight("2.75rem");
		action.addClassName("ref-workbench-task-hint-action");
		// Starts describing the button by the message alone.
		action.getElement().setAttribute("aria-describedby", message.getId().orElseThrow());
		action.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) click -> nextStep.run());
		add(text, action);
		setAlignSelf(Alignment.CENTER, action);
	}

	public void setReferenceIcon(VaadinIcon icon) {
		// The previous icon is removed so repeated calls leave exactly one at the front.
		if (referenceIcon != null) {
			remove(referenceIcon);
		}
		referenceIcon = icon.create();
		referenceIcon.getElement().setAttribute("aria-hidden", "true");
		referenceIcon.addClassName("ref-workbench-task-hint-reference-icon");
		addComponentAsFirst(referenceIcon);
		addClassName("flow-workbench-task-hint--reference");
		text.addClassName("ref-workbench-task-hint-text-2");
		// In reference mode the arrow from the constructor is cleared and not restored later.
		action.setIcon(null);
		action.addClassName("flow-workbench-task-action");
	}

	public void setTask(String text, String actionLabel) {
		// Hiding the title and dropping the message class first lets a switch from the
		// three-argument form back to this one clear a stale heading; the three-argument form
		// calls this and then shows the title again.
		title.setVisible(false);
		message.removeClassName("ref-workbench-task-hint-message");
		message.setText(text);
		action.setText(actionLabel);
		action.getElement().setAttribute("aria-describedby", message.getId().orElseThrow());
	}

	public void setTask(String heading, String description, String actionLabel) {
		setTask(description, actionLabel);
		title.setText(heading);
		title.setVisible(true);
		message.addClassName("ref-workbench-task-hint-message");
		// aria-describedby takes a space-separated id list, so the button is described by the
		// title followed by the message.
		action.getElement().setAttribute("aria-describedby", title.getId().orElseThrow() + " " + message.getId().orElseThrow());
	}

	public void setDescriptionSensitive(boolean sensitive) {
		// setClassName with a boolean adds the class when true and removes it when false.
		message.setClassName("sensitive-data", sensitive);
	}

	public void setSelected(boolean selected) {
		action.getElement().setAttribute("aria-pressed", Boolean.toString(selected));
		action.addClassName("ref-workbench-task-hint-action-2");
		// Selected buttons get a tinted background and aria-pressed "true"; otherwise transparent
		// and "false".
		action.getStyle().set("background", selected ? "var(--lumo-primary-color-10pct)" : "transparent");
	}

	public void setSectionRow(boolean last) {
		// Example: with no reference icon and last true the padding is "0.75rem 0 0", dropping the
		// bottom; with an icon or last false both top and bottom keep 0.75rem.
		getStyle().set("padding", referenceIcon == null && last ? "0.75rem 0 0" : "0.75rem 0");
	}

	public void setSeparated(boolean separated) {
		getStyle().set("border-top",
				separated ? "1px solid var(--flow-workbench-border, var(--app-panel-border))" : "0");
	}
}
