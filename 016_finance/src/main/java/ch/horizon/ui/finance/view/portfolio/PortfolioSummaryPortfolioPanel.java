/*
 * Shows the portfolio list as a sortable grid and as a mobile card list, with search, type-filter
 * and sort-order controls above them and an empty-state block below. The controls are bound both
 * ways to PortfolioSummaryListState, so user input is written through its setters and their
 * displayed values follow its signals. Signal effects re-run when the locale, the item lists or
 * the filter signals change. They rebuild the type options, the grid rows and sort, the
 * empty-state texts and the mobile cards. The Adapter supplies texts, grid setup and card
 * creation. Mobile cards are cached by portfolio id between renders, and configureTypeFilter
 * prunes that cache to the ids still present in the full portfolio list.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.ui.base.workbench.WorkbenchCenteredState;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Owns the portfolio-list controls, responsive grid/card rendering, filtering, sorting, and empty state.
 */
final class PortfolioSummaryPortfolioPanel extends Div {

    /**
     * Single source of the search text, selected type, sort direction and visible mobile count;
     * read through its signals and changed only through its setters.
     */
    private final PortfolioSummaryListState listState;
    private final Signal<List<PortfolioSummaryPresentation.PortfolioItem>> portfoliosSignal;
    private final Signal<PortfolioSummaryListRenderState> listRenderState;
    private final Signal<Locale> localeSignal;
    private final Adapter adapter;
    private final ComboBox<PortfolioType> typeFilter = new ComboBox<>();
    private final Grid<PortfolioSummaryPresentation.PortfolioItem> grid = new Grid<>();
    /**
     * Holds the visible mobile cards plus, when items are hidden, the show-more button; its
     * children are rewritten by synchronizeChildren on every render.
     */
    private final Div mobileList = new Div();
    private final MobileRenderer mobileRenderer = new MobileRenderer();
    private final WorkbenchCenteredState empty = new WorkbenchCenteredState();
    private final H3 emptyTitle = new H3();
    private final Paragraph emptyCopy = new Paragraph();
    /**
     * Lives inside the empty state and is made visible only when a search text or type filter is
     * active.
     */
    private final Button reset;
    /**
     * Last type list handed to typeFilter, compared with each new list so the combo box items are
     * replaced only when the set of types or their order changes.
     */
    private List<PortfolioType> availableTypes = List.of();

