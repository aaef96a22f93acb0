package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;

/**
 * Displays a table in spacious layouts and switches to card-like content
 * automatically when the page container is constrained.
 */
public final class WorkbenchResponsiveCollection extends Div {

  /**
   * Creates a disjoint desktop-table and compact-card representation.
   *
   * <p>Only one representation is visible at a time.</p>
   */
  public WorkbenchResponsiveCollection(
      Component table,
      Component mobile,
      double minimumTableWidthRem) {
    addClassName("workbench-responsive-collection");
    setWidthFull();
    addClassName("ref-workbench-responsive-collection-surface");
    var width = new WorkbenchContentWidth(minimumTableWidthRem);
    // Exactly one of table and mobile is visible, driven by the compact signal; the width element
    // is added as a child too.
    table.bindVisible(width.compactSignal().map(compact -> !compact));
    mobile.bindVisible(width.compactSignal());
    add(width, table, mobile);
  }
}
