/*
 * Wraps KPI cards in a full-width flex row and sets each card's flex basis from one computed
 * signal. Two width-host components, added as the first children, supply the compact flags that
 * the signal reads. They must stay attached, which is why removeAll skips them. Only KpiCard
 * children get the bound flex value.
 */
package ch.horizon.ui.base.components;

import ch.horizon.ui.base.workbench.WorkbenchContentWidth;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;

import java.io.Serializable;

/** Lays out KPI cards in one to four columns, narrowing to two or one column on smaller widths. */
public final class KpiComparisonLayout extends FlexLayout {

    private final WorkbenchContentWidth twoColumns;
    private final WorkbenchContentWidth oneColumn;
    private final Signal<String> cardFlex;

    public KpiComparisonLayout() {
        this(4);
    }

    public KpiComparisonLayout(int columns) {
        this(columns, 64, 32);
    }

    /** Uses the given widths (in rem) below which the layout switches to two columns and one column. */
    public KpiComparisonLayout(int columns, int twoColumnWidthRem, int oneColumnWidthRem) {
        // Both ranges are checked before any child is created. For example, (4, 32, 64) fails
        // because the two-column threshold must be larger than the one-column one.
        if (columns < 1 || columns > 4) {
            throw new IllegalArgumentException("KPI column count must be between one and four");
        }
        if (oneColumnWidthRem <= 0 || twoColumnWidthRem <= oneColumnWidthRem) {
            throw new IllegalArgumentException("KPI width thresholds must be positive and increasing");
        }

        twoColumns = new WorkbenchContentWidth(twoColumnWidthRem);
        oneColumn = new WorkbenchContentWidth(oneColumnWidthRem);
        // Fixed at construction. For 4 columns, (4-1)*1.5 gives "calc((100% - 4.5rem) / 4)"; for 3
        // columns it gives "3.0rem" and a divisor of 3.
        var desktop = "0 0 calc((100% - " + (columns - 1) * 1.5 + "rem) / " + columns + ")";
        // The one-column flag is checked before the two-column flag, and columns == 1 always gives
        // full width. The Serializable cast makes the lambda serializable along with the
        // component.
        cardFlex = Signal.computed((SignalComputation<String> & Serializable) () -> oneColumn.compactSignal().get() || columns == 1
                ? "0 0 100%"
                : twoColumns.compactSignal().get()
                        ? "0 0 calc((100% - 1.5rem) / 2)" : desktop);

        addClassName("kpi-comparison-layout");
        setWidthFull();
        setFlexWrap(FlexWrap.WRAP);
        addClassName("ref-kpi-comparison-layout-surface");
        super.add(twoColumns, oneColumn);
    }

    @Override
    public void add(Component... components) {
        for (var component : components) {
            // Other components are added unchanged, with no bound flex value.
            if (component instanceof KpiCard) {
                component.addClassName("ref-kpi-comparison-layout-component");
                component.getStyle().bind("flex", cardFlex);
            }
        }
        super.add(components);
    }

    /**
     * The children are collected into a list before removal, so the stream is not read while the
     * child list changes.
     */
    @Override
    public void removeAll() {
        // The width hosts stay attached; only the other children are removed.
        getChildren().filter(child -> child != twoColumns && child != oneColumn).toList()
                .forEach(this::remove);
    }
}
