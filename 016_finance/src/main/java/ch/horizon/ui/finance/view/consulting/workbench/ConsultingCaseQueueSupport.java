/*
 * Builds and drives a filterable queue of consulting cases: a search field, a status combo box,
 * create and clear buttons, and a grid whose rows show plan, projection, update time and a status
 * badge. The static helpers filter cases in memory, map statuses and gap counts to badge styles,
 * and wire the components. Controller holds the components and callbacks in one place and runs the
 * filter in one of two modes: in memory over a supplied list, or paged through a loader and
 * counter given to bindPages. Filter changes reach Controller.applyFilters through the field
 * bindings set up by configureFilters, so configureFilters should run before any user input.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.core.data.pagination.OffsetPageRequest;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.plan.FinancialPlanSearch;
import ch.horizon.finance.dto.consulting.ConsultingCaseStatus;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Shared filter, grid, status mapping and row rendering for consulting case queues.
 */
public final class ConsultingCaseQueueSupport {

    private ConsultingCaseQueueSupport() {
    }

    /**
     * Passes every argument to the private Controller constructor unchanged; nothing is configured
     * yet, so callers still run configureFilters and configureGrid on the result.
     */
    public static Controller controller(TextField searchField,
                                        ComboBox<ConsultingCaseStatus> statusFilter,
                                        Button createCaseButton,
                                        Button clearFiltersButton,
                                        Grid<ConsultingCockpitCase> caseGrid,
                                        Supplier<List<ConsultingCockpitCase>> cases,
                                        Supplier<Locale> localeSupplier,
                                        Supplier<String> noProjectionLabelSupplier,
                                        Function<String, String> textResolver,
                                        Function<ConsultingCaseStatus, String> statusLabelResolver,
                                        BiConsumer<ConsultingCockpitCase, Boolean> caseSelector,
                                        Signal<ConsultingCockpitCase> selectedCaseSignal,
                                        Supplier<ConsultingCockpitCase> selectedCaseSupplier,
                                        Runnable caseCreator) {
        return new Controller(searchField, statusFilter, createCaseButton, clearFiltersButton, caseGrid, cases,
                localeSupplier, noProjectionLabelSupplier, textResolver, statusLabelResolver, caseSelector,
                selectedCaseSignal, selectedCaseSupplier, caseCreator);
    }

    public static List<ConsultingCockpitCase> filter(List<ConsultingCockpitCase> cases,
                                                     String search,
                                                     ConsultingCaseStatus status) {
        // The search is trimmed and lowercased with Locale.ROOT, and containsIgnoreCase lowercases
        // the values the same way, so for example "  Müller " becomes "müller" and matches a plan
        // named "Plan MÜLLER".
        String filter = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        // A case passes when a blank search or any of plan name, active projection name or
        // description contains the text, and when the status is null or equal; an empty input list
        // gives an empty list.
        return cases.stream()
                .filter(item -> filter.isBlank()
                        || containsIgnoreCase(item.financialPlanName(), filter)
                        || containsIgnoreCase(item.activeProjectionName(), filter)
                        || containsIgnoreCase(item.financialPlanDescription(), filter))
                .filter(item -> status == null || item.caseStatus() == status)
                .toList();
    }

    public static boolean hasActiveFilters(String search, ConsultingCaseStatus status) {
        // Whitespace-only search text counts as no filter, matching how filter ignores it.
        String filter = search == null ? "" : search.trim();
        return !filter.isBlank() || status != null;
    }

    public static void clearFilters(TextField searchField, ComboBox<ConsultingCaseStatus> statusFilter) {
        searchField.clear();
        statusFilter.clear();
    }

    public static Runnable refresher(Supplier<List<ConsultingCockpitCase>> caseLoader,
                                     Consumer<List<ConsultingCockpitCase>> casesSetter,
                                     Runnable filterApplier) {
        // Captures the three callbacks and defers refreshCases until the returned Runnable is run.
        return () -> refreshCases(caseLoader, casesSetter, filterApplier);
    }

    public static RefreshBinding refreshBinding() {
        return new RefreshBinding();
    }

