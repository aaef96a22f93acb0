/*
 * Builds an unordered list of read-only cards. addCard wraps the given content in a list item,
 * gives it list-item roles and classes, appends it and returns it so the caller can style it
 * further.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.UnorderedList;

/** Compact list semantics for stacked read-only records. */
public final class WorkbenchReadOnlyCardList extends UnorderedList {

  public WorkbenchReadOnlyCardList() {
    addClassName("flow-workbench-readonly-card-list");
    getElement().setAttribute("role", "list");
    addClassName("ref-workbench-read-only-card-list-surface");
  }

  public ListItem addCard(Component... content) {
    var card = new ListItem(content);
    card.addClassName("flow-workbench-readonly-card");
    card.getElement().setAttribute("role", "listitem");
    card.addClassName("ref-workbench-read-only-card-list-card");
    add(card);
    return card;
  }
}
