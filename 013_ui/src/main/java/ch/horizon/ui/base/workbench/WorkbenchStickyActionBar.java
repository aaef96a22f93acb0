package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;

/**
 * Sticky bar holding entity-scoped editor actions.
 */
public final class WorkbenchStickyActionBar extends Div {

  /**
   * @param actions the action controls in reading order
   */
  public WorkbenchStickyActionBar(Component... actions) {
    // Actions keep the given order; stickiness comes only from the bar's class.
    super(actions);
    addClassName("flow-workbench-sticky-action-bar");
    addClassName("ref-workbench-sticky-action-bar-surface");
  }
}
