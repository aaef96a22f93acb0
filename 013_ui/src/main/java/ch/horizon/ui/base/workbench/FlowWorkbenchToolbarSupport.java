/*
 * Static helpers that arrange a FormLayout filter bar: they wrap the search field and buttons in
 * classed Div rows and set one column below 48rem and three from 48rem. For reference workbenches
 * they merge the search row and the add row into one wrapping flex row at the top.
 * combineReferenceRows needs addSearchRow's returned row and needs addFullWidthAction to have run
 * first, because it finds the add row by its class name and throws if it is absent.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

/**
 * Centralizes the classic and reference-specific toolbar arrangement rules.
 */
final class FlowWorkbenchToolbarSupport {

    private FlowWorkbenchToolbarSupport() {
    }

    static void addActionGroup(FormLayout filterBar, Button resetButton,
            Button addButton) {
        var actions = new Div(resetButton, addButton);
        actions.addClassName("flow-entity-workbench-toolbar-actions");
        filterBar.add(actions);
    }

    static Div addSearchRow(FormLayout filterBar, Component searchField,
            Button resetButton) {
        var searchRow = new Div(searchField, resetButton);
        searchRow.addClassName("flow-entity-workbench-search-row");
        filterBar.add(searchRow);
        return searchRow;
    }

    static void addFullWidthAction(FormLayout filterBar, Button addButton) {
        var actionRow = new Div(addButton);
        actionRow.addClassName("flow-entity-workbench-add-row");
        filterBar.add(actionRow);
    }

    static void configureResponsiveLayout(FormLayout filterBar, Component searchField) {
        filterBar.setAutoResponsive(false);
        // Below 48rem every child takes the single column; from 48rem the search field spans two
        // of the three columns, leaving one for the next child.
        filterBar.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("48rem", 3));
        filterBar.setExpandColumns(true);
        filterBar.setExpandFields(true);
        filterBar.setColspan(searchField, 2);
    }

    static void makeRowsFullWidth(FormLayout filterBar) {
        // Only children present now get a span of two; children added later keep their own
        // colspan.
        filterBar.getChildren().forEach(component -> filterBar.setColspan(component, 2));
    }

    static void combineReferenceRows(FormLayout filterBar, Component searchRow) {
        // orElseThrow raises NoSuchElementException when no child carries the add-row class.
        var addRow = filterBar.getChildren()
                .filter(component -> component.hasClassName("flow-entity-workbench-add-row"))
                .findFirst()
                .orElseThrow();

        // Adding searchRow and addRow to the FlexLayout moves them out of the filter bar, since a
        // Vaadin component has one parent.
        var row = new FlexLayout(searchRow, addRow);
        row.addClassName("flow-reference-toolbar-row");
        row.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        row.setAlignItems(FlexComponent.Alignment.CENTER);
        row.getStyle().setGap("1rem");
        // The search row grows from a 12rem basis while the add row keeps its natural width; with
        // wrapping, the add row drops to a new line once both no longer fit.
        row.setFlexGrow(1, searchRow);
        row.setFlexBasis("12rem", searchRow);
        row.setFlexGrow(0, addRow);
        row.setFlexBasis("auto", addRow);

        // Inserted first and spanning all three columns, so the merged row sits above the
        // remaining filters at full width.
        filterBar.addComponentAsFirst(row);
        filterBar.setColspan(row, 3);
    }
}