    /**
     * Holds a refresher that can be bound after the Runnable itself has been handed out; bind must
     * be called before run, because run dereferences the field without a check.
     */
    public static final class RefreshBinding implements Runnable {

        private Runnable refresher;

        /**
         * A later bind replaces the earlier refresher.
         */
        public void bind(Runnable refresher) {
            this.refresher = refresher;
        }

        public void bind(Supplier<List<ConsultingCockpitCase>> caseLoader,
                         Consumer<List<ConsultingCockpitCase>> casesSetter,
                         Runnable filterApplier) {
            bind(refresher(caseLoader, casesSetter, filterApplier));
        }

        @Override
        public void run() {
            refresher.run();
        }
    }

    public static void refreshCases(Supplier<List<ConsultingCockpitCase>> caseLoader,
                                    Consumer<List<ConsultingCockpitCase>> casesSetter,
                                    Runnable filterApplier) {
        casesSetter.accept(caseLoader.get());
        filterApplier.run();
    }

    public static void applyFilters(List<ConsultingCockpitCase> cases,
                                    String search,
                                    ConsultingCaseStatus status,
                                    Consumer<List<ConsultingCockpitCase>> filteredCaseConsumer,
                                    Consumer<Boolean> clearFiltersEnabled,
                                    Consumer<ConsultingCockpitCase> caseSelector) {
        List<ConsultingCockpitCase> filteredCases = filter(cases, search, status);
        filteredCaseConsumer.accept(filteredCases);
        clearFiltersEnabled.accept(hasActiveFilters(search, status));
        caseSelector.accept(filteredCases.isEmpty() ? null : filteredCases.get(0));
    }

    public static void configureFilters(TextField searchField,
                                        ComboBox<ConsultingCaseStatus> statusFilter,
                                        Button createCaseButton,
                                        Button clearFiltersButton,
                                        Function<String, String> textResolver,
                                        Function<ConsultingCaseStatus, String> statusLabelResolver,
                                        Runnable filterApplier,
                                        Runnable caseCreator) {
        searchField.setPrefixComponent(VaadinIcon.SEARCH.create());
        searchField.setClearButtonVisible(true);
        searchField.setWidthFull();
        statusFilter.setPrefixComponent(VaadinIcon.CLIPBOARD_CHECK.create());
        // Every ConsultingCaseStatus constant is offered; an empty combo value means any status.
        statusFilter.setItems(ConsultingCaseStatus.values());
        statusFilter.setClearButtonVisible(true);
        statusFilter.setWidthFull();
        // Search text and status are held together in one signal bound to both fields.
        record FilterCriteria(String search, ConsultingCaseStatus status) {
        }
        // Seeded from the current field values, so criteria set before configuration are kept.
        var criteria = new ValueSignal<>(
                new FilterCriteria(searchField.getValue(), statusFilter.getValue()));
        searchField.bindValue(
                criteria.map(FilterCriteria::search),
                (String search) -> {
                    criteria.update(current -> new FilterCriteria(search, current.status()));
                    filterApplier.run();
                });
        statusFilter.bindValue(
                criteria.map(FilterCriteria::status),
                (ConsultingCaseStatus status) -> {
                    criteria.update(current -> new FilterCriteria(current.search(), status));
                    filterApplier.run();
                });
        createCaseButton.setIcon(VaadinIcon.PLUS.create());
        createCaseButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Case creation is disabled when DemoAccess reports demo mode; the click listener is still
        // added.
        createCaseButton.setEnabled(!DemoAccess.isDemo());
        createCaseButton.addClickListener(event -> caseCreator.run());
        clearFiltersButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        clearFiltersButton.addClassNames("reset-button", "finance-workbench-reset-button");
        // Only the field values are cleared here; any refiltering goes through the bindings above.
        clearFiltersButton.addClickListener(event -> clearFilters(searchField, statusFilter));
        // Texts are set last so the placeholders and labels reflect the current textResolver.
        translateFilters(searchField, statusFilter, createCaseButton, clearFiltersButton,
                textResolver, statusLabelResolver);
    }

