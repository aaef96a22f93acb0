/*
 * Builds a page heading from a title row, holding the title and a replaceable action container,
 * and a text column below it. The description, an optional context row and an optional
 * introduction share the area below the title row. setSupplement rebuilds that area on every call
 * and places the supplement in the text column, in the context row, or, when an introduction
 * exists and the supplement is the description, moves the description to the header root after the
 * introduction. setIntroduction and setContext both insert at index 1 of their containers and then
 * depend on setSupplement for the rest of the order.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Paragraph;

/** Page-owned hero with isolated heading state and stateful supplemental content. */
public final class WorkbenchPageHeader extends Div {
  private final H1 title = new H1();
  private final Paragraph description = new Paragraph();
  /**
   * Null until setContext is called; while null, supplements go straight into the text column.
   */
  private Component context;
  private Component introduction;
  private final Div contextRow = new Div();
  private final Div actions = new Div();
  private final Div titleGroup = new Div();
  private final Div text = new Div();
  private final Div row = new Div();

  /** Creates a header whose leading button is styled as a navigation action. */
  public WorkbenchPageHeader(Button back) {
    this(back, true);
  }

  /** Creates a page header with an explicit leading action type. */
  public WorkbenchPageHeader(Button back, boolean navigationAction) {
    addClassNames("header", "flow-workbench-hero", "flow-reference-heading");
    title.addClassName("flow-workbench-title");
    description.addClassName("flow-workbench-copy");
    if (navigationAction) {
      back.addClassName("flow-entity-workbench-editor-back");
    }
    actions.add(back);
    actions.addClassName("flow-reference-header-action");
    row.add(title, actions);
    row.addClassName("flow-reference-title-row");
    text.add(row, description);
    text.addClassName("flow-workbench-hero-text");
    add(text);
  }

  public void setAction(Button action) {
    actions.removeAll();
    actions.add(action);
  }

  /** Adds status adjacent to the title, grouping both on first use. */
  public void setStatus(Component status) {
    // The first call moves the title into a group at index 0 of the row; later calls only append
    // more status next to it.
    if (title.getParent().orElse(null) != titleGroup) {
      row.remove(title);
      titleGroup.add(title);
      titleGroup.addClassName("flow-reference-title-group");
      row.addComponentAtIndex(0, titleGroup);
    }
    titleGroup.add(status);
  }

  /** Replaces the description while retaining the entity context rendered below it. */
  public void setSupplement(Component supplement) {
    // An earlier call may have moved the description to the root when an introduction existed.
    if (description.getParent().orElse(null) == this) {
      remove(description);
    }
    // skip(1) keeps the title row at index 0; every other child except the context row is removed,
    // including an earlier supplement or the description.
    this.text.getChildren()
        .skip(1)
        .filter(child -> child != contextRow)
        .toList()
        .forEach(this.text::remove);
    // Clears an earlier supplement from the context row while keeping the context itself.
    contextRow.getChildren()
        .filter(child -> child != context)
        .toList()
        .forEach(contextRow::remove);
    if (introduction != null) {
      introduction.setVisible(supplement == description);
    }
    // With an introduction, the description goes to the root and the introduction shows; without
    // context, or for the description, the supplement goes into the text column; other supplements
    // join the context row.
    if (introduction != null && supplement == description) {
      add(description);
    } else if (context == null || supplement == description) {
      text.add(supplement);
    } else {
      contextRow.add(supplement);
    }
  }

  public void setIntroduction(Component introduction) {
    if (this.introduction != null) {
      remove(this.introduction);
    }
    this.introduction = introduction;
    // Index 1 places the introduction right after the text column; restoreDescription then appends
    // the description after it.
    addComponentAtIndex(1, introduction);
    restoreDescription();
  }

  public void setContext(Component context) {
    if (this.context != null) {
      contextRow.remove(this.context);
    }
    this.context = context;
    context.addClassName("flow-workbench-header-context");
    contextRow.addClassName("flow-reference-entity-context");
    contextRow.add(context);
    // Index 1 puts the context row directly below the title row, ahead of any description or
    // supplement.
    text.addComponentAtIndex(1, contextRow);
  }

  public void restoreDescription() {
    setSupplement(description);
  }

  /**
   * Changes only the text; the layout stays as it is.
   */
  public void setText(String heading, String copy) {
    title.setText(heading);
    description.setText(copy);
  }
}
