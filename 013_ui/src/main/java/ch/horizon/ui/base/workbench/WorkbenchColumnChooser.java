/*
 * Shows a toggle button that opens a popover with one checkbox per column key, a hint and a reset
 * button. The checkbox value is bound to a WorkbenchColumnSelectionState; user changes and resets
 * go through that state and are then written to browser local storage under the storage key. On
 * first attach the stored value is requested once, and the callback carries the revision taken at
 * request time, so a later user choice is not overwritten by a slow reply. translate relabels and
 * re-sorts the options without counting that as a user change.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.ui.base.form.ReactiveSupport;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.page.WebStorage;
import com.vaadin.flow.component.popover.Popover;
import com.vaadin.flow.component.popover.PopoverPosition;
import com.vaadin.flow.signals.Signal;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Presents optional workbench columns through a popover; the selection is kept in browser local storage. */
public final class WorkbenchColumnChooser extends Div implements ReactiveSupport {

    private final Button toggle = new Button(VaadinIcon.TABLE.create());
    private final CheckboxGroup<String> choices = new CheckboxGroup<>();
    private final Paragraph hint = new Paragraph();
    private final Button reset = new Button(VaadinIcon.ERASER.create());
    private final Popover popover = new Popover();
    private final WorkbenchColumnSelectionState state;
    private final List<String> keys;
    private final String storageKey;
    private boolean storageRequested;
    private boolean translating;

    public WorkbenchColumnChooser(String storageKey, List<String> keys, Set<String> defaults) {
        this.storageKey = storageKey;
        this.keys = List.copyOf(keys);
        // The state throws IllegalArgumentException when a default is not among the keys or a key
        // is not a letter followed by letters or digits.
        state = new WorkbenchColumnSelectionState(Set.copyOf(keys), defaults);

        addClassName("flow-workbench-column-chooser");
        toggle.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        toggle.addClassName("flow-workbench-column-toggle");

        choices.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);
        // Until translate runs, each option shows its raw key.
        choices.setItemLabelGenerator(key -> key);
        choices.setItems(keys);
        bindValueState(choices, state.selectedSignal(),
                selected -> {
                    // Value events raised while translate rebuilds the items are ignored; select
                    // returns false for an unchanged set, so storage is written only on a real
                    // change.
                    if (!translating && state.select(selected)) {
                        store();
                    }
                });

        reset.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        reset.addClickListener(event -> {
            // Reset restores the defaults and raises the revision, so a pending restore is
            // dropped, then stores the defaults.
            state.reset();
            store();
        });

        hint.addClassName("flow-workbench-column-hint");
        var content = new Div(choices, hint, reset);
        content.addClassName("flow-workbench-column-options");

        popover.addClassName("flow-workbench-column-popover");
        popover.setTarget(toggle);
        popover.setPosition(PopoverPosition.BOTTOM_END);
        popover.setOpenOnClick(true);
        popover.setAutofocus(true);
        popover.setOverlayRole("dialog");
        popover.add(content);

        add(toggle, popover);
        addAttachListener(event -> {
            // The flag limits the storage read to the first attach; re-attaching later does not
            // reload and overwrite the current choice.
            if (!storageRequested) {
                storageRequested = true;
                // Example: revision 0 is captured; if the user ticks a box before the browser
                // replies, revision becomes 1 and restore(value, 0) is ignored.
                long revision = state.revision();
                WebStorage.getItem(event.getUI(), WebStorage.Storage.LOCAL_STORAGE, storageKey,
                        value -> state.restore(value, revision));
            }
        });
    }

    public Signal<Set<String>> selectedSignal() {
        return state.selectedSignal();
    }

    public void translate(String title, String groupLabel, String resetLabel,
            String explanation, Function<String, String> labels) {
        toggle.setText(title);
        toggle.setAriaLabel(title);
        toggle.setTooltipText(title);
        popover.setAriaLabel(title);
        choices.setLabel(groupLabel);
        // setItems and setValue may fire the value listener; the flag makes it skip those events,
        // and the selection read beforehand is set back afterwards.
        translating = true;
        try {
            var selection = state.selectedSignal().peek();
            choices.setItemLabelGenerator(labels::apply);
            // Options are ordered by their translated label, ignoring case, so the order follows
            // the current language.
            choices.setItems(keys.stream().sorted(Comparator.comparing(labels, String.CASE_INSENSITIVE_ORDER)).toList());
            choices.setValue(selection);
        } finally {
            translating = false;
        }
        reset.setText(resetLabel);
        hint.setText(explanation);
    }

    private void store() {
        // Does nothing while the component is not attached to a UI.
        getUI().ifPresent(ui -> WebStorage.setItem(ui, WebStorage.Storage.LOCAL_STORAGE, storageKey, state.encode()));
    }
}
