/*
 * Shows a grid's entities as a paged list of card components for the mobile layout, twenty per
 * page, with previous and next buttons and a range text such as "21–40 / 45". The constructor sets
 * up one effect that reads the page, revision and mode signals and calls renderPage whenever any
 * of them changes while mobile mode is on and no editor is open. Clicks move between pages through
 * changePage, and refresh resets the list. Each render queries the count, clamps the page, fetches
 * one page with the grid's current sorting, and rebuilds the rows.
 */
package ch.horizon.ui.base.workbench.mobile;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ScrollIntoViewOption;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.internal.ExecutionContext;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.stream.Stream;

/**
 * Paged mobile list of entity cards with previous/next navigation.
 */
public final class MobileEntityPage<T> extends Div {
    /**
     * Page length; it is used as the query limit, the stream cap and the divisor for the last page
     * index.
     */
    static final int PAGE_SIZE = 20;

    private final Grid<T> grid;
    private final SerializableFunction<T, Component> renderer;
    private final SerializableFunction<Query<T, Void>, Stream<T>> fetch;
    /**
     * Asked on every render, so the total and the last page follow the back end as it changes.
     */
    private final SerializableSupplier<Integer> count;

    /**
     * When true, the navigation bar is hidden while all items fit on one page.
     */
    private final ValueSignal<Boolean> hideSinglePageNavigation = new ValueSignal<>(false);
    private final ValueSignal<Integer> totalCount = new ValueSignal<>(0);
    private final Div rows = new Div();
    private final Span range = new Span();
    private final Button previous = new Button(VaadinIcon.ARROW_LEFT.create());
    private final Button next = new Button(VaadinIcon.ARROW_RIGHT.create());
    private final ValueSignal<Integer> page = new ValueSignal<>(0);
    /**
     * Counter whose only job is to make the render effect run again when the page index stays the
     * same; see refresh.
     */
    private final ValueSignal<Long> revision = new ValueSignal<>(0L);

    MobileEntityPage(Grid<T> grid, MobileEntityCardDefinition<T> definition,
                     Signal<Boolean> mobile,
                     Signal<Boolean> editing,
                     SerializableFunction<Query<T, Void>, Stream<T>> fetch,
                     SerializableSupplier<Integer> count,
                     SerializableConsumer<T> open) {
        // Cast to an intersection type so the lambda is also Serializable; the same pattern recurs
        // for every listener and signal computation here.
        this(grid, mobile, editing, fetch, count,
                (SerializableFunction<T, Component> & Serializable) item ->
                        new MobileEntityCard<>(item, definition, open));
    }

    public MobileEntityPage(Grid<T> grid,
                            Signal<Boolean> mobile,
                            Signal<Boolean> editing,
                            SerializableFunction<Query<T, Void>, Stream<T>> fetch,
                            SerializableSupplier<Integer> count,
                            SerializableFunction<T, Component> renderer) {
        this.grid = grid;
        this.renderer = renderer;
        this.fetch = fetch;
        this.count = count;
        addClassName("flow-entity-mobile-page");
        rows.addClassName("flow-entity-mobile-page-rows");
        range.getElement().setAttribute("aria-live", "polite");
        Div paging = new Div(previous, range, next);
        paging.addClassName("flow-entity-mobile-page-navigation");
        // Example: with hiding on and a total of 20 the bar is hidden; with a total of 21, or with
        // hiding off, it is shown.
        paging.bindVisible(Signal.computed((SignalComputation<Boolean> & Serializable) () ->
                !hideSinglePageNavigation.get() || totalCount.get() > PAGE_SIZE));
        previous.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        next.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        previous.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                event -> changePage(Math.max(0, page.peek() - 1)));
        next.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                event -> changePage(page.peek() + 1));
        add(rows, paging);
        bindVisible(Signal.computed((SignalComputation<Boolean> & Serializable) () ->
                mobile.get() && !editing.get()));

        Signal.effect(this, (EffectAction & Serializable) () -> {
            int currentPage = page.get();
            // Read only to register the dependency on revision.
            revision.get();
            if (mobile.get() && !editing.get()) {
                renderPage(currentPage);
            }
        });
    }

    /**
     * The visibility computation reads this signal, so the bar updates without a new render.
     */
    public void setHideSinglePageNavigation(boolean enabled) {
        hideSinglePageNavigation.set(enabled);
    }

    /**
     * Setting page to 0 triggers a render by itself; when page is already 0, setting it would not
     * change the signal, so revision is bumped instead.
     */
    public void refresh() {
        if (page.peek() != 0) {
            page.set(0);
        } else {
            revision.set(revision.peek() + 1);
        }
    }

    /**
     * Does nothing when the page stays the same, which also avoids an extra scroll. After
     * switching pages, the list is scrolled to its top before the next response to the browser.
     */
    private void changePage(int requestedPage) {
        if (requestedPage == page.peek()) {
            return;
        }
        page.set(requestedPage);
        getUI().ifPresent(ui -> ui.beforeClientResponse(rows,
                (SerializableConsumer<ExecutionContext> & Serializable) context ->
                        rows.scrollIntoView(
                                ScrollIntoViewOption.Behavior.AUTO,
                                ScrollIntoViewOption.Block.START,
                                ScrollIntoViewOption.Inline.NEAREST)));
    }

    public void translate(String previousLabel, String nextLabel) {
        previous.setAriaLabel(previousLabel);
        previous.setTooltipText(previousLabel);
        next.setAriaLabel(nextLabel);
        next.setTooltipText(nextLabel);
    }

    /**
     * Runs inside the effect. Example with 45 items: the last page index is (45-1)/20 = 2, so a
     * request for page 5 sets page to 2 and returns; the effect then runs again and renders page
     * 2. With 0 items, (0-1)/20 is 0 in integer division, so the page index stays 0.
     */
    private void renderPage(int requestedPage) {
        int total = count.get();
        totalCount.set(total);
        int currentPage = Math.min(requestedPage, Math.max(0, (total - 1) / PAGE_SIZE));
        if (currentPage != requestedPage) {
            page.set(currentPage);
            return;
        }
        int offset = currentPage * PAGE_SIZE;
        // The query uses the grid's current back-end and in-memory sorting, so the cards appear in
        // the same order as the desktop grid.
        Query<T, Void> query = new Query<>(
                offset,
                PAGE_SIZE,
                grid.getDataCommunicator().getBackEndSorting(),
                grid.getDataCommunicator().getInMemorySorting(),
                null);
        rows.removeAll();
        // The stream is closed after use; the limit bounds a provider that returns
        // more items than one page.
        try (Stream<T> items = total == 0 ? Stream.empty() : fetch.apply(query)) {
            items.limit(PAGE_SIZE).forEach(item ->
                    rows.add(renderer.apply(item)));
        }
        // The last row gets an extra class only when it already has the flat-row class.
        if (rows.getComponentCount() > 0) {
            Component last = rows.getComponentAt(rows.getComponentCount() - 1);
            if (last.hasClassName("flow-reference-flat-row")) {
                last.addClassName("ref-mobile-entity-page-last");
            }
        }
        previous.setEnabled(currentPage > 0);
        // Example for page 2 of 45: offset 40, end = 40 + min(20, 5) = 45, so next is disabled and
        // the text reads "41–45 / 45".
        int end = offset + Math.min(PAGE_SIZE, total - offset);
        next.setEnabled(end < total);
        range.setText(total == 0 ? "0 / 0" : (offset + 1) + "–" + end + " / " + total);
    }
}