    /**
     * Also called by Controller.translate after a locale change, so it only sets texts, labels and
     * the sort order and adds no listeners.
     */
    private static void translateFilters(TextField searchField,
                                         ComboBox<ConsultingCaseStatus> statusFilter,
                                         Button createCaseButton,
                                         Button clearFiltersButton,
                                         Function<String, String> textResolver,
                                         Function<ConsultingCaseStatus, String> statusLabelResolver) {
        searchField.setPlaceholder(textResolver.apply("filter.search"));
        searchField.setAriaLabel(textResolver.apply("filter.search"));
        statusFilter.setPlaceholder(textResolver.apply("filter.status"));
        statusFilter.setAriaLabel(textResolver.apply("filter.status"));
        // Status labels come from "filter.check-status." plus the enum name rather than from
        // statusLabelResolver.
        statusFilter.setItemLabelGenerator(status -> textResolver.apply("filter.check-status." + status.name()));
        // The dropdown is sorted by translated label with a Collator for the UI locale, so the
        // order follows the language, not the enum; each comparison resolves both labels again.
        statusFilter.getListDataView().setSortComparator((first, second) ->
                Collator.getInstance(UIContext.getLocale()).compare(
                        textResolver.apply("filter.check-status." + first.name()),
                        textResolver.apply("filter.check-status." + second.name())));
        createCaseButton.setText(textResolver.apply("create.button"));
        clearFiltersButton.setTooltipText(textResolver.apply("filter.clear"));
        clearFiltersButton.setAriaLabel(textResolver.apply("filter.clear"));
    }

    public static void configureGrid(Grid<ConsultingCockpitCase> caseGrid,
                                     Supplier<Locale> localeSupplier,
                                     Supplier<String> noProjectionLabelSupplier,
                                     Function<String, String> textResolver,
                                     Function<ConsultingCaseStatus, String> statusLabelResolver,
                                     BiConsumer<ConsultingCockpitCase, Boolean> caseSelector,
                                     Signal<ConsultingCockpitCase> selectedCaseSignal,
                                     Supplier<ConsultingCockpitCase> selectedCaseSupplier) {
        caseGrid.setSizeFull();
        // The grid keeps the full width from setSizeFull, but its fixed height is cleared again.
        caseGrid.setHeight(null);
        caseGrid.setSelectionMode(Grid.SelectionMode.NONE);
        caseGrid.addThemeVariants(GridVariant.LUMO_NO_BORDER, GridVariant.LUMO_ROW_STRIPES);
        caseGrid.addComponentColumn(item -> {
            // The cast holds because caseQueueCell always returns a Div; locale and no-projection
            // label are read again for each rendered row.
            Div cell = (Div) caseQueueCell(item, localeSupplier.get(), noProjectionLabelSupplier.get());
            HorizontalLayout row = new HorizontalLayout(cell, queueStatusBadge(item, textResolver, statusLabelResolver));
            row.setWidthFull();
            row.setPadding(false);
            row.setSpacing(true);
            row.setAlignItems(FlexComponent.Alignment.CENTER);
            // The text cell takes the free width and pushes the badge to the right edge.
            row.expand(cell);
            row.addClassName("consulting-case-row");
            return row;
        })
                .setKey("name")
                .setHeader(textResolver.apply("grid.case"))
                .setFlexGrow(1)
                .setComparator(Comparator.comparing(
                        ConsultingCockpitCase::financialPlanName,
                        Comparator.nullsLast(String::compareToIgnoreCase)))
                .setSortProperty("name").setSortable(true);
        // Both the open button and a row click select with true, while the filter paths select
        // with false.
        WorkbenchGridActions.configureOpenDetailsColumn(
                caseGrid.addComponentColumn(item -> WorkbenchGridActions.openDetails(
                        textResolver.apply("grid.open"),
                        () -> caseSelector.accept(item, true)))).setKey("open");
        caseGrid.addItemClickListener(event -> {
            ConsultingCockpitCase item = event.getItem();
            // Guards against click events that carry no item.
            if (item != null) {
                caseSelector.accept(item, true);
            }
        });
    }

