/*
 * Builds the heading of an entity editor in one of two arrangements fixed at construction. A
 * reference header uses an H1 title, a warning status badge and a row holding title, badge and
 * back button. A standard header stacks an H3 title, the entity name and a plain badge, with the
 * back button placed after the heading. The badge's visibility follows the unsaved signal for the
 * header's lifetime. translate refreshes the texts for the current entity, and
 * setShowEntityContext must be called before addSupportingContent and translate for the entity
 * name to be grouped and shown or hidden.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.core.data.base.model.BaseEntity;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.signals.Signal;

import java.util.function.Function;

/// Editor heading with title, entity name, unsaved status and back action.
public final class WorkbenchEditorHeader extends Div {

  private final HtmlContainer title;
  private final Span name = new Span();
  private final Badge unsaved;
  private final Button back = new Button(VaadinIcon.ARROW_LEFT.create());
  private final Div heading = new Div();

  /**
   * Fixed at construction and read by translate to choose the short badge text and extra
   * accessible labels.
   */
  private final boolean reference;
  /**
   * Toggled by setShowEntityContext; it affects only calls made after it changes.
   */
  private boolean showEntityContext;

  /// Creates the standard header; the unsaved badge follows the given signal.
  public WorkbenchEditorHeader(final Signal<Boolean> unsavedState, final Runnable returnAction) {
    this(unsavedState, returnAction, false);
  }

  /// Creates the header; reference headers use an H1 title row holding the status and back action.
  public WorkbenchEditorHeader(final Signal<Boolean> unsavedState, final Runnable returnAction, final boolean referenceWorkbench) {
    reference = referenceWorkbench;
    // The cast below relies on this choice, since it happens only when a WorkbenchStatusBadge was
    // created.
    unsaved = referenceWorkbench ? new WorkbenchStatusBadge() : new Badge();
    if (referenceWorkbench) {
      ((WorkbenchStatusBadge) unsaved).setSemanticVariant(BadgeVariant.WARNING);
    }
    title = referenceWorkbench ? new H1() : new H3();
    addClassName("flow-entity-workbench-editor-header");
    title.addClassName("flow-entity-workbench-editor-title");
    name.addClassName("flow-entity-workbench-editor-name");
    unsaved.getElement().setAttribute("role", "status");
    unsaved.bindVisible(unsavedState);
    back.addClassName("flow-entity-workbench-editor-back");
    back.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    back.addClickListener(event -> returnAction.run());
    if (referenceWorkbench) {
      unsaved.addClassName("flow-reference-unsaved-status");
      unsaved.addThemeVariants(BadgeVariant.SMALL);
      final var statusSlot = new Div(unsaved);
      statusSlot.addClassName("flow-reference-status-slot");
      // In reference mode the entity name is not placed in this row; it appears only if
      // addSupportingContent groups it into a context.
      final var titleRow = new Div(title, statusSlot, back);
      titleRow.addClassName("flow-reference-title-row");
      heading.add(titleRow);
    } else {
      heading.add(title, name, unsaved);
    }
    add(heading);
    if (!referenceWorkbench) {
      add(back);
    }
  }

  /// Updates the editor title, entity name, status and back labels.
  public void translate(final BaseEntity entity, final String entityName, final Function<String, String> translate) {
    // A null entity or one without an id counts as creation, so the "add" texts are used;
    // otherwise the "edit" texts.
    final var create = entity == null || entity.getId() == null;
    final var key = "headertext." + (create ? "add" : "edit");
    final var translated = translate.apply(key);
    // A result ending in "." plus the key, such as "x.headertext.add", is treated as untranslated,
    // and the title falls back to "#global.form.editor.add" or its "edit" counterpart.
    title.setText(translated.endsWith("." + key) ? translate.apply("#global.form.editor." + (create ? "add" : "edit")) : translated);
    name.setText(entityName == null ? "" : entityName);
    name.getElement().setAttribute("title", entityName == null ? "" : entityName);
    // Outside entity-context mode the name's visibility is left as it is; inside it a null or
    // blank name is hidden.
    if (showEntityContext) {
      name.setVisible(entityName != null && !entityName.isBlank());
    }
    final var unsavedLabel = translate.apply("#global.form.unsaved");
    // Reference headers show the short text but keep the full text as accessible name and tooltip.
    unsaved.setText(reference ? translate.apply("#global.form.unsaved.short") : unsavedLabel);
    if (reference) {
      unsaved.getElement().setAttribute("aria-label", unsavedLabel);
      unsaved.getElement().setAttribute("title", unsavedLabel);
    }
    final var backLabel = translate.apply("#global.form.back-to-list");
    back.setAriaLabel(backLabel);
    back.setTooltipText(backLabel);
  }

  /// Adds the reference heading class names.
  public void configureReferenceHeading() {
    addClassNames("flow-reference-editor-header", "flow-reference-heading", "flow-workbench-hero");
  }

  /// Inserts content after the title, grouped with the entity name when entity context is shown.
  public void addSupportingContent(final Component content) {
    if (showEntityContext) {
      final var context = new Div(name, content);
      context.addClassName("flow-reference-entity-context");
      context.addClassName("ref-workbench-editor-header-context");
      name.addClassName("ref-workbench-editor-header-name");
      content.addClassName("ref-workbench-editor-header-component");
      // Index 1 is directly after the first child of the heading: the title row in reference mode,
      // the title in standard mode. In the grouped case the name moves into the new context
      // container.
      heading.addComponentAtIndex(1, context);
    } else {
      heading.addComponentAtIndex(1, content);
    }
  }

  public void setShowEntityContext(final boolean showEntityContext) {
    this.showEntityContext = showEntityContext;
  }

  /// Sets the visible and accessible back label.
  public void setBackLabel(final String backLabel) {
    back.setText(backLabel);
    back.setAriaLabel(backLabel);
    back.setTooltipText(backLabel);
  }
}
