/*
 * Static helpers that give read-only grids the same classes, a borderless theme and width limits,
 * mark cell content with a class, and set column headers as styled spans.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;

/** Consistent presentation support for record-owned read-only data tables. */
public final class WorkbenchReadOnlyTableSupport {

  private WorkbenchReadOnlyTableSupport() {
  }

  public static void configure(Grid<?> grid) {
    grid.addClassName("flow-reference-readonly-table");
    grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);
    grid.setWidthFull();
    // A zero minimum width lets the grid shrink inside flex or grid parents instead of overflowing
    // them.
    grid.setMinWidth("0");
    grid.setMaxWidth("100%");
    grid.addClassName("ref-workbench-read-only-table-support-grid");
  }

  public static <T extends Component> T wrapCellContent(T content) {
    // Returns the same instance so the call can wrap content inline in a renderer.
    content.getElement().getClassList().add("ref-workbench-read-only-table-support-content");
    return content;
  }

  public static void setHeader(Grid.Column<?> column, String text) {
    var label = new Span(text);
    label.addClassName("ref-workbench-read-only-table-support-label");
    column.setHeader(label);
  }
}
