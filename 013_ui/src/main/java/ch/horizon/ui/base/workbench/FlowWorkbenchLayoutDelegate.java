/*
 * Builds the hero header and the filter toolbar for a workbench owner. It keeps the created parts
 * in fields so later calls for header actions, reference state, sort labels and translation can
 * reach them. Reference mode holds when the owner implements FlowWorkbenchLayoutConfiguration and
 * useReferenceWorkbench is true. In that mode the header gets a title row with a header action
 * slot. createToolbar treats a non-null referenceTitleRow as reference mode, so the header must be
 * built before the toolbar. Two local signals drive the sort panel and the visibility of the
 * header actions.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

final class FlowWorkbenchLayoutDelegate {

    private final Component owner;
    private final String workbenchName;
    /**
     * Flipped by the sort toggle; it drives the toggle's aria-expanded attribute and the
     * visibility of the sort panel.
     */
    private final ValueSignal<Boolean> sortingExpanded = new ValueSignal<>(false);
    /**
     * Becomes true once a persistent header action is added, which keeps the header action slot
     * visible even on first use.
     */
    private final ValueSignal<Boolean> persistentHeaderActions = new ValueSignal<>(false);
    /**
     * Set only by a reference-mode header; createToolbar reads a non-null value as reference mode.
     */
    private Div referenceTitleRow;
    private Div referenceHeaderAction;
    private Button sortToggle;
    private Div sortPanel;

    private Div heroEyebrow;
    private HtmlContainer heroTitle;
    private Paragraph heroCopy;
    private Span filterEyebrow;
    private Paragraph filterCopy;

    FlowWorkbenchLayoutDelegate(Component owner, String workbenchName) {
        this.owner = owner;
        this.workbenchName = workbenchName;
    }

    String getWorkbenchName() {
        return workbenchName;
    }

    String workbenchClass(String suffix) {
        return workbenchName + "-workbench-" + suffix;
    }

    Component createHeader(boolean compactIntroduction) {
        return createHeader(compactIntroduction, null);
    }

    Component createRelationHeader(boolean compactIntroduction, java.util.function.Consumer<FormLayout> headerConfigurer) {
        return createHeader(compactIntroduction, headerConfigurer);
    }

    private Component createHeader(boolean compactIntroduction, java.util.function.Consumer<FormLayout> headerConfigurer) {
        var hero = new Div();
        hero.addClassNames("header", "flow-workbench-hero", "flow-entity-workbench-hero", workbenchClass("hero"));
        if (headerConfigurer != null) {
            hero.addClassName("flow-entity-relation-workbench-hero");
        }

        // Cleared on each build, so a compact rebuild leaves no stale eyebrow for translate to
        // fill.
        heroEyebrow = null;
        if (compactIntroduction) {
            owner.addClassName("flow-workbench-compact-introduction");
        } else {
            heroEyebrow = new Div();
            heroEyebrow.addClassName("flow-workbench-eyebrow");
        }

        // Reference mode uses an H1 title, every other mode an H2.
        heroTitle = (owner instanceof FlowWorkbenchLayoutConfiguration configuration
                && configuration.useReferenceWorkbench()) ? new H1() : new H2();
        if (owner instanceof FlowWorkbenchLayoutConfiguration configuration
                && configuration.useReferenceWorkbench()) {
            hero.addClassName("flow-reference-heading");
        }
        heroTitle.addClassName("flow-workbench-title");

        heroCopy = new Paragraph();
        heroCopy.addClassName("flow-workbench-copy");

        var text = new Div();
        if (heroEyebrow != null) {
            text.add(heroEyebrow);
        }
        if (owner instanceof FlowWorkbenchLayoutConfiguration configuration
                && configuration.useReferenceWorkbench()) {
            // The title row holds the title and the action slot, two children at first;
            // configureReferenceHeaderActions counts on that.
            referenceHeaderAction = new Div();
            referenceHeaderAction.addClassName("flow-reference-header-action");
            referenceTitleRow = new Div(heroTitle, referenceHeaderAction);
            referenceTitleRow.addClassName("flow-reference-title-row");
            text.add(referenceTitleRow, heroCopy);
        } else {
            text.add(heroTitle, heroCopy);
        }
        text.addClassName("flow-workbench-hero-text");

        hero.add(text);
        // Only the relation header passes a configurer, which fills an extra FormLayout of actions
        // shown after the text.
        if (headerConfigurer != null) {
            var actions = new FormLayout();
            actions.addClassNames("flow-workbench-filter-actions", "flow-entity-relation-workbench-hero-actions",
                    workbenchClass("hero-actions"));
            headerConfigurer.accept(actions);
            hero.add(actions);
        }
        return hero;
    }

    Div createToolbar(boolean compactIntroduction, boolean fullWidthRows, Component searchField, Button addButton,
            Runnable resetAction, java.util.function.Consumer<Button> resetButtonConsumer,
            java.util.function.Consumer<FormLayout> prefixConfigurer, java.util.function.Consumer<FormLayout> suffixConfigurer,
            java.util.function.Consumer<FormLayout> sortControlsConfigurer) {
        // The reset button is handed to the caller through the consumer before the bar is built,
        // so the caller holds it from then on.
        var resetButton = new Button(VaadinIcon.ERASER.create());
        resetButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        resetButton.addClassNames("reset-button", "flow-workbench-reset-button");
        resetButton.addClickListener(event -> resetAction.run());
        resetButtonConsumer.accept(resetButton);

        var filterBar = new FormLayout();
        filterBar.addClassNames("toolbar", "flow-entity-workbench-filter-bar", workbenchClass("filter-bar"));
        Component searchComponent = searchField;
        if (fullWidthRows) {
            // In full-width mode the search row returned by the support class, which takes the
            // reset button along with the search field, stands in for the search field when the
            // sort toggle is placed and spans are set.
            searchComponent = FlowWorkbenchToolbarSupport.addSearchRow(filterBar, searchField, resetButton);
        } else {
            filterBar.add(searchField);
        }

        // The prefix and suffix configurers run after the search, in that order.
        prefixConfigurer.accept(filterBar);
        suffixConfigurer.accept(filterBar);
        // The reference layout moves sorting into a collapsible panel and the add button into the header
        boolean reference = referenceTitleRow != null;
        if (reference) {
            var sorting = new FormLayout();
            sorting.addClassName("flow-reference-sort-fields");
            sorting.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
            sortControlsConfigurer.accept(sorting);
            sortPanel = new Div(sorting);
            sortPanel.addClassName("flow-reference-sort-panel");
            sortToggle = new Button(VaadinIcon.SORT.create());
            sortToggle.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            sortToggle.addClassName("flow-reference-sort-toggle");
            // The attribute holds "true" or "false" and follows sortingExpanded.
            sortToggle.getElement().bindAttribute("aria-expanded",
                    Signal.computed(() -> sortingExpanded.get().toString()));
            // peek reads the current value, and each click inverts it.
            sortToggle.addClickListener(event -> sortingExpanded.set(!sortingExpanded.peek()));
            // The toggle joins the search row when that row is a Div, otherwise it is appended to
            // the bar.
            if (searchComponent instanceof Div searchRow) {
                searchRow.add(sortToggle);
            } else {
                filterBar.add(sortToggle);
            }
            addButton.addClassName("flow-reference-create-action");
            // In reference mode the add button moves into the header action slot.
            referenceHeaderAction.add(addButton);
        } else {
            sortControlsConfigurer.accept(filterBar);
        }
        // There are three placements. Reference mode appends the sort panel, because the add
        // button is already in the header. Full-width mode adds the add button as a full-width
        // action, with reset already in the search row. Otherwise reset and add are grouped
        // together.
        if (reference) {
            filterBar.add(sortPanel);
        } else if (fullWidthRows) {
            FlowWorkbenchToolbarSupport.addFullWidthAction(filterBar, addButton);
        } else {
            FlowWorkbenchToolbarSupport.addActionGroup(filterBar, resetButton, addButton);
        }
        FlowWorkbenchToolbarSupport.configureResponsiveLayout(filterBar, searchComponent);
        if (fullWidthRows) {
            FlowWorkbenchToolbarSupport.makeRowsFullWidth(filterBar);
            if (reference) {
                searchComponent.addClassName("flow-reference-toolbar-row");
                // In reference full-width mode the search row and the sort panel each span three
                // columns.
                filterBar.setColspan(searchComponent, 3);
                filterBar.setColspan(sortPanel, 3);
            }
        }

        var deck = new Div();
        // Cleared so that translate skips the filter texts in compact mode.
        filterEyebrow = null;
        filterCopy = null;
        if (!compactIntroduction) {
            filterEyebrow = new Span();
            filterEyebrow.addClassName("flow-workbench-filter-eyebrow");
            filterCopy = new Paragraph();
            filterCopy.addClassName("flow-workbench-filter-copy");

            var filterHeader = new Div(filterEyebrow, filterCopy);
            filterHeader.addClassName("flow-workbench-filter-header");
            deck.add(filterHeader);
        }
        deck.add(filterBar);
        deck.addClassNames("flow-workbench-control-deck", "flow-entity-workbench-control-deck", workbenchClass("control-deck"));
        return deck;
    }

    void addPersistentHeaderAction(Button action) {
        if (referenceHeaderAction == null) {
            return;
        }
        // Placed first, ahead of the add button. Setting the signal keeps the slot visible on
        // first use.
        referenceHeaderAction.addComponentAsFirst(action);
        persistentHeaderActions.set(true);
        owner.addClassName("flow-reference-multiple-header-actions");
    }

    void setPersistentContextAction(Button action) {
        if (referenceTitleRow == null) return;
        // Inserted at index 1 of the title row, between the title and the action slot.
        referenceTitleRow.addComponentAtIndex(1, action);
        action.addClassName("ref-flow-workbench-layout-delegate-action");
        referenceHeaderAction.addClassName("ref-flow-workbench-layout-delegate-reference-header-action");
    }

    void setDescription(String text) {
        if (heroCopy != null) {
            heroCopy.setText(text);
        }
    }

    void configureReferenceHeaderActions(java.util.function.Consumer<Div> configurer) {
        if (referenceHeaderAction != null) {
            configurer.accept(referenceHeaderAction);
            // The class stays when the slot holds more than one child or the row has more than its
            // initial title and slot. Example: a slot holding only the add button (1 child) in a
            // row of 2 removes the class.
            owner.setClassName("flow-reference-multiple-header-actions",
                    referenceHeaderAction.getComponentCount() > 1 || referenceTitleRow.getComponentCount() > 2);
        }
    }

    void bindReferenceState(Signal<Boolean> firstUse, Signal<Boolean> filtered, Signal<Boolean> sortable,
            Button resetButton) {
        if (referenceHeaderAction != null) {
            // The slot is hidden while firstUse is true, unless a persistent action was added. The
            // reset button is shown only while filtered.
            referenceHeaderAction.bindVisible(Signal.computed(() -> !firstUse.get() || persistentHeaderActions.get()));
            resetButton.bindVisible(filtered);
            bindReferenceSorting(sortable);
        }
    }

    void bindReferenceSorting(Signal<Boolean> sortable) {
        if (sortPanel != null) {
            sortToggle.bindVisible(sortable);
            // The panel shows only when it is both expanded and sortable, so either condition
            // going false hides it.
            sortPanel.bindVisible(Signal.computed(() -> sortingExpanded.get() && sortable.get()));
        }
    }

    void translateReferenceSort(String label, String actionLabel) {
        if (sortToggle != null) {
            // The short action label is the visible text, and the longer label serves as both aria
            // label and tooltip.
            sortToggle.setText(actionLabel);
            sortToggle.setAriaLabel(label);
            sortToggle.setTooltipText(label);
        }
    }

    /**
     * Keys are resolved through the translator, and parts not built in the current mode are null
     * and skipped. The reset button gets the "clear" text as tooltip and aria label.
     */
    void translate(java.util.function.Function<String, String> translator, Button resetButton) {
        if (heroEyebrow != null) {
            heroEyebrow.setText(translator.apply("hero.eyebrow"));
        }
        if (heroTitle != null) {
            heroTitle.setText(translator.apply("hero.title"));
        }
        if (heroCopy != null) {
            heroCopy.setText(translator.apply("hero.copy"));
        }
        if (filterEyebrow != null) {
            filterEyebrow.setText(translator.apply("filter.eyebrow"));
        }
        if (filterCopy != null) {
            filterCopy.setText(translator.apply("filter.copy"));
        }
        if (resetButton != null) {
            var clearLabel = translator.apply("clear");
            resetButton.setTooltipText(clearLabel);
            resetButton.setAriaLabel(clearLabel);
        }
    }
}
