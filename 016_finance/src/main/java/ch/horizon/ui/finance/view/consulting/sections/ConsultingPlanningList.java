package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.workbench.WorkbenchContentWidth;
import ch.horizon.ui.base.workbench.WorkbenchListEmptyState;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.base.workbench.mobile.MobileEntityPage;
import ch.horizon.ui.base.workbench.mobile.ResponsiveEntityCardSupport;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Shared compact list controls for compact Consulting planning overviews.
 *
 * @param <T> the listed entity type
 */
public abstract class ConsultingPlanningList<T> extends Div implements ReactiveSupport {

   /**
    * Creates the search field, action buttons and entity-backed grid with their row actions.
    *
    * @param initialItems entities to list
    * @param grid prepared entity-backed grid
    * @param mobileCardDefinition card definition used for the compact layout
    * @param searchableText returns the label used for row filtering
    * @param keyPrefix domain I18n prefix for all list-specific labels
    * @param text UI text resolver
    * @param empty first action offered by the empty state
    * @param minimumTableWidth minimum horizontal content width that keeps the desktop table usable
    * @param showMobileSorting whether the stacked mobile cards expose an explicit sort-direction control
    * @param actions leading action buttons
    * @return signal that is true while the shared mobile card layout is active
    */
   @SuppressWarnings("unchecked")
   protected Signal<Boolean> initialize(List<T> initialItems,
                              Grid<T> grid,
                              MobileEntityCardDefinition<T> mobileCardDefinition,
                              Function<T, String> searchableText,
                              String keyPrefix,
                              Function<String, String> text,
                              Runnable empty,
                              double minimumTableWidth,
                              boolean showMobileSorting,
                              Button... actions) {
      addClassName("consulting-planning-list");

      HorizontalLayout actionBar = new HorizontalLayout(actions);
      actionBar.setPadding(false);
      actionBar.setSpacing(true);
      actionBar.setWidthFull();
      // Each action button takes an equal share of the width left in the bar.
      actionBar.expand(actions);
      actionBar.addClassName("consulting-planning-list-actions");
      for (Button action : actions) {
         action.addClassName("consulting-planning-list-action");
      }

      TextField search = new TextField();
      search.setPlaceholder(text.apply(keyPrefix + "search"));
      search.setAriaLabel(text.apply(keyPrefix + "search"));
      search.setPrefixComponent(VaadinIcon.SEARCH.create());
      search.setClearButtonVisible(true);
      search.setWidthFull();

      grid.addClassName("entity-grid");
      grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);
      grid.setWidthFull();
      grid.setAllRowsVisible(true); // All rows render; the grid has no nested scroll area.
      grid.addClassName("consulting-planning-list-grid");
      // The grid, the mobile page and the empty-state count all read from this one provider, so
      // the search filter set on it applies to all three.
      ListDataProvider<T> dataProvider = new ListDataProvider<>(initialItems);
      grid.setItems(dataProvider);
      // Header texts are captured before compact mode can remove them, in column order, so they
      // can be restored later. Columns added after this point are not restored.
      Map<Grid.Column<T>, String> tableHeaders = new LinkedHashMap<>();
      grid.getColumns().forEach(column -> tableHeaders.put(column, column.getHeaderText()));
      // The measured content width switches between the table and the card layout.
      WorkbenchContentWidth contentWidth = new WorkbenchContentWidth(minimumTableWidth);
      getElement().getClassList().bind("flow-workbench-content-compact", contentWidth.compactSignal());
      ResponsiveEntityCardSupport<T> responsiveCards = new ResponsiveEntityCardSupport<>(
            grid, mobileCardDefinition, contentWidth.compactSignal(), new ValueSignal<>(false));
      responsiveCards
            .setReferencePresentation(true);
      // This reruns whenever the compact state flips. Card mode drops the header rows, and table
      // mode puts back the captured texts, turning a null header into empty text.
      Signal.effect(this, (EffectAction & Serializable) () -> {
         if (contentWidth.compactSignal().get()) {
            grid.removeAllHeaderRows();
         } else {
            tableHeaders.forEach((column, header) -> column.setHeader(header == null ? "" : header));
         }
      });

