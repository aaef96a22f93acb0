/*
 * Collapsible help for a field whose summary and paragraphs are replaced as a whole by
 * setGuidance.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;

import java.util.Arrays;

/// Disclosure holding help paragraphs for a field.
public final class WorkbenchFieldHelp extends Details {

  private final Div content = new Div();

  public WorkbenchFieldHelp() {
    addClassName("flow-workbench-field-help");
    content.addClassName("flow-workbench-field-help-content");
    add(content);
  }

  /// Replaces the disclosure label and guidance paragraphs.
  public void setGuidance(final String label, final String... helpText) {
    setSummaryText(label);
    // Clearing first means each call replaces the previous guidance; with no help texts the
    // content stays empty.
    content.removeAll();
    Arrays.stream(helpText).map(Paragraph::new).forEach(content::add);
  }
}
