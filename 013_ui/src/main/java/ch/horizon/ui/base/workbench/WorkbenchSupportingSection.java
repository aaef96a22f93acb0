/*
 * Builds a titled page region: the given children go into a content div under an H2, and the
 * region is labelled by that heading through a random id. The layout methods only add CSS classes
 * or inline styles. enableCompactDisclosure adds a full-width toggle button between heading and
 * content. While the compact signal is true, the heading is hidden and the content shows only
 * while the local expanded signal is true. Both title setters write the heading and the compact
 * title, so both views show the same text.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.function.SignalMapper;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.UUID;

public final class WorkbenchSupportingSection extends Div {
	private final H2 heading = new H2();
	private final Div content;
	/**
	 * Stays null until enableCompactDisclosure runs; setCompactSummary checks it so it does
	 * nothing before then.
	 */
	private Button disclosure;
	/**
	 * Shown in the disclosure button instead of the heading while compact; kept in step with the
	 * heading by both title setters and setTitle.
	 */
	private final Span compactTitle = new Span();
	private final Span compactSummary = new Span();
	/**
	 * Local open state for compact mode, starting collapsed; only the disclosure click listener
	 * changes it.
	 */
	private final ValueSignal<Boolean> expanded = new ValueSignal<>(false);

	public WorkbenchSupportingSection(Component... children) {
		addClassName("flow-workbench-supporting-section");
		addClassName("ref-workbench-supporting-section-surface");
		heading.addClassName("flow-workbench-supporting-section-title");
		heading.addClassName("ref-workbench-supporting-section-heading");
		// A random suffix keeps ids distinct when several sections are on one page; the id must
		// exist before the next lines read it, because getId().orElseThrow() fails on a missing
		// id.
		heading.setId("workbench-supporting-section-" + UUID.randomUUID());
		getElement().setAttribute("role", "region");
		getElement().setAttribute("aria-labelledby", heading.getId().orElseThrow());
		content = new Div(children);
		content.addClassName("flow-workbench-supporting-section-content");
		content.addClassName("ref-workbench-supporting-section-content");
		add(heading, content);
	}

	public void useAccessibleHeading() {
		heading.addClassName("flow-workbench-accessible-heading");
	}

	public void useTaskLayout() {
		addClassName("flow-workbench-task-section");
		compactTitle.addClassName("ref-workbench-supporting-section-compact-title");
		addClassName("ref-workbench-supporting-section-surface-2");
		heading.addClassName("ref-workbench-supporting-section-heading-2");
	}

	public void useFormLayout() {
		addClassName("flow-workbench-form-section");
	}

	public static Paragraph alignedCopy(I18nBuilder text) {
		var copy = new Paragraph();
		copy.addClassName("flow-workbench-section-aligned-copy");
		text.bindText(copy);
		return copy;
	}

	public void bindTitle(I18nBuilder title) {
		title.bindText(heading);
		title.bindText(compactTitle);
	}

	public void bindTitle(Signal<String> title) {
		heading.bindText(title);
		compactTitle.bindText(title);
	}

	public void useInlineHeading() {
		addClassName("ref-workbench-supporting-section-surface-3");
		heading.addClassName("ref-workbench-supporting-section-heading-3");
		content.addClassName("ref-workbench-supporting-section-content-2");
	}

	public void useLeadingHeading() {
		addClassName("flow-workbench-section-leading-heading");
	}

	public void setContentCentered(boolean centered) {
		addClassName("ref-workbench-supporting-section-surface-4");
		// true gives display flex with flex "1 0 auto", false gives block with none; the classes
		// added here and below are never removed, so only the inline styles follow later calls.
		getStyle().set("display", centered ? "flex" : "block").set("flex", centered ? "1 0 auto" : "none");
		content.addClassName("ref-workbench-supporting-section-content-3");
		content.getStyle().set("display", centered ? "flex" : "block").set("min-height", centered ? "16rem" : "0");
	}

	public void separateHeading() {
		heading.addClassName("ref-workbench-supporting-section-heading-4");
	}

	public void setTitle(String title) {
		heading.setText(title);
		compactTitle.setText(title);
	}

	public void enableCompactDisclosure(Signal<Boolean> compact) {
		// The content needs an id so the disclosure's aria-controls (set further down) can point
		// at it; each call makes a new one.
		content.setId("workbench-tasks-" + UUID.randomUUID());
		disclosure = new Button();
		Icon chevron = VaadinIcon.ANGLE_DOWN.create();
		// The icon attribute of a fresh ANGLE_DOWN and ANGLE_UP icon is captured so the binding
		// below can swap one chevron between the two shapes.
		String collapsedIcon = chevron.getElement().getAttribute("icon");
		String expandedIcon = VaadinIcon.ANGLE_UP.create().getElement().getAttribute("icon");
		chevron.getElement().bindAttribute("icon",
				expanded.map((SignalMapper<Boolean, String> & Serializable) isOpen -> isOpen ? expandedIcon : collapsedIcon));
		disclosure.setSuffixComponent(chevron);
		disclosure.addClassName("flow-workbench-task-disclosure");
		disclosure.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		compactTitle.addClassName("ref-workbench-supporting-section-compact-title-2");
		compactSummary.addClassName("flow-workbench-task-summary");
		compactSummary.addClassName("ref-workbench-supporting-section-compact-summary");
		Span label = new Span(compactTitle, compactSummary);
		label.addClassName("ref-workbench-supporting-section-label");
		// The title and summary span is appended as a raw child element of the button, after the
		// suffix chevron set above.
		disclosure.getElement().appendChild(label.getElement());
		disclosure.setWidthFull();
		disclosure.setMinHeight("2.75rem");
		disclosure.addClassName("ref-workbench-supporting-section-disclosure");
		disclosure.getElement().setAttribute("aria-controls", content.getId().orElseThrow());
		// Mirrors the open state as the strings "true" or "false" for assistive technology.
		disclosure.getElement().bindAttribute("aria-expanded",
				expanded.map((SignalMapper<Boolean, String> & Serializable) state -> String.valueOf(state)));
		// peek reads the current value without creating a dependency; each click flips it, false
		// to true to false.
		disclosure.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) click -> expanded.set(!expanded.peek()));
		// Example: compact true and expanded false shows the button and hides both heading and
		// content; compact false hides the button and always shows heading and content, whatever
		// expanded holds.
		disclosure.bindVisible(compact);
		heading.bindVisible(Signal.computed((SignalComputation<Boolean> & Serializable) () -> !compact.get()));
		content.bindVisible(Signal.computed((SignalComputation<Boolean> & Serializable) () -> !compact.get() || expanded.get()));
		// Index 1 places the button right after the heading (index 0) and before the content.
		addComponentAtIndex(1, disclosure);
	}

	public void setCompactSummary(String text) {
		if (disclosure != null) {
			compactSummary.setText(text);
			// The accessible name joins the heading's current text and the summary, e.g. heading
			// "Tasks" and summary "3 open" give "Tasks: 3 open".
			disclosure.setAriaLabel(heading.getText() + ": " + text);
		}
	}
}
