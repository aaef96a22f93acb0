/*
 * Holds one provider's overview contribution as a record. The body factory fills metrics and tasks
 * with empty immutable lists, so an entry built that way never has null lists.
 */
package ch.horizon.ui.base.dashboard;

import java.util.List;

import com.vaadin.flow.component.Component;

/**
 * A provider's contribution to the overview: metrics, tasks and an optional body section.
 */
public record DashboardContent(List<DashboardMetric> metrics, List<DashboardTask> tasks, Component body) {

  /**
   * Only a body, without metrics or tasks; a null body contributes nothing.
   */
  public static DashboardContent body(final Component body) {
    return new DashboardContent(List.of(), List.of(), body);
  }
}
