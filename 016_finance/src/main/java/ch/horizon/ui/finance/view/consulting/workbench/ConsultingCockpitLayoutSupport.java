/*
 * Builds the consulting cockpit's list-and-detail workbench from one set of Vaadin components held
 * in a record. workbenchComponents creates the components. The record then passes them to a queue
 * controller for the grid and filters, and to a detail loader that refreshes the grid after
 * loading. configure places the header, toolbar, grid collection, empty state, detail header and
 * summary panel under a root layout. Visibility is driven by signals: the list part shows only
 * while details are closed and no edit is active, and the detail header follows the details flag.
 * configure expects a queue controller built from the same record, and it ends by translating the
 * texts.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.finance.dto.consulting.ConsultingCaseStatus;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchDirectoryLayout;
import ch.horizon.ui.base.workbench.WorkbenchListEmptyState;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingViewCallbackSupport;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.signals.Signal;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Owns the cockpit layout structure. */
public final class ConsultingCockpitLayoutSupport {

    private ConsultingCockpitLayoutSupport(){}

    /**
     * Each call creates new, unattached components; only the clear-filters button gets an icon,
     * and the two Divs start empty.
     */
    public static WorkbenchComponents workbenchComponents(){return new WorkbenchComponents(
            new TextField(),
            new ComboBox<>(),
            new Button(),
            new Button(VaadinIcon.ERASER.create()),
            new Grid<>(),
            new Div(),
            new Div());}

