/*
 * Adds a card column to an existing selectable grid and switches between the grid's original
 * columns and that card column according to a mobile-mode signal. It also keeps a combo box and a
 * direction button in two-way sync with the grid's sort order. The constructor indexes the sort
 * columns, adds the card column and binds column visibility. configureDocumentList can then add a
 * paged card list, and later sort changes also refresh that list. Sorts made here call grid.sort
 * with a guard flag set, so the grid's sort listener does not feed them back into the selected
 * sort state.
 */
package ch.horizon.ui.base.workbench.mobile;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.event.SortEvent;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Switches an entity grid between its desktop columns and a mobile card column,
 * and provides mobile sort controls kept in sync with the grid's sort order.
 */
public final class ResponsiveEntityCardSupport<T> {
    public static final int MOBILE_MAX_WIDTH = 720;
    public static final String MOBILE_COLUMN_KEY = "mobileCard";

    private final Grid<T> grid;
    private final MobileEntityCardDefinition<T> definition;
    /**
     * Filled by validateAndIndexSortColumns and keyed by option column key, so applySelectedSort
     * can find the column for the selected option.
     */
    private final Map<String, Grid.Column<T>> sortableColumns = new HashMap<>();
    /**
     * For each keyed desktop column, holds the signal that currently decides its desktop
     * visibility. The outer signal lets bindDesktopColumnVisibility replace that inner signal
     * later, and the column's computed binding follows the change.
     */
    private final Map<String, ValueSignal<Signal<Boolean>>> desktopVisibility = new HashMap<>();
    private final Grid.Column<T> mobileColumn;
    private final ComboBox<MobileEntitySortOption> sortField = new ComboBox<>();
    private final Button sortDirectionButton = new Button();
    private final Div sortControls = new Div();
    private final ValueSignal<MobileEntitySortOption> selectedSortOption;
    private final ValueSignal<SortDirection> selectedSortDirection;
    /**
     * Stays null until configureDocumentList creates a page, so every call that forwards to it
     * checks for null first.
     */
    private MobileEntityPage<T> documentList;
    private final Signal<Boolean> mobileModeSignal;
    private final Signal<Boolean> editorOpenSignal;
    private final ValueSignal<Boolean> referencePresentation = new ValueSignal<>(false);
    /**
     * True only while applySelectedSort calls grid.sort, so the sort listener does not write that
     * sort back into the selected option and direction.
     */
    private boolean applyingSort;
    /**
     * Mobile value from the previous effect run; the selected sort is applied only when this
     * changes from desktop to mobile.
     */
    private boolean mobileModeActive;
    private String ascendingLabel = "";
    private String descendingLabel = "";

