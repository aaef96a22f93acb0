/*
 * Collects invalid form fields into an alert list that stays hidden until it has entries. Each
 * entry is an inline button that hands its field to a focus callback supplied by the caller.
 * showErrors (from Binder statuses) and showFields (from the components' own invalid state plus
 * free-text messages) both rebuild the shared list from scratch and set the heading. They show the
 * block only when at least one entry was added, and clear empties and hides it.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.data.binder.BindingValidationStatus;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/** Validation summary that links back to fields whose Binder status is invalid. */
public final class WorkbenchValidationSummary extends Div {
    private final H2 title = new H2();
    private final UnorderedList errors = new UnorderedList();

    /** Creates a validation summary that is hidden until errors are reported. */
    public WorkbenchValidationSummary() {
        addClassName("flow-reference-validation-summary");
        setWidthFull();
        addClassName("ref-workbench-validation-summary-surface");
        getElement().setAttribute("role", "alert");
        errors.getElement().setAttribute("role", "list");
        // A random suffix gives each instance its own heading id, so several summaries on one page
        // never point aria-labelledby at the same element.
        title.setId("validation-summary-" + UUID.randomUUID());
        getElement().setAttribute("aria-labelledby", title.getId().orElseThrow());
        add(title, errors);
        // Starts hidden with an empty list; the summary becomes visible only after a refresh adds
        // an entry.
        clear();
    }

    /** Refreshes the summary from Binder statuses and focuses the target field when selected. */
    public void showErrors(String heading, List<BindingValidationStatus<?>> statuses, Consumer<Component> focus) {
        title.setText(heading);
        errors.removeAll();
        statuses.forEach(status -> {
            // Statuses whose field is not a Component are skipped, and a status without a message
            // uses the heading text as its entry.
            if (status.getField() instanceof Component field) {
                addError(field, status.getMessage().orElse(heading), focus);
            }
        });
        // If nothing was added, for example because every status belongs to a non-component field,
        // the summary hides even though the heading was updated.
        setVisible(errors.getComponentCount() > 0);
    }

    /** Refreshes the summary from component-level validation state. */
    public void showFields(String heading, List<? extends Component> fields, Consumer<Component> focus) {
        showFields(heading, fields, List.of(), focus);
    }

    /** Refreshes the summary from component validation state and additional action messages. */
    public void showFields(String heading, List<? extends Component> fields, List<String> messages, Consumer<Component> focus) {
        title.setText(heading);
        errors.removeAll();
        fields.forEach(field -> {
            // Only components that implement HasValidation and currently report invalid get an
            // entry; three fields with one invalid, plus one message, yield two entries.
            if (field instanceof HasValidation validation && validation.isInvalid())
                addError(field, validation.getErrorMessage(), focus);
        });
        // Extra messages follow the field entries as plain text items with no link or focus
        // target.
        messages.forEach(message -> errors.add(new ListItem(new Span(message))));
        setVisible(errors.getComponentCount() > 0);
    }

    private void addError(Component field, String message, Consumer<Component> focus) {
        // Components without HasLabel get an empty label, which the blank check below treats like
        // a null one.
        String label = field instanceof HasLabel labelled ? labelled.getLabel() : "";
        Button link = new Button();
        if (label != null && !label.isBlank()) {
            Span fieldLabel = new Span(label);
            fieldLabel.addClassName("flow-reference-validation-field");
            link.getElement().appendChild(fieldLabel.getElement());
        }
        Span guidance = new Span(message);
        guidance.addClassName("flow-reference-validation-message");
        link.getElement().appendChild(guidance.getElement());
        // For label "Name" and message "Required" the accessible name is "Name: Required"; without
        // a label it is just the message.
        link.setAriaLabel(label != null && !label.isBlank() ? label + ": " + message : message);
        link.addClassName("flow-reference-validation-link");
        link.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        // The click only passes the field on, so how it is focused or scrolled into view is up to
        // the caller's consumer.
        link.addClickListener(event -> focus.accept(field));
        errors.add(new ListItem(link));
    }

    /** Removes all entries and hides the summary. */
    public void clear() {
        errors.removeAll();
        setVisible(false);
    }
}