    /**
     * queueController, detailLoader and configure all refer to these same fields, so one instance
     * must be used for all three.
     */
    public record WorkbenchComponents(
            TextField searchField,
            ComboBox<ConsultingCaseStatus> statusFilter,
            Button createCaseButton,
            Button clearFiltersButton,
            Grid<ConsultingCockpitCase> caseGrid,
            Div summaryContent,
            Div quickRail){

        /**
         * Serves as the clear action for both the directory layout and the empty state; it resets
         * the search text and the status filter.
         */
        public void clearFilters(){ConsultingCaseQueueSupport.clearFilters(searchField, statusFilter);}

        public ConsultingCaseQueueSupport.Controller queueController(
                java.util.function.Supplier<List<ConsultingCockpitCase>> cases,
                java.util.function.Supplier<Locale> localeSupplier,
                java.util.function.Supplier<String> noProjectionLabelSupplier,
                java.util.function.Function<String,String> textResolver,
                java.util.function.Function<ConsultingCaseStatus,String> statusLabelResolver,
                java.util.function.BiConsumer<ConsultingCockpitCase,Boolean> caseSelector,
                Signal<ConsultingCockpitCase> selectedCaseSignal,
                java.util.function.Supplier<ConsultingCockpitCase> selectedCaseSupplier,
                Runnable caseCreator
        ){
            // Passes the record's own components together with the caller's callbacks; all grid
            // and filter wiring happens in ConsultingCaseQueueSupport.
            return ConsultingCaseQueueSupport.controller(
                    searchField,statusFilter,createCaseButton,clearFiltersButton,caseGrid,cases,localeSupplier,
                    noProjectionLabelSupplier,textResolver,statusLabelResolver,caseSelector,selectedCaseSignal,
                    selectedCaseSupplier,caseCreator);
        }

        /**
         * The refresh callback reads filteredCases only when it runs, so the grid gets the
         * filtered list as it is after the loaded details have been stored.
         */
        public Function<ConsultingCockpitCase, ConsultingCockpitCase> detailLoader(
                Function<Long,ConsultingCockpitCase> detailsLoader,
                Supplier<List<ConsultingCockpitCase>> cases,
                Consumer<List<ConsultingCockpitCase>> updateCases,
                Supplier<List<ConsultingCockpitCase>> filteredCases
        ){return ConsultingCaseSelectionSupport.detailLoader(detailsLoader,cases,updateCases,()->caseGrid.setItems(filteredCases.get()));}

        /**
         * The details flag comes from a newly created State that this call does not keep, and the
         * back action does nothing.
         */
        public WorkbenchDirectoryLayout configure(
                VerticalLayout root, ConsultingCaseQueueSupport.Controller queue,
                ConsultingViewCallbackSupport.Bindings texts
        ){return configure(root,queue,texts,ConsultingCockpitStateSupport.state().detailsOpenSignal(),()->{});}

        /**
         * editing is a constant false derived from detailsOpen, so the list is visible exactly
         * while details are closed.
         */
        public WorkbenchDirectoryLayout configure(
                VerticalLayout root,ConsultingCaseQueueSupport.Controller queue,
                ConsultingViewCallbackSupport.Bindings texts,Signal<Boolean> detailsOpen,Runnable showList
        ){return configure(root,queue,texts,detailsOpen,showList,detailsOpen.map(value->false));}

        public WorkbenchDirectoryLayout configure(
                VerticalLayout root, ConsultingCaseQueueSupport.Controller queue,
                ConsultingViewCallbackSupport.Bindings texts,Signal<Boolean> detailsOpen,
                Runnable showList,Signal<Boolean> editing
        ){
            // The queue controller sets up the grid and filters before these components are placed
            // in the layout.
            queue.configureGrid();
            queue.configureFilters();

            // A null height removes any fixed height, so the root grows with its content.
            root.setHeight(null);
            root.setPadding(true);
            root.setSpacing(false);
            root.addClassNames("flow-workbench","finance-workbench","consulting-reference-workbench");
            // Adds the CSS class while the queue reports no cases and removes it otherwise.
            root.bindClassName("flow-reference-empty",queue.emptySignal());
            // Example: if detailsOpen is true, or editing is true, listVisible is false and both
            // the list header and the collection are hidden.
            var listVisible=Signal.computed(()->!detailsOpen.get()&&!editing.get());

            // The status filter is added to the layout's filter form, and the first-use and
            // filtered signals are handed to the layout.
            WorkbenchDirectoryLayout layout=new WorkbenchDirectoryLayout(
                    root,"consulting",searchField,createCaseButton,this::clearFilters,
                    form->form.add(statusFilter),queue.firstUseSignal(),queue.filteredSignal(),
                    listVisible);
            layout.addContextAction(createCaseButton);

            // Texts are looked up through the root's translation under the
            // "consulting.cockpit.view." prefix; the create action clicks the create button and
            // the clear action resets the filters.
            WorkbenchListEmptyState empty=new WorkbenchListEmptyState(
                    "consulting.cockpit.view.",root::getTranslation,
                    Signal.computed(()->false),
                    Signal.computed(createCaseButton::isEnabled),
                    ()->true,createCaseButton::click,this::clearFilters);
            // The effect is owned by the empty-state component and reruns whenever either queue
            // signal changes; it passes 0 when the queue is empty and 1 otherwise.
            Signal.effect(empty,()->empty.update(
                    queue.emptySignal().get()?0:1,queue.filteredSignal().get()));

            // The grid is hidden while the queue is empty, which leaves room for the empty state
            // in the same collection.
            caseGrid.bindVisible(queue.emptySignal().map(empty2->!empty2));
            caseGrid.addClassName("consulting-case-grid");
            Div collection=layout.collection(caseGrid,empty,new Div(),new Span());
            layout.header().bindVisible(listVisible);
            collection.bindVisible(listVisible);

            // The back button calls showList, which must close the details so that listVisible
            // becomes true again.
            Button back=new Button(VaadinIcon.ARROW_LEFT.create(),event->showList.run());
            // The locale value itself is unused; mapping over the locale signal only makes
            // texts.text run again after a locale change.
            Signal<String> backLabel=UIContext.localeSignal()
                    .map(locale->texts.text("back.list"));
            back.bindText(backLabel);
            back.getElement().bindAttribute("aria-label",backLabel);
            // The tooltip has no binding here, so an effect sets it again from the same label
            // signal.
            Signal.effect(back,()->back.setTooltipText(backLabel.get()));
            WorkbenchPageHeader detailHeader=new WorkbenchPageHeader(back);
            detailHeader.addClassName("consulting-detail-header");
            detailHeader.bindVisible(detailsOpen);
            summaryContent.addClassNames("consulting-command-panel","consulting-command-content");
            // The summary shows only while details are open, no edit is active and a case is
            // selected; a null selection hides it even with details open.
            summaryContent.bindVisible(Signal.computed(()->
                    detailsOpen.get()&&!editing.get()&&queue.selectedCaseSignal().get()!=null));
            // The quick rail is only styled here; it is not added to the root.
            quickRail.addClassNames("flow-workbench-quick-rail","consulting-command-quick-rail");
            // The child order sets the on-screen order; both headers end up as children of root,
            // which translate relies on.
            root.add(layout.header(),layout.toolbar(),collection,detailHeader,summaryContent);
            // This must run after root.add, because translate finds the detail header through the
            // parent of the list header.
            translate(layout,texts);
            return layout;
        }

        /**
         * Maps layout keys to this view's keys: "hero.title" becomes "header", "hero.copy" becomes
         * "subtitle", "clear" becomes "filter.clear", and any other key is passed through. It then
         * sets "header" and "detail.copy" on every WorkbenchPageHeader among the root's children.
         * If the list header has no parent yet, the detail header is not updated.
         */
        public void translate(WorkbenchDirectoryLayout layout,ConsultingViewCallbackSupport.Bindings texts){
            layout.translate(key->texts.text(switch(key){
                case "hero.title"->"header";
                case "hero.copy"->"subtitle";
                case "clear"->"filter.clear";
                default->key;
            }));
            layout.header().getParent().ifPresent(root->root.getChildren()
                    .filter(WorkbenchPageHeader.class::isInstance)
                    .map(WorkbenchPageHeader.class::cast)
                    .forEach(header->header.setText(
                            texts.text("header"),texts.text("detail.copy"))));
        }
    }
}