    public ResponsiveEntityCardSupport(Grid<T> grid,
                                       MobileEntityCardDefinition<T> definition,
                                       Signal<Boolean> mobileModeSignal,
                                       Signal<Boolean> editorOpenSignal) {
        this.mobileModeSignal = mobileModeSignal;
        this.editorOpenSignal = editorOpenSignal;
        this.grid = Objects.requireNonNull(grid, "Grid must not be null");
        this.definition = Objects.requireNonNull(definition, "Card definition must not be null");
        Objects.requireNonNull(mobileModeSignal, "Mobile mode signal must not be null");
        Objects.requireNonNull(editorOpenSignal, "Editor open signal must not be null");
        // A grid without selection is rejected, and a multi-select grid is rejected unless the
        // definition asks to fill the available height.
        if (grid.getSelectionMode() == Grid.SelectionMode.NONE) {
            throw new IllegalStateException("Mobile entity cards require a selectable grid");
        }
        if (grid.getSelectionMode() == Grid.SelectionMode.MULTI && !definition.fillAvailableHeight()) {
            throw new IllegalStateException("Multi-select mobile cards require fillAvailableHeight");
        }

        // Copied before the card column is added, so the card column is excluded from the
        // sort-column check and from desktop visibility.
        List<Grid.Column<T>> desktopColumns = List.copyOf(grid.getColumns());
        validateAndIndexSortColumns(desktopColumns);

        mobileColumn = grid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<T, Component> & Serializable)
                item -> new MobileEntityCard<>(item, definition)))
                .setKey(MOBILE_COLUMN_KEY)
                .setAutoWidth(false)
                .setFlexGrow(1);
        grid.addClassName("flow-entity-mobile-card-grid");
        if (definition.fillAvailableHeight()) {
            grid.addClassName("flow-entity-mobile-card-grid-fill-available");
        }
        grid.addThemeName("entity-mobile-cards");

        Signal<Boolean> desktopModeSignal = Signal.computed(
                (SignalComputation<Boolean> & Serializable) () ->
                        !mobileModeSignal.get());
        // Example: a column that starts hidden gets a fixed false inner signal, so it stays hidden
        // on desktop until bindDesktopColumnVisibility gives it a new signal. Columns without a
        // key cannot be bound again.
        desktopColumns.forEach(column -> {
            var visibility = new ValueSignal<Signal<Boolean>>(
                    new ValueSignal<>(column.isVisible()).asReadonly());
            if (column.getKey() != null) {
                desktopVisibility.put(column.getKey(), visibility);
            }
            column.bindVisible(Signal.computed(
                    (SignalComputation<Boolean> & Serializable) () ->
                            desktopModeSignal.get() && visibility.get().get()));
        });
        mobileColumn.bindVisible(mobileModeSignal);

        // Must run after validateAndIndexSortColumns, because that method throws on unknown keys
        // and the default is chosen from the same options.
        MobileEntitySortOption defaultSortOption = resolveDefaultSortOption();
        selectedSortOption = new ValueSignal<>(defaultSortOption);
        selectedSortDirection = new ValueSignal<>(definition.defaultSortDirection());
        configureSortControls(mobileModeSignal, editorOpenSignal);
        // Runs for every grid sort, including the ones made by applySelectedSort. The sync step
        // skips those, but the list is still reset to its first page.
        grid.addSortListener((ComponentEventListener<SortEvent<Grid<T>, GridSortOrder<T>>> & Serializable)
                event -> {
                    synchronizeSortState(event.getSortOrder());
                    refreshDocumentList();
                });
    }

    /**
     * Binds the desktop visibility of a keyed grid column.
     *
     * @param key column key
     * @param visible non-null visibility signal
     */
    public void bindDesktopColumnVisibility(String key, Signal<Boolean> visible) {
        // Only keys of desktop columns that existed at construction are known; any other key
        // throws.
        ValueSignal<Signal<Boolean>> state = desktopVisibility.get(key);
        if (state == null) {
            throw new IllegalArgumentException("Unknown desktop column");
        }
        state.set(Objects.requireNonNull(visible, "Column visibility must not be null"));
    }

    /**
     * Creates the paged mobile list. The fetch callback receives the page offset
     * as {@code Query.offset} and the page size as {@code Query.limit}. Returns
     * {@code null} for a multi-select grid that fills the available height.
     */
    public Component configureDocumentList(
            SerializableFunction<Query<T, Void>, Stream<T>> fetch,
            SerializableSupplier<Integer> count,
            SerializableConsumer<T> open) {
        // A multi-select grid that fills the height shows its cards in the grid itself and gets a
        // different class instead of a separate list.
        if (definition.fillAvailableHeight()
                && grid.getSelectionMode() == Grid.SelectionMode.MULTI) {
            grid.addClassName("flow-entity-mobile-card-grid-contained");
            return null;
        }
        documentList = new MobileEntityPage<>(grid, definition,
                mobileModeSignal, editorOpenSignal, fetch, count, open);
        grid.addClassName("flow-entity-desktop-grid");
        return documentList;
    }

    /**
     * In reference presentation the direction button shows its label as text and is not styled as
     * an icon-only button. The list also hides its navigation when there is only one page.
     */
    public void setReferencePresentation(boolean enabled) {
        referencePresentation.set(enabled);
        if (enabled) {
            sortDirectionButton.removeThemeVariants(ButtonVariant.LUMO_ICON);
        } else {
            sortDirectionButton.addThemeVariants(ButtonVariant.LUMO_ICON);
        }
        updateDirectionButton();
        if (documentList != null) {
            documentList.setHideSinglePageNavigation(enabled);
        }
    }

    public void refreshDocumentList() {
        if (documentList != null) {
            documentList.refresh();
        }
    }

    public void translatePaging(String previous, String next) {
        if (documentList != null) {
            documentList.translate(previous, next);
        }
    }

    /**
     * Returns the sort controls, shown in mobile mode or reference presentation
     * while no editor is open.
     */
    public Component getSortControls() {
        return sortControls;
    }

    public boolean hasSortControls() {
        return !definition.sortOptions().isEmpty();
    }

    /**
     * Sets the footer text of the mobile card column.
     */
    public void setCountFooter(String footerText) {
        mobileColumn.setFooter(footerText);
    }

    public void translate(Locale locale,
                          String sortByLabel,
                          String ascendingLabel,
                          String descendingLabel) {
        // The labels are stored because updateDirectionButton reads them on every later direction
        // change.
        this.ascendingLabel = Objects.requireNonNull(ascendingLabel);
        this.descendingLabel = Objects.requireNonNull(descendingLabel);
        sortField.setAriaLabel(Objects.requireNonNull(sortByLabel));
        sortField.setPlaceholder(sortByLabel);
        MobileEntitySortOption selected = selectedSortOption.peek();
        Collator collator = Collator.getInstance(Objects.requireNonNull(locale));
        // The options are sorted by the translated labels using the locale's collation rules, so
        // accented labels sort in that language's order.
        List<MobileEntitySortOption> sortedOptions = definition.sortOptions().stream()
                .sorted((left, right) -> collator.compare(left.getLabel(), right.getLabel()))
                .toList();
        // Reset the items so the combo box shows the translated labels.
        sortField.setItems(sortedOptions);
        // setItems may drop the current value, so the selection read before the reset is set
        // again.
        if (selected != null) {
            sortField.setValue(selected);
        }
        sortField.getDataProvider().refreshAll();
        updateDirectionButton();
    }

    Grid.Column<T> getMobileColumn() {
        return mobileColumn;
    }

    ComboBox<MobileEntitySortOption> getSortField() {
        return sortField;
    }

    Button getSortDirectionButton() {
        return sortDirectionButton;
    }

    private void configureSortControls(Signal<Boolean> mobileModeSignal,
                                       Signal<Boolean> editorOpenSignal) {
        // bindValue writes the combo box from selectedSortOption and sends user picks to
        // selectSortOption. The binding is only made when options exist.
        sortField.addClassName("flow-entity-mobile-sort-field");
        sortField.setClearButtonVisible(false);
        sortField.setItemLabelGenerator(MobileEntitySortOption::getLabel);
        if (!definition.sortOptions().isEmpty()) {
            sortField.setItems(definition.sortOptions());
            sortField.bindValue(selectedSortOption, this::selectSortOption);
        }
        sortDirectionButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        sortDirectionButton.addClassName("flow-entity-mobile-sort-direction");
        sortDirectionButton.addClickListener(
                (ComponentEventListener<ClickEvent<Button>> & Serializable)
                        event -> toggleSortDirection());
        sortControls.addClassName("flow-entity-mobile-sort-controls");
        sortControls.add(sortField, sortDirectionButton);
        // With no options the controls stay hidden; otherwise they are shown in mobile mode or
        // reference presentation, and only while no editor is open.
        if (definition.sortOptions().isEmpty()) {
            sortControls.setVisible(false);
        } else {
            sortControls.bindVisible(Signal.computed(
                    (SignalComputation<Boolean> & Serializable) () ->
                            (mobileModeSignal.get() || referencePresentation.get())
                                    && !editorOpenSignal.get()));
        }
        // The effect is tied to sortControls. Its first run already reads the mobile signal, so a
        // page that starts in mobile mode applies the default sort at once.
        Signal.effect(sortControls, (EffectAction & Serializable) () ->
                activateMobileSort(mobileModeSignal.get()));
        updateDirectionButton();
    }

    private void validateAndIndexSortColumns(List<Grid.Column<T>> desktopColumns) {
        // Every option must name an existing keyed desktop column; otherwise construction fails
        // with that key in the message.
        for (MobileEntitySortOption option : definition.sortOptions()) {
            Grid.Column<T> column = desktopColumns.stream()
                    .filter(candidate -> option.columnKey().equals(candidate.getKey()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "Mobile sort column does not exist in grid: " + option.columnKey()));
            sortableColumns.put(option.columnKey(), column);
        }
    }

    private MobileEntitySortOption resolveDefaultSortOption() {
        if (definition.sortOptions().isEmpty()) {
            return null;
        }
        // Without a default key the first option is used. A default key that matches no option
        // makes orElseThrow throw.
        if (definition.defaultSortColumnKey() == null) {
            return definition.sortOptions().get(0);
        }
        return definition.sortOptions().stream()
                .filter(option -> definition.defaultSortColumnKey().equals(option.columnKey()))
                .findFirst()
                .orElseThrow();
    }

    private void selectSortOption(MobileEntitySortOption option) {
        // null and the option already selected are ignored. Because equality uses only the key,
        // choosing the same column again does not reset its direction.
        if (option == null || option.equals(selectedSortOption.peek())) {
            return;
        }
        selectedSortOption.set(option);
        selectedSortDirection.set(option.defaultDirection());
        updateDirectionButton();
        applySelectedSort();
    }

    /**
     * Flips between ascending and descending, then sorts the grid right away.
     */
    private void toggleSortDirection() {
        SortDirection next = selectedSortDirection.peek() == SortDirection.ASCENDING
                ? SortDirection.DESCENDING
                : SortDirection.ASCENDING;
        selectedSortDirection.set(next);
        updateDirectionButton();
        applySelectedSort();
    }

    private void activateMobileSort(boolean mobileMode) {
        // Applied only on the change from desktop to mobile, so a desktop sort is replaced by the
        // card sort on entry. Repeated mobile runs do not sort the grid again.
        if (mobileMode && !mobileModeActive) {
            applySelectedSort();
        }
        mobileModeActive = mobileMode;
    }

    private void applySelectedSort() {
        MobileEntitySortOption option = selectedSortOption.peek();
        if (option == null) {
            return;
        }
        Grid.Column<T> column = sortableColumns.get(option.columnKey());
        if (column == null) {
            return;
        }
        // Skipped when the grid already has exactly this single column and direction, which avoids
        // a sort event and a list refresh.
        if (grid.getSortOrder().size() == 1
                && grid.getSortOrder().getFirst().getSorted() == column
                && grid.getSortOrder().getFirst().getDirection()
                == selectedSortDirection.peek()) {
            return;
        }
        // The finally block clears the flag even when grid.sort throws, so later user sorts are
        // still synchronized.
        applyingSort = true;
        try {
            grid.sort(List.of(new GridSortOrder<>(column, selectedSortDirection.peek())));
        } finally {
            applyingSort = false;
        }
    }

    private void synchronizeSortState(List<GridSortOrder<T>> sortOrders) {
        // Only the first sort order is used. A column that is not a sort option leaves the
        // selection unchanged.
        if (applyingSort || sortOrders.isEmpty()) {
            return;
        }
        GridSortOrder<T> primarySort = sortOrders.get(0);
        String columnKey = primarySort.getSorted().getKey();
        definition.sortOptions().stream()
                .filter(option -> option.columnKey().equals(columnKey))
                .findFirst()
                .ifPresent(option -> {
                    selectedSortOption.set(option);
                    selectedSortDirection.set(primarySort.getDirection());
                    updateDirectionButton();
                });
    }

    private void updateDirectionButton() {
        // The icon and the accessible label always follow the direction. The visible text is set
        // only in reference presentation, and it is empty until translate provides labels.
        boolean ascending = selectedSortDirection.peek() == SortDirection.ASCENDING;
        sortDirectionButton.setIcon(
                (ascending ? VaadinIcon.ARROW_UP : VaadinIcon.ARROW_DOWN).create());
        String label = ascending ? ascendingLabel : descendingLabel;
        sortDirectionButton.setText(referencePresentation.peek() ? label : "");
        sortDirectionButton.setAriaLabel(label);
        sortDirectionButton.setTooltipText(label);
    }
}
