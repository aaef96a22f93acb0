/*
 * Holds the selected summary tab in a local signal that starts at OVERVIEW. Readers get either a
 * read-only signal or a derived signal that is true only for ANALYSIS. select turns null into
 * OVERVIEW and writes only when the tab actually changes, so selecting the current tab again sets
 * nothing.
 */
package ch.horizon.ui.finance.view.portfolio;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;

final class PortfolioSummaryTabState implements Serializable {

    enum SelectedTab {
        OVERVIEW,
        ANALYSIS
    }

    private final ValueSignal<SelectedTab> selectedTab =
            new ValueSignal<>(SelectedTab.OVERVIEW);

    Signal<SelectedTab> selectedTabSignal() {
        return selectedTab.asReadonly();
    }

    Signal<Boolean> analysisSelectedSignal() {
        return selectedTab.map(value -> value == SelectedTab.ANALYSIS);
    }

    SelectedTab current() {
        return selectedTab.peek();
    }

    void select(SelectedTab tab) {
        var normalized = tab != null ? tab : SelectedTab.OVERVIEW;
        if (selectedTab.peek() != normalized) {
            selectedTab.set(normalized);
        }
    }
}