    PortfolioSummaryPortfolioPanel(
            PortfolioSummaryListState listState,
            Signal<List<PortfolioSummaryPresentation.PortfolioItem>> portfoliosSignal,
            Signal<PortfolioSummaryListRenderState> listRenderState,
            Signal<Locale> localeSignal,
            Adapter adapter) {
        this.listState = Objects.requireNonNull(listState);
        this.portfoliosSignal = Objects.requireNonNull(portfoliosSignal);
        this.listRenderState = Objects.requireNonNull(listRenderState);
        this.localeSignal = Objects.requireNonNull(localeSignal);
        this.adapter = Objects.requireNonNull(adapter);
        // Both this button and the clear button in the search row call resetFilters, clearing
        // search and type together.
        reset = WorkbenchContextActions.action(VaadinIcon.ERASER, listState::resetFilters);
        empty.add(emptyTitle, emptyCopy, reset);

        typeFilter.setClearButtonVisible(true);
        typeFilter.addClassName("portfolio-summary-type-filter");
        typeFilter.setItemLabelGenerator(adapter::typeLabel);
        typeFilter.bindValue(listState.selectedPortfolioTypeSignal(), listState::setSelectedPortfolioType);
        TextField search = new TextField();
        search.setPrefixComponent(VaadinIcon.SEARCH.create());
        search.setClearButtonVisible(true);
        // LAZY mode writes the search text to the state only after typing pauses, not on every
        // keystroke.
        search.setValueChangeMode(ValueChangeMode.LAZY);
        search.bindValue(listState.searchSignal(), listState::setSearch);
        search.addClassName("flow-reference-search-field");
        search.setWidthFull();
        search.addClassName("ref-portfolio-summary-portfolio-panel-search");
        Button clear = WorkbenchContextActions.action(VaadinIcon.ERASER, listState::resetFilters);
        // Visible under the same condition the grid effect uses as "filtered": non-blank search or
        // a selected type.
        clear.bindVisible(Signal.computed(() ->
                !listState.searchSignal().get().isBlank()
                        || listState.selectedPortfolioTypeSignal().get() != null));
        // Local toggle state: sortToggle flips it, it shows or hides the sort combo box, and its
        // value is written to aria-expanded as "true" or "false".
        ValueSignal<Boolean> expanded = new ValueSignal<>(false);
        Button sortToggle = WorkbenchContextActions.action(VaadinIcon.SORT, () -> expanded.set(!expanded.peek()));
        sortToggle.addClassName("flow-reference-sort-toggle");
        sortToggle.getElement().bindAttribute(
                "aria-expanded", expanded.map(Object::toString));
        ComboBox<Boolean> sort = new ComboBox<>();
        // False means ascending and true means descending, matching the label generator set in the
        // locale effect.
        sort.setItems(false, true);
        sort.setClearButtonVisible(false);
        sort.setWidthFull();
        // A null value, for example from clearing, is stored as ascending because
        // Boolean.TRUE.equals(null) is false.
        sort.bindValue(listState.descendingSignal(), value -> listState.setDescending(Boolean.TRUE.equals(value)));
        sort.bindVisible(expanded);
        FlexLayout searchRow = new FlexLayout(search, clear, sortToggle);
        searchRow.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        searchRow.setAlignItems(FlexComponent.Alignment.CENTER);
        searchRow.setWidthFull();
        searchRow.getStyle().setGap("0.5rem");
        // The search field grows to fill the row from a 12rem base; with wrapping, the buttons
        // move to a new line when the row is narrower.
        searchRow.setFlexGrow(1.0, search);
        searchRow.setFlexBasis("12rem", search);
        Div controls = new Div(searchRow, typeFilter, sort);
        controls.setWidthFull();
        controls.addClassName("ref-portfolio-summary-portfolio-panel-controls");
        controls.getStyle().setGap("1rem");
        typeFilter.setWidthFull();
        // Reading localeSignal makes this effect re-run on locale change; refreshAll is needed so
        // the sort items are re-rendered with the new label generator.
        Signal.effect(search, () -> {
            localeSignal.get();
            String label = adapter.text("summary.grid.search");
            search.setPlaceholder(label);
            search.setAriaLabel(label);
            clear.setAriaLabel(adapter.text("summary.empty.filtered.action"));
            clear.setTooltipText(adapter.text("summary.empty.filtered.action"));
            sortToggle.setText(adapter.text("summary.grid.sort"));
            sortToggle.setAriaLabel(adapter.text("summary.grid.sort"));
            sort.setAriaLabel(adapter.text("summary.grid.sort"));
            sort.setItemLabelGenerator(value -> adapter.text(Boolean.TRUE.equals(value)
                    ? "summary.grid.sort.descending" : "summary.grid.sort.ascending"));
            sort.getDataProvider().refreshAll();
        });
        controls.addClassName("portfolio-summary-list-controls");
        mobileList.addClassName("portfolio-summary-mobile-list");
        Div mobileListHost = new Div(mobileList);
        mobileListHost.addClassName("portfolio-summary-mobile-list-host");
        adapter.configureGrid(grid);
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);
        // Only the column keyed "name" can be sorted; every other column the adapter created is
        // made unsortable.
        grid.getColumns().forEach(column -> column.setSortable("name".equals(column.getKey())));
        grid.addSortListener(event -> {
            // Only client-originated sorts are written to the state, so the programmatic grid.sort
            // in updateGridItems does not write back into descendingSignal.
            if (event.isFromClient() && !event.getSortOrder().isEmpty()) {
                listState.setDescending(event.getSortOrder().getFirst().getDirection() == SortDirection.DESCENDING);
            }
        });
        add(controls, adapter.wrapGrid(grid), mobileListHost, empty);
        addClassName("portfolio-summary-portfolio-list-panel");
        setWidthFull();
        addClassName("ref-portfolio-summary-portfolio-panel-surface");

