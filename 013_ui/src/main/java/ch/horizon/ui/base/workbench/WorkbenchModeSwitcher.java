/*
 * Provides a two-tab display/edit switcher that does not change its own selection when clicked. A
 * click only passes the requested mode to the supplied consumer, and the owner must call
 * showEditing to move the selection. The editing signal drives the selected state of both tabs
 * through WorkbenchContextActions.bindTabSelection. setPanels links each tab to its panel through
 * ARIA ids, and the arrow, Home and End keys move focus between the two tabs.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Tab-style switcher between display and edit modes.
 */
public final class WorkbenchModeSwitcher extends Div {
  private final Button display = new Button(VaadinIcon.EYE.create());
  private final Button edit = new Button(VaadinIcon.PENCIL.create());
  /**
   * This is the only source of the selection; only showEditing writes it.
   */
  private final ValueSignal<Boolean> editing = new ValueSignal<>(false);
  private final Consumer<Boolean> request;

  public WorkbenchModeSwitcher(Consumer<Boolean> request) {
    // Rejects a null consumer here rather than on the first click.
    this.request = Objects.requireNonNull(request);
    addClassName("flow-workbench-mode-switcher");
    getElement().setAttribute("role", "tablist");
    addClassName("ref-workbench-mode-switcher-surface");
    display.addClickListener(event -> requestEditing(false));
    edit.addClickListener(event -> requestEditing(true));
    display.getElement().setAttribute("role", "tab");
    edit.getElement().setAttribute("role", "tab");
    WorkbenchContextActions.bindTabSelection(display, editing.map(value -> !value));
    WorkbenchContextActions.bindTabSelection(edit, editing.asReadonly());
    var actions = new WorkbenchContextActions(display, edit);
    // Drops any role on the wrapper so this element's tablist role groups the tabs.
    actions.getElement().removeAttribute("role");
    add(actions);
    configureKeyboard(display, edit);
    configureKeyboard(edit, display);
  }

  private void configureKeyboard(Button source, Button other) {
    source.getElement().addEventListener("keydown", event -> {
      // The key is only present because addEventData("event.key") is registered on this listener
      // below.
      var key = event.getEventData().get("event.key").asString();
      // With just two tabs, either arrow key moves focus to the other tab.
      if ("ArrowRight".equals(key) || "ArrowLeft".equals(key)) {
        other.focus();
      } else if ("Home".equals(key)) {
        display.focus();
      } else if ("End".equals(key)) {
        edit.focus();
      }
    }).addEventData("event.key");
  }

  public void setPanels(Component displayPanel, Component editPanel) {
    bindPanel(display, displayPanel);
    bindPanel(edit, editPanel);
  }

  private void bindPanel(Button tab, Component panel) {
    // An existing id is kept and a random one is generated only when missing, so calling setPanels
    // again keeps the ids that were already assigned.
    var tabId = tab.getId().orElseGet(() -> "workbench-tab-" + UUID.randomUUID());
    var panelId = panel.getId().orElseGet(() -> "workbench-panel-" + UUID.randomUUID());
    tab.setId(tabId);
    panel.setId(panelId);
    tab.getElement().setAttribute("aria-controls", panelId);
    panel.getElement().setAttribute("role", "tabpanel");
    panel.getElement().setAttribute("aria-labelledby", tabId);
  }

  public void setLabels(String displayLabel, String editLabel, String accessibleLabel) {
    display.setText(displayLabel);
    edit.setText(editLabel);
    getElement().setAttribute("aria-label", accessibleLabel);
  }

  public void showEditing(boolean value) {
    editing.set(value);
  }

  public int getSelectedIndex() {
    // Index 0 is the display tab and 1 is the edit tab, matching getTabAt; peek avoids
    // subscribing.
    return editing.peek() ? 1 : 0;
  }

  public Button getTabAt(int index) {
    return switch (index) {
      case 0 -> display;
      case 1 -> edit;
      default -> throw new IndexOutOfBoundsException(index);
    };
  }

  /**
   * Only forwards the request; the selection changes only when the owner calls showEditing.
   */
  public void requestEditing(boolean value) {
    request.accept(value);
  }
}
