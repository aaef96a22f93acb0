package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

import java.util.function.Consumer;

/// Collapsible editor section with a title and optional context in its summary.
public final class WorkbenchEditorDisclosure extends Div {

  private final Span title = new Span();
  private final Span context = new Span();
  private final Details details;
  private final Component content;

  /// Creates the summary and the collapsible content.
  public WorkbenchEditorDisclosure(
      final String summaryTitle,
      final String summaryContext,
      final Component content,
      final boolean opened,
      final Consumer<Boolean> openedChanged) {
    this.content = content;
    addClassName("flow-workbench-editor-disclosure");
    addClassName("ref-workbench-editor-disclosure-surface");
    final var summary = new Div(title, context);
    summary.addClassName("ref-workbench-editor-disclosure-summary");
    title.addClassName("ref-workbench-editor-disclosure-thistitle");
    context.addClassName("ref-workbench-editor-disclosure-thiscontext");
    details = new Details(summary, content);
    details.addClassName("ref-workbench-editor-disclosure-details");
    // The initial state is set before the listener is added, so openedChanged does not receive it.
    details.setOpened(opened);
    details.addOpenedChangeListener(event -> openedChanged.accept(event.isOpened()));
    // Runs after the spans are placed in the summary; summaryContext must not be null here.
    setSummary(summaryTitle, summaryContext);
    add(details);
  }

  /// Sets the summary title and context; a blank context is hidden.
  public void setSummary(final String summaryTitle, final String summaryContext) {
    title.setText(summaryTitle);
    context.setText(summaryContext);
    // A null context throws here. An empty or whitespace-only one hides the context span but still
    // sets its text.
    context.setVisible(!summaryContext.isBlank());
  }

  /// Marks the content for the quieter disclosure styling.
  public void useQuietContent() {
    content.addClassName("flow-workbench-editor-disclosure-content");
    content.getElement().getClassList().add("ref-workbench-editor-disclosure-content");
  }

  /// Returns the underlying details component.
  public Details getDetails() {
    return details;
  }

  /// Returns the disclosed editor content.
  public Component getContent() {
    return content;
  }

  /// Opens every disclosure that contains the given field.
  public static void reveal(final Component field) {
    Component current = field;
    while (current != null) {
      if (current instanceof final WorkbenchEditorDisclosure disclosure) {
        disclosure.details.setOpened(true);
      }
      current = current.getParent().orElse(null);
    }
  }
}