        // Depends on the full portfolio list and the locale, because the type options are sorted
        // by their localized labels.
        Signal.effect(typeFilter, () ->
                configureTypeFilter(portfoliosSignal.get(), localeSignal.get()));
        Signal.effect(grid, () -> {
            localeSignal.get();
            adapter.translateGrid(grid);
            grid.getDataProvider().refreshAll();
        });
        // Re-runs when the locale, the filtered items, the filter signals or descendingSignal
        // change, since updateGridItems reads the sort direction. The empty state shows only when
        // the filtered list has no items. Its wording depends on whether a filter is active.
        Signal.effect(grid, () -> {
            localeSignal.get();
            List<PortfolioSummaryPresentation.PortfolioItem> items =
                    listRenderState.get().items();
            updateGridItems(items);
            boolean filtered = listState.selectedPortfolioTypeSignal().get() != null
                    || !listState.searchSignal().get().isBlank();
            empty.setVisible(items.isEmpty());
            reset.setVisible(filtered);
            emptyTitle.setText(adapter.text(filtered
                    ? "summary.empty.filtered.title"
                    : "summary.empty.portfolios.title"));
            emptyCopy.setText(adapter.text(filtered
                    ? "summary.empty.filtered.copy"
                    : "summary.empty.portfolios.copy"));
            reset.setText(adapter.text("summary.empty.filtered.action"));
        });
        // Re-renders cards when the filtered items, the number of cards to show or the locale
        // change.
        Signal.effect(mobileListHost, () ->
                mobileRenderer.render(
                        listRenderState.get().items(),
                        listState.visibleMobilePortfolioCountSignal().get(),
                        localeSignal.get()));
    }

    /**
     * Builds the type options from the distinct non-null types of the full list, sorted by label;
     * for example, types B, A, B and null become A and B. If the selected type no longer appears,
     * the selection is cleared. When the options are unchanged, they are only refreshed so their
     * labels follow a locale change.
     */
    private void configureTypeFilter(
            List<PortfolioSummaryPresentation.PortfolioItem> items,
            Locale locale) {
        Objects.requireNonNull(locale);
        List<PortfolioSummaryPresentation.PortfolioItem> safeItems = items != null ? items : List.of();

        typeFilter.setLabel(null);
        typeFilter.setPlaceholder(adapter.filterLabel());
        typeFilter.setAriaLabel(adapter.filterLabel());

        List<PortfolioType> updatedTypes = safeItems.stream()
                .map(PortfolioSummaryPresentation.PortfolioItem::getType)
                .filter(Objects::nonNull)
                .distinct()
                .sorted(Comparator.comparing(adapter::typeLabel))
                .toList();
        PortfolioType selectedType = listState.selectedPortfolioType();
        if (!availableTypes.equals(updatedTypes)) {
            availableTypes = updatedTypes;
            typeFilter.setItems(availableTypes);
        } else {
            typeFilter.getDataProvider().refreshAll();
        }
        // A selected type that is still available is set again unchanged; only a type absent from
        // the new options becomes null.
        if (selectedType != null) {
            listState.setSelectedPortfolioType(availableTypes.contains(selectedType) ? selectedType : null);
        }
        // Pruning uses the unfiltered list, so cards for portfolios hidden by the current filter
        // stay cached.
        mobileRenderer.retain(safeItems);
    }

    /**
     * Replaces the grid rows and reapplies the name sort in the current direction, because
     * setItems alone does not keep the sort from the state.
     */
    private void updateGridItems(List<PortfolioSummaryPresentation.PortfolioItem> items) {
        List<PortfolioSummaryPresentation.PortfolioItem> safeItems = items != null ? items : List.of();
        grid.setItems(safeItems);
        Grid.Column<PortfolioSummaryPresentation.PortfolioItem> name = grid.getColumnByKey("name");
        if (name != null) {
            grid.sort(List.of(new GridSortOrder<>(
                    name,
                    listState.descendingSignal().get() ? SortDirection.DESCENDING : SortDirection.ASCENDING)));
        }
        // Small lists let the grid grow to fit its rows; longer ones get a fixed 36rem height and
        // scroll. With a page size of 10, 10 items show all rows, and 11 items switch to the fixed
        // height.
        boolean allRowsVisible = safeItems.size() <= adapter.mobilePageSize();
        grid.setAllRowsVisible(allRowsVisible);
        if (allRowsVisible) {
            grid.getStyle().remove("height");
        } else {
            grid.setHeight("36rem");
        }
    }

    // Removes children not in the target list and reorders the rest to match it.
    private void synchronizeChildren(Div parent, List<Component> target) {
        // An unmodifiable copy of the target; List.copyOf rejects null elements.
        List<Component> retained = List.copyOf(target);
        parent.getChildren()
                .filter(component -> !retained.contains(component))
                .toList()
                .forEach(parent::remove);
        // Inserting each target element at its own index leaves the children in exactly the target
        // order.
        for (int index = 0; index < retained.size(); index++) {
            parent.getElement().insertChild(index, retained.get(index).getElement());
        }
    }

    private final class MobileRenderer {

        /**
         * Cards are kept by portfolio id, so a portfolio reuses the same component across renders
         * and is only updated.
         */
        private final Map<Long, PortfolioSummaryMobileCard> cards = new LinkedHashMap<>();
        private final Button showMore = new Button(VaadinIcon.ANGLE_DOWN.create());
        /**
         * Size of the last rendered list, read by the show-more click so the state can grow the
         * visible count against the current total.
         */
        private int totalPortfolioCount;

        private MobileRenderer() {
            showMore.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_SMALL);
            showMore.addClassName("portfolio-summary-show-more");
            showMore.addClickListener(ignored -> listState.showMorePortfolios(
                    totalPortfolioCount, adapter.mobilePageSize()));
        }

        private void retain(List<PortfolioSummaryPresentation.PortfolioItem> items) {
            List<Long> retainedIds = items.stream()
                    .filter(item -> item.getId() != null)
                    .map(PortfolioSummaryPresentation.PortfolioItem::getId)
                    .toList();
            cards.keySet().removeIf(portfolioId -> !retainedIds.contains(portfolioId));
        }

        private void render(
                List<PortfolioSummaryPresentation.PortfolioItem> items,
                int visibleCount,
                Locale locale) {
            List<PortfolioSummaryPresentation.PortfolioItem> safeItems = items != null ? items : List.of();
            totalPortfolioCount = safeItems.size();
            // At least one card is shown whenever there are items. With 25 items and a visible
            // count of 0, one card is shown; with a count of 10, ten cards are shown and the
            // button announces 15 more. An empty list gives a limit of 0 and no button.
            int limit = Math.min(safeItems.size(), Math.max(1, visibleCount));
            List<Component> visibleCards = new ArrayList<>(safeItems.stream()
                    .limit(limit)
                    .map(item -> card(item, locale))
                    .toList());
            // The show-more button is appended as the last child only while some items remain
            // hidden.
            if (safeItems.size() > limit) {
                showMore.setText(adapter.showMoreLabel(safeItems.size() - limit));
                visibleCards.add(showMore);
            }
            synchronizeChildren(mobileList, visibleCards);
        }

        /**
         * Items without an id get a new card on every render and are never cached; locale is only
         * checked for null here.
         */
        private Component card(PortfolioSummaryPresentation.PortfolioItem item, Locale locale) {
            Objects.requireNonNull(locale);
            if (item.getId() == null) {
                PortfolioSummaryMobileCard card = adapter.createMobileCard();
                card.update(item);
                return card;
            }
            PortfolioSummaryMobileCard card = cards.computeIfAbsent(
                    item.getId(), ignored -> adapter.createMobileCard());
            card.update(item);
            return card;
        }
    }

    /**
     * Supplies everything locale- or layout-specific the panel needs. The panel expects
     * configureGrid to create a column keyed "name" if name sorting is to work.
     */
    interface Adapter {
        String filterLabel();
        String text(String key);
        String typeLabel(PortfolioType type);
        String showMoreLabel(int count);
        int mobilePageSize();
        void configureGrid(Grid<PortfolioSummaryPresentation.PortfolioItem> grid);
        void translateGrid(Grid<PortfolioSummaryPresentation.PortfolioItem> grid);
        Component wrapGrid(Grid<PortfolioSummaryPresentation.PortfolioItem> grid);
        PortfolioSummaryMobileCard createMobileCard();
    }
}
