/*
 * A form field that picks one item from a flat row list, arranged into a tree by id and parentId.
 * A toggle button shows the chosen item's path and opens a popover with a search field and a
 * TreeGrid. Each keystroke rebuilds the tree from the matching selectable rows plus their
 * ancestors. A check button or a double click chooses an item, setting the presentation and model
 * values and closing the popover. The displayed signal is the shared state behind the toggle text,
 * the clear button's visibility and the model value.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.ui.base.form.ReactiveSupport;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.popover.Popover;
import com.vaadin.flow.component.popover.PopoverPosition;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.function.SignalMapper;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public final class WorkbenchTreePicker<T> extends CustomField<T> implements ReactiveSupport {
    private final Button toggle = new Button(VaadinIcon.ANGLE_DOWN.create());
    private final Button clear = new Button(VaadinIcon.CLOSE.create());
    private final TextField search = new TextField();
    private final Popover popover = new Popover();
    private final TreeGrid<T> tree = new TreeGrid<>();
    /**
     * Holds the item currently shown, null when empty; generateModelValue reads the model value
     * from here.
     */
    private final ValueSignal<T> displayed = new ValueSignal<>(null);
    private final Paragraph empty = new Paragraph();
    /**
     * True when the filtered tree has at least one root; the empty paragraph is shown only while
     * it is false.
     */
    private final ValueSignal<Boolean> matches = new ValueSignal<>(false);
    private final ValueSignal<String> noOptions = new ValueSignal<>("");
    private final ValueSignal<String> noResults = new ValueSignal<>("");
    private final ValueSignal<String> emptyText = new ValueSignal<>("");
    private final Function<T, Long> id;
    private final Function<T, Long> parentId;
    private final Function<T, String> label;
    /**
     * An immutable copy; rebuild and path resolve parents only within these rows.
     */
    private List<T> rows = List.of();
    /**
     * Accepts every row until setRows supplies a predicate.
     */
    private Predicate<T> selectable = value -> true;
    private String selectText = "";

    public WorkbenchTreePicker(
            Function<T, Long> id,
            Function<T, Long> parentId,
            Function<T, String> label
    ) {
        // null is the field's empty value.
        super(null);
        this.id = id;
        this.parentId = parentId;
        this.label = label;
        addClassName("flow-workbench-tree-picker");
        toggle.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        toggle.setIconAfterText(true);
        // Recomputed when displayed or the placeholder changes: null shows the placeholder,
        // otherwise the path, e.g. "Root › Child".
        toggle.bindText(Signal.computed(
                (SignalComputation<String> & Serializable) () -> displayed.get() == null
                        ? emptyText.get()
                        : path(displayed.get())
        ));
        toggle.getElement().setAttribute("aria-haspopup", "dialog");
        clear.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        clear.bindVisible(displayed.map((SignalMapper<T, Boolean> & Serializable) value -> value != null));
        // Clearing hides this button, since visibility follows displayed being non-null, so focus
        // moves back to the toggle.
        clear.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) click -> {
            choose(null);
            toggle.focus();
        });
        search.setWidthFull();
        search.setClearButtonVisible(true);
        search.setPrefixComponent(VaadinIcon.SEARCH.create());
        search.setValueChangeMode(ValueChangeMode.EAGER);
        // EAGER mode fires on every keystroke, so the tree is filtered while typing.
        dependsOn(search, value -> rebuild());
        tree.setSelectionMode(Grid.SelectionMode.NONE);
        tree.setWidthFull();
        tree.setHeight("20rem");
        tree.addHierarchyColumn((ValueProvider<T, String> & Serializable) label::apply).setFlexGrow(1);
        WorkbenchGridActions.configureOpenDetailsColumn(
                tree.addComponentColumn(
                        (ValueProvider<T, Button> & Serializable) value -> {
                            Button select = new Button(
                                    VaadinIcon.CHECK.create(),
                                    (ComponentEventListener<ClickEvent<Button>> & Serializable) click ->
                                            choose(value)
                            );
                            select.addThemeVariants(
                                    ButtonVariant.LUMO_TERTIARY,
                                    ButtonVariant.LUMO_ICON
                            );
                            select.setAriaLabel(selectText + ": " + path(value));
                            select.setTooltipText(selectText + ": " + path(value));
                            select.setWidth("2.75rem");
                            select.setHeight("2.75rem");
                            // Ancestors kept only for context are shown with a disabled check
                            // button; selectText and the path are read when the cell is rendered.
                            select.setEnabled(selectable.test(value));
                            return select;
                        }
                )
        );
        // A double click uses the same predicate that enables the check button, so unselectable
        // ancestors can't be chosen this way either.
        tree.addItemDoubleClickListener(event -> {
            if (selectable.test(event.getItem())) {
                choose(event.getItem());
            }
        });
        popover.setTarget(toggle);
        popover.setPosition(PopoverPosition.BOTTOM_START);
        popover.setOpenOnClick(true);
        popover.setAutofocus(true);
        popover.setOverlayRole("dialog");
        popover.setWidth("min(38rem, calc(100vw - 2rem))");
        empty.bindVisible(matches.map((SignalMapper<Boolean, Boolean> & Serializable) matched -> !matched));
        // A blank search shows the no-options text, and any other search shows the no-results
        // text.
        empty.bindText(Signal.computed(
                (SignalComputation<String> & Serializable) () -> valueSignal(search).get().isBlank()
                        ? noOptions.get()
                        : noResults.get()
        ));
        popover.add(new Div(search, empty, tree));
        // Moves focus into the search field each time the popover opens.
        popover.addOpenedChangeListener(event -> {
            if (event.isOpened()) {
                search.focus();
            }
        });
        Div controls = new Div(toggle, clear);
        controls.addClassName("flow-workbench-tree-picker-control");
        add(controls, popover);
    }

    public void setIconProvider(Function<T, VaadinIcon> provider) {
        // An existing icon column is removed first so repeated calls replace it instead of
        // stacking columns.
        if (tree.getColumnByKey("semantic-icon") != null) {
            tree.removeColumnByKey("semantic-icon");
        }
        Grid.Column<T> icon = tree.addComponentColumn(
                (ValueProvider<T, Icon> & Serializable) value -> {
                    Icon component = provider.apply(value).create();
                    component.getElement().setAttribute("aria-hidden", "true");
                    component.addClassName("icon-text-renderer-icon");
                    return component;
                }
        )
                .setKey("semantic-icon")
                .setWidth("3rem")
                .setFlexGrow(0);
        // The new column is moved to the first position, ahead of the hierarchy and select
        // columns.
        ArrayList<Grid.Column<T>> columns = new ArrayList<>(tree.getColumns());
        columns.remove(icon);
        columns.addFirst(icon);
        tree.setColumnOrder(columns);
    }

    public void setRows(List<T> rows, Predicate<T> selectable) {
        // List.copyOf rejects null elements and keeps later changes to the caller's list out of
        // the picker.
        this.rows = List.copyOf(rows);
        this.selectable = selectable;
        rebuild();
        // Re-applies the current value so the toggle text and tooltip reflect paths in the new
        // rows.
        setPresentationValue(getValue());
    }

    public void translate(String placeholder, String searchText, String selectText,
                          String clearText, String noOptionsText, String noResultsText) {
        emptyText.set(placeholder);
        noOptions.set(noOptionsText);
        noResults.set(noResultsText);
        this.selectText = selectText;
        // The toggle's aria-label is first set here; setPresentationValue updates it only once it
        // exists.
        toggle.setAriaLabel(getLabel() + ": "
                + (displayed.peek() == null ? placeholder : path(displayed.peek())));
        clear.setAriaLabel(clearText);
        clear.setTooltipText(clearText);
        search.setPlaceholder(searchText);
        search.setAriaLabel(searchText);
        popover.setAriaLabel(getLabel());
        tree.setAriaLabel(getLabel());
        rebuild();
    }

    /**
     * Walks up from the value through parentId, putting each label at the front; it stops at a
     * parent missing from rows or at an id seen before, so a cycle can't loop forever. Example:
     * A(1, null), B(2, 1), C(3, 2) gives path(C) = "A › B › C".
     */
    public String path(T value) {
        Map<Long, T> byId = new HashMap<>();
        rows.forEach(row -> byId.put(id.apply(row), row));
        List<String> labels = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        while (value != null && seen.add(id.apply(value))) {
            labels.addFirst(label.apply(value));
            value = byId.get(parentId.apply(value));
        }
        return String.join(" \u203A ", labels);
    }

    private void rebuild() {
        Set<Long> included = new HashSet<>();
        Map<Long, T> byId = new HashMap<>();
        rows.forEach(value -> byId.put(id.apply(value), value));
        String filter = search.getValue().strip().toLowerCase(getLocale());
        // Include each matching selectable row together with all of its ancestors
        for (T row : rows) {
            if (selectable.test(row) && label.apply(row).toLowerCase(getLocale()).contains(filter)) {
                T value = row;
                // add returns false for an id already included, so the walk stops at a shared
                // ancestor. Example: search "b" matching B(2, 1) includes 2 and then 1.
                while (value != null && included.add(id.apply(value))) {
                    value = byId.get(parentId.apply(value));
                }
            }
        }
        TreeData<T> data = new TreeData<>();
        // Labels are sorted with a locale collator, falling back to German when no locale is set.
        List<T> sorted = rows.stream()
                .filter(value -> included.contains(id.apply(value)))
                .sorted((left, right) -> Collator.getInstance(
                        getLocale() == null ? Locale.GERMAN : getLocale()
                ).compare(label.apply(left), label.apply(right)))
                .toList();
        // Building starts from a null parent, so roots are placed first and each subtree is filled
        // depth-first in sorted order.
        addChildren(data, null, sorted, included, new HashSet<>());
        tree.setTreeData(data);
        // Nothing included means no roots, which shows the empty message.
        matches.set(!data.getRootItems().isEmpty());
        // Without a filter only the roots are expanded one level; with one, expanding to depth
        // rows.size() opens every level, because no chain of distinct rows can be deeper than the
        // row count.
        if (filter.isEmpty()) {
            tree.expand(data.getRootItems());
        } else {
            tree.expandRecursively(data.getRootItems(), rows.size());
        }
    }

    private void addChildren(
            TreeData<T> data,
            T parent,
            List<T> sorted,
            Set<Long> included,
            Set<Long> added
    ) {
        // Children are scanned in sorted's order, so siblings keep the collator order.
        for (T value : sorted) {
            Long parentKey = parentId.apply(value);
            // Rows whose parent is not included become roots; each row is added only once
            if ((parent == null ? parentKey == null || !included.contains(parentKey)
                    : id.apply(parent).equals(parentKey)) && added.add(id.apply(value))) {
                data.addItem(parent, value);
                addChildren(data, value, sorted, included, added);
            }
        }
    }

    private void choose(T value) {
        // The presentation value is set first, so displayed already holds the value when
        // setModelValue marks the change as coming from the user.
        setPresentationValue(value);
        setModelValue(value, true);
        popover.close();
    }

    @Override
    protected T generateModelValue() {
        return displayed.peek();
    }

    @Override
    protected void setPresentationValue(T value) {
        displayed.set(value);
        // Before translate has set an aria-label, only the tooltip is updated.
        if (toggle.getAriaLabel().isPresent()) {
            toggle.setAriaLabel(getLabel() + ": " + (value == null ? emptyText.peek() : path(value)));
        }
        // The tooltip shows the select text when empty and the full path otherwise.
        toggle.setTooltipText(value == null ? selectText : path(value));
    }
}
