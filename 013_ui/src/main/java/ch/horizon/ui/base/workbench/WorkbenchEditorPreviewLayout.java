/*
 * Shows an editor and its preview side by side, with a button that scrolls to the preview and
 * moves focus to it. Each instance tags its preview with a random id so the button's aria-controls
 * points at the right pane, and placePreviewLink can move the button into a heading.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ScrollIntoViewOption;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.UUID;

/// Lays out an editor beside its preview, with a link that jumps to the preview.
public final class WorkbenchEditorPreviewLayout extends Div {

  private final Button previewLink = new Button(VaadinIcon.ANGLE_DOWN.create());

  public WorkbenchEditorPreviewLayout(final Component editor, final Component preview) {
    addClassName("workbench-editor-preview-layout");
    // A random UUID keeps the id distinct when several layouts share a page.
    final var previewId = "editor-preview-" + UUID.randomUUID();
    preview.setId(previewId);
    // A tabindex of -1 makes the preview focusable by the click handler's focus call without
    // adding it to the tab order.
    preview.getElement().setAttribute("tabindex", "-1");
    preview.addClassName("workbench-editor-preview-pane");
    previewLink.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
    previewLink.getElement().setAttribute("aria-controls", previewId);
    previewLink.addClickListener(event -> {
      preview.scrollIntoView(ScrollIntoViewOption.Behavior.AUTO, ScrollIntoViewOption.Block.START, ScrollIntoViewOption.Inline.NEAREST);
      preview.getElement().callJsFunction("focus");
    });
    previewLink.addClassName("workbench-editor-preview-jump");
    final var body = new Div(editor, preview);
    body.addClassName("workbench-editor-preview-body");
    add(previewLink, body);
  }

  /// Moves the preview link into the given heading.
  public void placePreviewLink(final Div heading) {
    // A component has one parent, so adding the link here takes it out of this layout.
    heading.add(previewLink);
    previewLink.addClassName("ref-workbench-editor-preview-layout-preview-link");
  }

  /// Sets the preview link text and accessible name.
  public void setPreviewLinkText(final String previewMode) {
    previewLink.setText(previewMode);
    previewLink.setAriaLabel(previewMode);
  }
}
