/*
 * Assembles the shell of a reference directory view around a FlowWorkbenchLayoutDelegate. The
 * constructor has the delegate build the header and toolbar, binds the first-use and filter
 * signals, and ties the toolbar's visibility to the collection and first-use signals. Callers then
 * take the header and toolbar, add header actions, wrap their collection components with
 * collection, and call translate to refresh labels. The reset button that the delegate passes back
 * while building the toolbar is kept in a field and reused for state binding and translation.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.signals.Signal;

import java.util.function.Consumer;
import java.util.function.Function;

/// Builds the header, toolbar and collection shell of a reference directory workbench.
public final class WorkbenchDirectoryLayout {

  private final FlowWorkbenchLayoutDelegate layout;
  private final Div header;
  private final Div toolbar;
  private Button reset;

  public WorkbenchDirectoryLayout(final Component owner, final String title, final Component searchField, final Button addButton, final Runnable resetAction, final Consumer<FormLayout> filters, final Signal<Boolean> firstUseState, final Signal<Boolean> filterState) {
    // With no collection signal given, a constant true signal is used, so only the first-use state
    // decides whether the toolbar shows.
    this(owner, title, searchField, addButton, resetAction, filters, firstUseState, filterState, Signal.computed(() -> true));
  }

  public WorkbenchDirectoryLayout(final Component owner, final String title, final Component searchField, final Button addButton, final Runnable resetAction, final Consumer<FormLayout> filters, final Signal<Boolean> firstUseState, final Signal<Boolean> filterState, final Signal<Boolean> collectionState) {
    layout = new FlowWorkbenchLayoutDelegate(owner, title);
    header = (Div) layout.createHeader(true);
    // The reset field is assigned through the callback passed here, and the next line and
    // translate read it afterwards.
    toolbar = layout.createToolbar(true, true, searchField, addButton, resetAction, bound -> reset = bound, filters, ignored -> {}, ignored -> {});
    // The third signal is derived from filterState but always yields false.
    layout.bindReferenceState(firstUseState, filterState, filterState.map(ignored -> false), reset);
    owner.addClassName("flow-reference-workbench");
    owner.bindClassName("flow-reference-first-use", firstUseState);
    // For example, with collection content available and first use over the toolbar shows; during
    // first use it stays hidden whatever the collection signal says.
    toolbar.bindVisible(Signal.computed(() -> collectionState.get() && !firstUseState.get()));
  }

  /// Returns the header container.
  public Div header() {
    return header;
  }

  /// Returns the toolbar.
  public Component toolbar() {
    return toolbar;
  }

  /// Adds an action that stays in the header.
  public void addContextAction(final Button action) {
    layout.addPersistentHeaderAction(action);
  }

  /// Wraps the collection content in the grid panel, data shell and section containers.
  public Div collection(final Component cards, final Component emptyState, final Component grid, final Component statusLine) {
    // Children keep this order: status line, cards, empty state, then grid.
    final var gridPanel = new Div(statusLine, cards, emptyState, grid);
    gridPanel.addClassNames("flow-workbench-grid-panel", "flow-entity-workbench-grid-panel");
    gridPanel.setSizeFull();
    final var dataShell = new Div(gridPanel);
    dataShell.addClassNames("flow-workbench-data-shell", "flow-entity-workbench-data-shell");
    dataShell.setSizeFull();
    final var section = new Div(dataShell);
    section.addClassNames("flow-workbench-section", "flow-entity-workbench-section");
    section.setSizeFull();
    return section;
  }

  /// Updates the layout's labels with the given translator.
  public void translate(final Function<String, String> translate) {
    // Passes the reset button captured during construction so its label is translated together
    // with the rest.
    layout.translate(translate, reset);
  }
}
