package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;

/** Responsive summary tiles that visually group several compact metrics. */
public final class WorkbenchMetricGroup extends Div {

  /** Creates a responsive group of summary metrics. */
  public WorkbenchMetricGroup(Component... content) {
    addClassName("flow-workbench-metric-group");
    setWidthFull();
    addClassName("ref-workbench-metric-group-surface");
    // Content is added as given; the group adds only full width and its layout classes.
    add(content);
  }
}
