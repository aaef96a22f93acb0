/*
 * Fills a legend container with guidance text, splitting a leading bullet into its own styled,
 * aria-hidden span.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.html.Span;

/**
 * Consistent required-field guidance for record-owned editor surfaces.
 */
public final class WorkbenchRequiredFieldsLegend {
  private WorkbenchRequiredFieldsLegend() {
  }

  public static void setText(HtmlContainer legend, String text) {
    legend.removeAll();
    // For "• Required", the container gets a span holding "•" and the text " Required"; text
    // without the bullet is set as plain text.
    if (!text.startsWith("•")) {
      legend.setText(text);
      return;
    }
    var marker = new Span("•");
    marker.addClassName("flow-workbench-required-marker");
    marker.getElement().setAttribute("aria-hidden", "true");
    legend.add(marker, new Text(text.substring(1)));
  }
}
