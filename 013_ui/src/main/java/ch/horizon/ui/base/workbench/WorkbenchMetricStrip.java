package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

/** Compact grouped status values with predictable responsive columns. */
public final class WorkbenchMetricStrip extends Div {

  /** Creates a metric strip with the default column layout. */
  public WorkbenchMetricStrip() {
    addClassName("flow-workbench-metric-strip");
    getElement().setAttribute("role", "group");
    setWidthFull();
    addClassName("ref-workbench-metric-strip-surface");
  }

  /**
   * Creates a metric strip with an explicit maximum column count.
   *
   * @param maximumColumns number of columns, from 1 to 4
   */
  public WorkbenchMetricStrip(int maximumColumns) {
    // Base classes come first. Accepts 1 to 4, so 3 adds "flow-workbench-metric-strip-columns-3".
    this();
    if (maximumColumns < 1 || maximumColumns > 4) {
      throw new IllegalArgumentException("Column count must be between one and four");
    }
    addClassName("flow-workbench-metric-strip-columns-" + maximumColumns);
  }

  /** Adds a compact metric with an optional text description. */
  public void addMetric(String label, Component value, String description) {
    // A null or blank description produces no context element at all.
    addMetricWithContext(
        label,
        value,
        description == null || description.isBlank() ? null : new Span(description));
  }

  /** Adds a compact metric with structured secondary content. */
  public void addMetricWithContext(String label, Component value, Component context) {
    var caption = new Span(label);
    caption.addClassName("ref-workbench-metric-strip-caption");
    // The caller's value component is changed in place by getting these classes.
    value.addClassName("flow-workbench-metric-strip-value");
    value.addClassName("ref-workbench-metric-strip-value");
    var metric = new Div(caption, value);
    metric.addClassName("flow-workbench-metric-strip-item");
    metric.addClassName("ref-workbench-metric-strip-metric");
    // Context is optional; without it a metric has only a caption and a value.
    if (context != null) {
      context.addClassName("flow-workbench-metric-strip-context");
      context.getElement().getClassList().add("ref-workbench-metric-strip-context");
      metric.add(context);
    }
    add(metric);
  }
}
