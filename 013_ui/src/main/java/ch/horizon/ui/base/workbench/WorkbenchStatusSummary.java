package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;

/** Responsive status and action layout for list-scoped metadata. */
public final class WorkbenchStatusSummary extends Div {

  /** Creates a responsive status summary with the supplied content. */
  public WorkbenchStatusSummary(Component... content) {
    // Children keep the given order; the layout comes only from the status-summary class.
    super(content);
    addClassName("flow-workbench-status-summary");
    setWidthFull();
  }
}