    static BadgeUtil.BadgeStyle statusBadgeVariant(ConsultingCaseStatus status) {
        // A null status is treated as DATA_GAPS; the switch has no default, so it must cover every
        // ConsultingCaseStatus constant.
        return switch (status != null ? status : ConsultingCaseStatus.DATA_GAPS) {
            case READY_FOR_REVIEW -> BadgeUtil.BadgeStyle.SUCCESS;
            case ACTION_REQUIRED -> BadgeUtil.BadgeStyle.ERROR;
            case DATA_GAPS -> BadgeUtil.BadgeStyle.CONTRAST;
        };
    }

    public static Component caseQueueCell(ConsultingCockpitCase item, Locale locale, String noProjectionLabel) {
        Div cell = new Div();
        cell.addClassName("consulting-case-cell");
        // A missing plan name is shown as "-".
        Span title = new Span(item.financialPlanName() != null ? item.financialPlanName() : "-");
        title.addClassName("consulting-case-cell-title");
        Span projection = new Span(item.activeProjectionName() != null ? item.activeProjectionName() : noProjectionLabel);
        projection.addClassName("consulting-case-cell-subtitle");
        Span updated = new Span(FormatUtil.formatDateTime(item.lastUpdated(), locale));
        updated.addClassName("consulting-case-cell-meta");
        cell.add(title);
        // The projection line is skipped when it equals the plan name, including when both are
        // null; a null projection with a named plan shows the no-projection label.
        if (!Objects.equals(item.financialPlanName(), item.activeProjectionName())) {
            cell.add(projection);
        }
        cell.add(updated);
        return cell;
    }

    public static Badge statusBadge(ConsultingCaseStatus status,
                                    Function<ConsultingCaseStatus, String> statusLabelResolver) {
        // The label comes from statusLabelResolver, and the style from statusBadgeVariant, which
        // also handles null.
        return BadgeUtil.createBadge(statusLabelResolver.apply(status), statusBadgeVariant(status));
    }

    static Badge queueStatusBadge(ConsultingCockpitCase item,
                                  Function<String, String> textResolver,
                                  Function<ConsultingCaseStatus, String> statusLabelResolver) {
        // Checks run in order of priority, so data gaps hide the case status: 3 gaps with 1
        // blocking give "3 " plus the "grid.gaps" text in the error style, and 1 gap with none
        // blocking gives "1 " plus "grid.gap" as a warning.
        if (item.dataGapCount() > 0) {
            String label = item.dataGapCount() + " "
                    + textResolver.apply(item.dataGapCount() == 1 ? "grid.gap" : "grid.gaps");
            return BadgeUtil.createBadge(label,
                    item.blockingDataGapCount() > 0 ? BadgeUtil.BadgeStyle.ERROR : BadgeUtil.BadgeStyle.WARNING,
                    BadgeVariant.SMALL);
        }
        // Blocking gaps with a zero gap count still give a blocked badge in the error style.
        if (item.blockingDataGapCount() > 0) {
            return BadgeUtil.createBadge(textResolver.apply("data-gaps.system.blocked"), BadgeUtil.BadgeStyle.ERROR,
                    BadgeVariant.SMALL);
        }
        // DATA_GAPS with no counted gaps, or no status at all, falls through to the neutral
        // unchecked badge.
        if (item.caseStatus() != null && item.caseStatus() != ConsultingCaseStatus.DATA_GAPS) {
            Badge badge = statusBadge(item.caseStatus(), statusLabelResolver);
            badge.addThemeVariants(BadgeVariant.SMALL);
            return badge;
        }
        // The unchecked badge uses the contrast style, the same style statusBadgeVariant gives
        // DATA_GAPS.
        return BadgeUtil.createBadge(textResolver.apply("grid.unchecked"), BadgeUtil.BadgeStyle.CONTRAST,
                BadgeVariant.SMALL);
    }

    private static boolean containsIgnoreCase(String value, String filter) {
        // The filter must already be lowercased with Locale.ROOT; null values never match.
        return value != null && value.toLowerCase(Locale.ROOT).contains(filter);
    }

    /**
     * Holds the queue components and callbacks and tracks filter and row-count state in signals
     * for the view; pageLoader, set by bindPages, decides between paged and in-memory mode.
     */
    public static final class Controller {

