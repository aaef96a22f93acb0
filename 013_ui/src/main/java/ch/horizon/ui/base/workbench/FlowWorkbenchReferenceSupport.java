/*
 * Holds two local signals, the item count and whether filters are active, and derives a first-use
 * flag that is true only when the count is zero and no filter is set. Toolbar visibility, the
 * reset button state, the owner's CSS classes and the count label all bind to these signals, so
 * one update call drives every bound part. The count starts at -1, so nothing reads as first use
 * or empty before the first update.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.ui.base.util.UIContext;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.function.IntFunction;

/**
 * Coordinates the reference-specific reactive fields and toolbar visibility.
 */
final class FlowWorkbenchReferenceSupport {

    /**
     * -1 marks a count not yet reported; with it, firstUse and the empty class stay false, so the
     * toolbar and counter show until update runs.
     */
    private final ValueSignal<Integer> count = new ValueSignal<>(-1);
    private final ValueSignal<Boolean> filtered = new ValueSignal<>(false);
    private final Signal<Boolean> firstUse = Signal
            .computed((SignalComputation<Boolean> & Serializable) () -> count.get() == 0 && !filtered.get());

    void bindToolbar(FlowWorkbenchLayoutDelegate layout, Component toolbar,
            Button reset) {
        bindToolbar(layout, toolbar, reset, false);
    }

    void bindToolbar(FlowWorkbenchLayoutDelegate layout, Component toolbar,
            Button reset, boolean keepVisibleWhenEmpty) {
        var resetVisible = Signal
                .computed((SignalComputation<Boolean> & Serializable) () -> !firstUse.get());
        layout.bindReferenceState(firstUse, filtered, resetVisible, reset);
        // Shown unless first use; with keepVisibleWhenEmpty the toolbar also stays shown at count
        // 0 without filters.
        toolbar.bindVisible(Signal.computed((SignalComputation<Boolean> & Serializable) () -> !firstUse.get()
                || keepVisibleWhenEmpty));
    }

    void configureOwner(Component owner) {
        owner.addClassName("flow-reference-workbench");
        owner.bindClassName("flow-reference-first-use", firstUse);
        owner.bindClassName("flow-reference-empty",
                Signal.computed((SignalComputation<Boolean> & Serializable) () -> count.get() == 0));
    }

    Span createCount(IntFunction<String> label) {
        var counter = new Span();
        counter.addClassName("flow-reference-collection-count");
        counter.getElement().setAttribute("role", "status");
        counter.bindVisible(Signal.computed((SignalComputation<Boolean> & Serializable) () -> !firstUse.get()));
        var locale = UIContext.localeSignal();
        // Reading the locale signal registers it as a dependency, so the label is recomputed when
        // the locale changes even though its value is unused here.
        counter.bindText(Signal.computed((SignalComputation<String> & Serializable) () -> {
            locale.get();
            return label.apply(count.get());
        }));
        return counter;
    }

    /**
     * Example: update(0, false, grid) makes firstUse true, which hides the counter and the reset
     * button state, hides the toolbar unless kept visible, and adds the first-use and empty
     * classes; update(0, true, grid) leaves only the empty class. Each call also clears every
     * column footer of the given grid.
     */
    void update(int currentCount, boolean activeFilters, Grid<?> grid) {
        filtered.set(activeFilters);
        count.set(currentCount);
        grid.getColumns().forEach(column -> column.setFooter((String) null));
    }
}