      boolean writable = !DemoAccess.isDemo();
      // Keys starting with "global." resolve with an empty prefix through I18nBuilder, and all
      // other keys go through the domain text resolver.
      WorkbenchListEmptyState emptyState = new WorkbenchListEmptyState(keyPrefix, key -> key.startsWith("global.")
            ? new I18nBuilder(this, "").key(key).get()
            : text.apply(key),
            new ValueSignal<>(false), new ValueSignal<>(writable), () -> writable, empty, search::clear);
      emptyState.useDocumentFlow();
      // Offset, limit and sort are forwarded with a null query filter, so cards show the same
      // filtered and sorted items as the grid.
      MobileEntityPage<T> mobilePage = new MobileEntityPage<>(grid, contentWidth.compactSignal(), new ValueSignal<>(false),
            (SerializableFunction<Query<T, Void>, Stream<T>> & Serializable) request -> dataProvider.fetch(new Query<>(
                  request.getOffset(), request.getLimit(), request.getSortOrders(), request.getInMemorySorting(), null)),
            (SerializableSupplier<Integer> & Serializable) () -> dataProvider.size(new Query<>()),
            (SerializableFunction<T, Component> & Serializable) item -> mobileCard(grid, item));
      mobilePage.translate(new I18nBuilder(this, "global.").key("mobile-list.previous").get(),
            new I18nBuilder(this, "global.").key("mobile-list.next").get());
      mobilePage.setHideSinglePageNavigation(true);
      // The card page follows the grid's sort order, because the cards are refetched whenever the
      // grid is sorted.
      grid.addSortListener(event -> mobilePage.refresh());

      ValueSignal<String> query = valueSignal((HasValue<?, String>) search);
      Signal.effect(this, (EffectAction & Serializable) () -> {
         // Lower-casing uses Locale.ROOT so matching does not depend on the user's locale. For
         // example, "  Anna " becomes "anna" and matches "Anna Muster". An empty query matches
         // every item.
         String normalized = query.get().strip().toLowerCase(java.util.Locale.ROOT);
         dataProvider.setFilter((SerializablePredicate<T> & Serializable) item ->
               searchableText.apply(item).toLowerCase(java.util.Locale.ROOT).contains(normalized));
         // The empty state gets the filtered count and whether a search is active, so it can tell
         // "no items" apart from "no matches".
         emptyState.update(dataProvider.size(new Query<>()), !normalized.isEmpty());
         mobilePage.refresh();
      });
      // This repeats the filter test over initialItems. The grid is hidden in compact mode or when
      // nothing matches, so this test must stay in step with the filter above.
      grid.bindVisible(Signal.computed((SignalComputation<Boolean> & Serializable) () -> {
         String normalized = query.get().strip().toLowerCase(java.util.Locale.ROOT);
         return !contentWidth.compactSignal().get()
               && initialItems.stream().anyMatch(item ->
               searchableText.apply(item).toLowerCase(java.util.Locale.ROOT).contains(normalized));
      }));

      VerticalLayout controls = new VerticalLayout(search, actionBar);
      controls.setPadding(false);
      controls.setSpacing(false);
      controls.addClassName("consulting-planning-list-controls");
      if (showMobileSorting) {
         responsiveCards.translate(getLocale(), text.apply(keyPrefix + "sort"),
               text.apply(keyPrefix + "sort-asc"), text.apply(keyPrefix + "sort-desc"));
         responsiveCards.getSortControls().addClassName("consulting-planning-list-sort");
         controls.add(responsiveCards.getSortControls());
      }

      // Without any items, the inline empty-state hint leads and the search field is hidden.
      if (initialItems.isEmpty() && useLeadingEmptyHint()) {
         emptyState.useInlineHint();
         search.setVisible(false);
         add(emptyState, controls, contentWidth);
      } else {
         // The width probe has to be attached for the compact signal to change. In the
         // leading-hint branch the grid and mobile page are never added.
         add(controls, contentWidth, grid, mobilePage, emptyState);
      }
      return contentWidth.compactSignal();
   }

   /**
    * Whether a list without any items shows the inline empty-state hint before its controls.
    *
    * @return {@code true} to show the inline hint and hide the search field for empty lists
    */
   protected boolean useLeadingEmptyHint() {
      // Subclasses override this to show the hint first. By default, empty lists keep the
      // search-first layout.
      return false;
   }

   /**
    * This requires the grid to have a "mobileCard" column with a ComponentRenderer. If that column
    * is missing, this throws when the first card renders.
    */
   private Component mobileCard(Grid<T> grid, T item) {
      @SuppressWarnings("unchecked")
      ComponentRenderer<Component, T> renderer = (ComponentRenderer<Component, T>) grid
            .getColumnByKey("mobileCard").getRenderer();
      Component card = renderer.createComponent(item);
      card.addClassName("consulting-planning-list-card");
      return card;
   }
}