        private final TextField searchField;
        private final ComboBox<ConsultingCaseStatus> statusFilter;
        private final Button createCaseButton;
        private final Button clearFiltersButton;
        private final Grid<ConsultingCockpitCase> caseGrid;
        private final Supplier<List<ConsultingCockpitCase>> cases;
        private final Supplier<Locale> localeSupplier;
        private final Supplier<String> noProjectionLabelSupplier;
        private final Function<String, String> textResolver;
        private final Function<ConsultingCaseStatus, String> statusLabelResolver;
        private final BiConsumer<ConsultingCockpitCase, Boolean> caseSelector;
        private final Signal<ConsultingCockpitCase> selectedCaseSignal;
        private final Supplier<ConsultingCockpitCase> selectedCaseSupplier;
        private final Runnable caseCreator;
        /**
         * True while a search text or status is set; updated at the start of each applyFilters.
         */
        private final ValueSignal<Boolean> filtered = new ValueSignal<>(false);
        /**
         * Row count of the current result: -1 means not yet known, which applyFilters sets in
         * paged mode until the grid's count callback runs.
         */
        private final ValueSignal<Long> count = new ValueSignal<>(-1L);
        private BiFunction<FinancialPlanSearch, Pageable, List<ConsultingCockpitCase>> pageLoader;
        private Function<FinancialPlanSearch, Long> counter;

        public Signal<Boolean> filteredSignal() {
            return filtered;
        }

        public Signal<ConsultingCockpitCase> selectedCaseSignal() {
            return selectedCaseSignal;
        }

        public Signal<Boolean> emptySignal() {
            // While the count is still -1 this stays false, so an empty state does not show before
            // the first count.
            return Signal.computed(() -> count.get() == 0);
        }

        public Signal<Boolean> firstUseSignal() {
            // Tells a queue with no cases at all apart from one emptied by filters.
            return Signal.computed(() -> count.get() == 0 && !filtered.get());
        }

        private Controller(TextField searchField,
                           ComboBox<ConsultingCaseStatus> statusFilter,
                           Button createCaseButton,
                           Button clearFiltersButton,
                           Grid<ConsultingCockpitCase> caseGrid,
                           Supplier<List<ConsultingCockpitCase>> cases,
                           Supplier<Locale> localeSupplier,
                           Supplier<String> noProjectionLabelSupplier,
                           Function<String, String> textResolver,
                           Function<ConsultingCaseStatus, String> statusLabelResolver,
                           BiConsumer<ConsultingCockpitCase, Boolean> caseSelector,
                           Signal<ConsultingCockpitCase> selectedCaseSignal,
                           Supplier<ConsultingCockpitCase> selectedCaseSupplier,
                           Runnable caseCreator) {
            this.searchField = searchField;
            this.statusFilter = statusFilter;
            this.createCaseButton = createCaseButton;
            this.clearFiltersButton = clearFiltersButton;
            this.caseGrid = caseGrid;
            this.cases = cases;
            this.localeSupplier = localeSupplier;
            this.noProjectionLabelSupplier = noProjectionLabelSupplier;
            this.textResolver = textResolver;
            this.statusLabelResolver = statusLabelResolver;
            this.caseSelector = caseSelector;
            this.selectedCaseSignal = selectedCaseSignal;
            this.selectedCaseSupplier = selectedCaseSupplier;
            this.caseCreator = caseCreator;
        }

        public void configureFilters() {
            ConsultingCaseQueueSupport.configureFilters(searchField, statusFilter, createCaseButton, clearFiltersButton,
                    textResolver, statusLabelResolver, this::applyFilters, caseCreator);
        }

        /**
         * Must run before translate, which looks up the "name" column this adds.
         */
        public void configureGrid() {
            ConsultingCaseQueueSupport.configureGrid(caseGrid, localeSupplier, noProjectionLabelSupplier,
                    textResolver, statusLabelResolver, caseSelector, selectedCaseSignal, selectedCaseSupplier);
        }

        public void translate() {
            ConsultingCaseQueueSupport.translateFilters(searchField, statusFilter, createCaseButton, clearFiltersButton,
                    textResolver, statusLabelResolver);
            caseGrid.getColumnByKey("name").setHeader(textResolver.apply("grid.case"));
            // Refreshing the data provider makes the rows render again, so badges and labels pick
            // up the new texts.
            caseGrid.getDataProvider().refreshAll();
        }

