/*
 * Clickable chip for one active filter: it shows a filter icon, the filter text and a close icon,
 * and every click runs the removal callback. setFilter gives the text, the accessible name and the
 * tooltip.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;

/// Button that shows one active filter and removes it when clicked.
public final class WorkbenchFilterChip extends Button {

  private final Span label = new Span();

  public WorkbenchFilterChip(final Runnable remove) {
    addClassName("flow-workbench-filter-chip");
    addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    setIcon(VaadinIcon.FILTER.create());
    final var closeIcon = VaadinIcon.CLOSE.create();
    // The close icon is hidden from assistive technology because the aria-label set in setFilter
    // already names the removal.
    closeIcon.getElement().setAttribute("aria-hidden", "true");
    closeIcon.setSize("0.875rem");
    final var content = new Span(label, closeIcon);
    content.addClassName("ref-workbench-filter-chip-content");
    // The span is appended to the button element directly, after any text or icon the button
    // renders itself.
    getElement().appendChild(content.getElement());
    setMinHeight("2.75rem");
    addClassName("ref-workbench-filter-chip-surface");
    addClickListener(event -> remove.run());
  }

  /// Sets the filter text, the accessible name of the removal and the tooltip.
  public void setFilter(final String text, final String removeAccessibleName, final String explanation) {
    label.setText(text);
    // This label becomes the accessible name in place of the visible filter text, so screen
    // readers announce the removal.
    setAriaLabel(removeAccessibleName);
    setTooltipText(explanation);
  }
}
