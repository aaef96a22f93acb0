/*
 * Editor frame of header, an optional supporting component, a scroll area wrapping the content,
 * and actions; only the content scrolls.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;

/// A dominant heading and local actions remain outside the scroll area.
public final class WorkbenchEditorLayout extends Div {

  private Component supportingContent;

  public void setSupportingContent(final Component newSupportingContent) {
    if (supportingContent != null) {
      remove(supportingContent);
    }
    supportingContent = newSupportingContent;
    // Index 1 sits between the header and the scroll area; removing the previous component first
    // keeps at most one in place.
    addComponentAtIndex(1, supportingContent);
  }

  public WorkbenchEditorLayout(
      final Component header,
      final Component content,
      final Component actions) {
    addClassNames("flow-reference-editor", "entity-form");
    final var scroll = new Div(content);
    scroll.addClassName("flow-reference-editor-scroll");
    add(header, scroll, actions);
  }
}