        /**
         * Switches the controller to paged mode; the next applyFilters installs a provider that
         * uses these two functions.
         */
        public void bindPages(BiFunction<FinancialPlanSearch, Pageable, List<ConsultingCockpitCase>> pageLoader,
                              Function<FinancialPlanSearch, Long> counter) {
            this.pageLoader = pageLoader;
            this.counter = counter;
        }

        /**
         * In paged mode the current provider fetches again; in memory the filtered list is set
         * again without updating count, selection or the clear button.
         */
        public void refreshItems() {
            if (pageLoader != null) {
                caseGrid.getDataProvider().refreshAll();
            } else {
                caseGrid.setItems(filteredCases());
            }
        }

        /**
         * Rebuilds the whole data provider rather than refreshing the current one.
         */
        public void refreshPages() {
            applyFilters();
        }

        /**
         * A fresh search is built for each call from the current field values, so the fetch and
         * count callbacks always use the criteria shown at that moment.
         */
        private FinancialPlanSearch pageSearch() {
            FinancialPlanSearch search = new FinancialPlanSearch();
            // Reads the search field value without a null check before trimming it.
            search.setFilter(searchField.getValue().trim());
            search.setIncludeActiveProjectionName(true);
            search.setCheckStatus(statusFilter.getValue());
            return search;
        }

        public void applyFilters() {
            filtered.set(hasActiveFilters(searchField.getValue(), statusFilter.getValue()));
            if (pageLoader != null) {
                // The count and the selection are reset before the new provider is installed, so
                // the first-page fetch below sees no selection and picks the first row.
                count.set(-1L);
                clearFiltersButton.setEnabled(hasActiveFilters(searchField.getValue(), statusFilter.getValue()));
                caseSelector.accept(null, false);
                caseGrid.setDataProvider(new CallbackDataProvider<>(
                        query -> {
                            // The sort is descending only when the grid sorts "name" descending;
                            // any other or missing sort order gives ascending by name.
                            boolean descending = query.getSortOrders().stream()
                                    .anyMatch(order -> order.getSorted().equals("name")
                                            && order.getDirection().name().equals("DESCENDING"));
                            var sort = Sort.by(
                                    descending ? Sort.Direction.DESC
                                            : Sort.Direction.ASC, "name");
                            List<ConsultingCockpitCase> page = pageLoader.apply(pageSearch(),
                                    new OffsetPageRequest(query.getOffset(), query.getLimit(), sort));
                            // Only the first page selects a row, and only when nothing is
                            // selected, so scrolling or a later fetch does not move the selection.
                            if (query.getOffset() == 0 && selectedCaseSupplier.get() == null && !page.isEmpty()) {
                                caseSelector.accept(page.getFirst(), false);
                            }
                            return page.stream();
                        },
                        query -> {
                            // Publishes the backend total to the count signal; Math.toIntExact
                            // throws an ArithmeticException when the total does not fit in an int.
                            long total = counter.apply(pageSearch());
                            count.set(total);
                            return Math.toIntExact(total);
                        },
                        ConsultingCockpitCase::financialPlanId));
                // Set after the provider, so each backend fetch asks for up to 50 rows.
                caseGrid.setPageSize(50);
            } else {
                // In memory the static applyFilters does the work: the count signal and grid get
                // the filtered list, the clear button follows the active filters, and the first
                // match is selected with false.
                ConsultingCaseQueueSupport.applyFilters(cases.get(), searchField.getValue(), statusFilter.getValue(),
                        filteredCases -> {
                    count.set((long) filteredCases.size());
                    caseGrid.setItems(filteredCases);
                }, clearFiltersButton::setEnabled, item -> caseSelector.accept(item, false));
            }
        }

        public List<ConsultingCockpitCase> filteredCases() {
            // Recomputes from the case supplier on every call, so it reflects the latest loaded
            // list and field values.
            return ConsultingCaseQueueSupport.filter(cases.get(), searchField.getValue(), statusFilter.getValue());
        }
    }
}
