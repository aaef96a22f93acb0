/*
 * Orders enum choices in a combo box by their shown label, ignoring case, and keeps the current
 * selection.
 */
package ch.horizon.ui.finance.util;

import com.vaadin.flow.component.combobox.ComboBox;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Function;

public final class LocalizedEnumOptions {

    private LocalizedEnumOptions() {
    }

    public static <E extends Enum<E>> void sort(ComboBox<E> field, E[] values, Function<E, String> label) {
        // Read before the item list is replaced so the same selection can be set again afterwards;
        // nothing is restored when no value was selected.
        E selected = field.getValue();
        field.setItemLabelGenerator(label::apply);
        field.setItems(Arrays.stream(values).sorted(Comparator.comparing(label, String.CASE_INSENSITIVE_ORDER)).toList());
        if (selected != null) {
            field.setValue(selected);
        }
    }
}
